package ao.unitel.android.banca.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

/**
 * Record for the most-seen news list. It keeps its own copy of every field, and every setter marks
 * the record dirty.
 */
public class NewsMostSeen extends News {

    @Ignore private static final String TAG = "NewsMostSeen";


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
	 * This field is boxed, but getItemPosition returns int. Reading it before setItemPosition has
	 * run throws NullPointerException.
	 */
	protected Integer itemPosition;
	protected Boolean isFromHighlight;
	protected Integer categoryIndex;

	public NewsMostSeen() {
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
		// The record is marked dirty on every call, even when the new value equals the old one.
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
	    // Expects milliseconds and a trailing literal Z, as in "...T10:20:30.123Z". A string
	    // without the milliseconds part fails to parse.
	    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    // The quoted 'Z' is matched as plain text, not read as a zone. UTC must be set here, or
	    // the time would be read in the device's default zone.
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    try {
		// On a ParseException the previous value stays and the record is not marked dirty.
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
		// Unboxes the stored Integer, so this throws NullPointerException if no position has been
		// set.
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
	
	public static int deleteAll(News.ArchiveType type) {
	    // Enum names contain no GLOB wildcards, so this is an exact, case-sensitive match on
	    // archiveType. Returns the number of rows removed.
	    final int deleted = ActiveRecord.delete(NewsMostSeen.class, "archiveType GLOB '" + type.name() + "'");
	    return deleted;
	}
}
