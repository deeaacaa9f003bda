package ao.unitel.android.banca.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.Ignore;

/**
 * Record for the normal news list. It keeps its own copy of every field, and each setter flags the
 * record dirty.
 */
public class NewsNormal extends News {

    @Ignore private static final String TAG = "NewsNormal";


	protected String remoteId;
	/**
	 * Milliseconds since the epoch, in UTC. It stays null until setDateTime parses a value.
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
	 * This field is boxed, while getItemPosition returns int. A read before setItemPosition throws
	 * NullPointerException.
	 */
	protected Integer itemPosition;
	protected Boolean isFromHighlight;
	protected Integer categoryIndex;

	public NewsNormal() {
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
		// The record is marked dirty on every call, whether or not the value changed.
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

	/** @param dateTime the dateTime to set */
	@Override
	public synchronized void setDateTime(String dateTime) {
	    // The text needs milliseconds and a trailing literal Z, as in "...T10:20:30.123Z". A value
	    // without milliseconds is rejected.
	    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    // The quoted 'Z' is plain text to the parser and carries no zone. Without UTC here, the
	    // device's default zone would be used.
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    try {
		// If parsing fails, the old value is kept and the record is not marked dirty.
		this.dateTime = sdf.parse(dateTime).getTime();
		setDirty(true);
	    } catch (ParseException e) {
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
