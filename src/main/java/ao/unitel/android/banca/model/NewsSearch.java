package ao.unitel.android.banca.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

/**
 * Search-result record. Unlike the other News types, its date carries no zone and can also be set
 * directly from epoch milliseconds or cleared.
 */
public class NewsSearch extends News {

    @Ignore private static final String TAG = "NewsSearch";


	protected String remoteId;
	/**
	 * Milliseconds since the epoch, read in the device's default zone when parsed from text. It is
	 * null when cleared.
	 */
	protected Long dateTime;
	protected String title;
	protected String url;
	protected String lead;
	protected String body;
	protected String producerName;
	protected String producerUrl;
	protected String photoUrl;
	protected String photoContentType;
	protected String[] categories;
	protected String[] relatedArticlesIds;
	protected String newsType;
	protected String archiveType;
	/**
	 * This field is boxed, but getItemPosition returns int. A read before setItemPosition throws
	 * NullPointerException.
	 */
	protected Integer itemPosition;
	protected Boolean isFromHighlight;
	protected Integer categoryIndex;

	public NewsSearch() {
	}

	/** @return the remoteId */
	@Override
	public synchronized String getRemoteId() {
		return remoteId;
	}

	/** @param remoteId the remoteId to set */
	@Override
	public synchronized void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		// The record is marked dirty on every call, even when the value is unchanged.
		setDirty(true);
	}

	/** @return the dateTime */
	@Override
	public synchronized Long getDateTime() {
		return dateTime;
	}
	
	/** @return the dateTime as a Date */
	@Override
	public synchronized Date getDateTimeAsDate() {
	    // Null when no date was stored or the text did not parse; callers check for it.
	    return dateTime == null ? null : new Date(dateTime);
	}
	
	/** @param dateTimestamp the dateTime to set */
	public synchronized void setDateTime(Long dateTimestamp) {
	    // Stores epoch milliseconds as given, and null clears the date. A literal null argument
	    // matches both setDateTime overloads and will not compile without a cast.
	    this.dateTime = dateTimestamp;
	    setDirty(true);
	}

	/** @param dateTime the dateTime to set */
	@Override
	public synchronized void setDateTime(String dateTime) {
	    if (dateTime == null) {
		// Null input clears the stored date and still marks the record dirty.
		this.dateTime = null;
		setDirty(true);
	    } else {
		// No zone is set, so the text is read in the device's default time zone. Parsing stops
		// after the seconds, and trailing text such as ".123Z" is ignored.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
		    // Unparseable text keeps the previous value and does not mark the record dirty.
		    this.dateTime = sdf.parse(dateTime).getTime();
		    setDirty(true);
		} catch (ParseException e) {
		}
	    }
	}

	/** @return the title */
	@Override
	public synchronized String getTitle() {
		return title;
	}

	/** @param title the title to set */
	@Override
	public synchronized void setTitle(String title) {
		this.title = title;
		setDirty(true);
	}

	/** @return the url */
	@Override
	public synchronized String getUrl() {
		return url;
	}

	/** @param url the url to set */
	@Override
	public synchronized void setUrl(String url) {
		this.url = url;
		setDirty(true);
	}

	/** @return the lead */
	@Override
	public synchronized String getLead() {
		return lead;
	}

	/** @param lead the lead to set */
	@Override
	public synchronized void setLead(String lead) {
		this.lead = lead;
		setDirty(true);
	}

	/** @return the body */
	@Override
	public synchronized String getBody() {
		return body;
	}

	/** @param body the body to set */
	@Override
	public synchronized void setBody(String body) {
		this.body = body;
		setDirty(true);
	}

	/** @return the producerName */
	@Override
	public synchronized String getProducerName() {
		return producerName;
	}

	/** @param producerName the producerName to set */
	@Override
	public synchronized void setProducerName(String producerName) {
		this.producerName = producerName;
		setDirty(true);
	}

	/** @return the producerUrl */
	@Override
	public synchronized String getProducerUrl() {
		return producerUrl;
	}

	/** @param producerUrl the producerUrl to set */
	@Override
	public synchronized void setProducerUrl(String producerUrl) {
		this.producerUrl = producerUrl;
		setDirty(true);
	}

	/** @return the photoUrl */
	@Override
	public synchronized String getPhotoUrl() {
		return photoUrl;
	}

	/** @param photoUrl the photoUrl to set */
	@Override
	public synchronized void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		setDirty(true);
	}

	/** @return the photoContentType */
	@Override
	public synchronized String getPhotoContentType() {
		return photoContentType;
	}

	/** @param photoContentType the photoContentType to set */
	@Override
	public synchronized void setPhotoContentType(String photoContentType) {
		this.photoContentType = photoContentType;
		setDirty(true);
	}

	/** @return categories */
	@Override
	public synchronized String[] getCategories() {
		return categories;
	}

	/** @param categories the categories to set */
	@Override
	public synchronized void setCategories(String[] categories) {
		this.categories = categories;
		setDirty(true);
	}

	/** @return related articles ids  */
	@Override
	public synchronized String[] getRelatedArticlesIds() {
		return relatedArticlesIds;
	}

	/** @param relatedArticlesIds the related articles ids to set */
	@Override
	public synchronized void setRelatedArticlesIds(String[] relatedArticlesIds) {
		this.relatedArticlesIds = relatedArticlesIds;
		setDirty(true);
	}
	
	/** @return the newsType */
	@Override
	public synchronized String getNewsType() {
		return newsType;
	}

	/** @param newsType the newsType to set */
	@Override
	public synchronized void setNewsType(String newsType) {
		this.newsType = newsType;
		setDirty(true);
	}

	/** @return the archiveType */
	@Override
	public synchronized String getArchiveType() {
		return archiveType;
	}

	/** @param archiveType the archiveType to set */
	@Override
	public synchronized void setArchiveType(String archiveType) {
		this.archiveType = archiveType;
		setDirty(true);
	}

	/** @return the itemPosition */
	@Override
	public synchronized int getItemPosition() {
		// Unboxes the stored Integer, so this throws NullPointerException until a position is set.
		return itemPosition;
	}

	/** @param itemPosition the itemPosition to set */
	@Override
	public synchronized void setItemPosition(int itemPosition) {
		this.itemPosition = itemPosition;
		setDirty(true);
	}

	public static int deleteAll() {
	    // GLOB '*' matches every non-null archiveType, so rows whose archiveType is null are left
	    // in place. Returns the number of rows removed.
	    final int deleted = ActiveRecord.delete(NewsSearch.class, "archiveType GLOB '*'");
	    return deleted;
	}

	/** @return the isFromHighlight */
	@Override
	public synchronized Boolean getIsFromHighlight() {
		return isFromHighlight;
	}

	/** @param isFromHighlight the isFromHighlight to set */
	@Override
	public synchronized void setIsFromHighlight(Boolean isFromHighlight) {
		this.isFromHighlight = isFromHighlight;
		setDirty(true);
	}

	/** @return the categoryIndex */
	@Override
	public synchronized Integer getCategoryIndex() {
		return categoryIndex;
	}

	/** @param categoryIndex the categoryIndex to set */
	@Override
	public synchronized void setCategoryIndex(Integer categoryIndex) {
		this.categoryIndex = categoryIndex;
		setDirty(true);
	}
}
