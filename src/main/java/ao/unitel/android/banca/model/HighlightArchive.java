/*
 * Stores one archive highlight as an ActiveRecord row and removes rows by archive type. Every
 * accessor is synchronized on the instance, and each setter calls setDirty(true) after writing its
 * field, except setDateTime when its text fails to parse. dateTime is kept as epoch milliseconds
 * parsed from UTC text and handed out as a Long or a fresh Date.
 */
package ao.unitel.android.banca.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

public class HighlightArchive extends Highlight {

	/**
	 * GLOB with an enum name acts as a case-sensitive exact match, since enum names hold no
	 * wildcard characters. Returns the count ActiveRecord.delete reports.
	 */
	public static int deleteAll(News.ArchiveType archiveType) {
        final String selection = "archiveType GLOB '" + archiveType.name() + "'";
		return ActiveRecord.delete(HighlightArchive.class, selection);
	}

	@Ignore
	private static final String TAG = HighlightArchive.class.getSimpleName();

	protected String remoteId;
	/**
	 * Epoch milliseconds, null until setDateTime parses a value.
	 */
	protected Long dateTime;
	protected String title;
	protected String description;
	protected String pretitle;
	protected String producerName;
	protected String producerUrl;
	protected String photoUrl;
	protected String photoContentType;
	protected String setName;
	/**
	 * Ordering key for the set queries in Highlight, lowest first.
	 */
	protected Integer setItemPosition;
	protected String linkedContentId;
	protected String highlightsType;
	protected String archiveType;
	protected Boolean hacked;

	@Override
	public synchronized String getRemoteId() {
		return remoteId;
	}

	@Override
	public synchronized void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		setDirty(true);
	}

	@Override
	public synchronized Long getDateTime() {
		return dateTime;
	}

	@Override
	public synchronized Date getDateTimeAsDate() {
		// Null when no date was stored or the text did not parse; callers check for it.
		return dateTime == null ? null : new Date(dateTime);
	}

	@Override
	public synchronized void setDateTime(String dateTime) {
		// Text with milliseconds and a literal Z, read in UTC regardless of the device time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// On ParseException the old value stays and setDirty is not called.
			this.dateTime = sdf.parse(dateTime).getTime();
			setDirty(true);
		} catch (ParseException e) { }
	}

	@Override
	public synchronized String getTitle() {
		return title;
	}

	@Override
	public synchronized void setTitle(String title) {
		this.title = title;
		setDirty(true);
	}

	@Override
	public synchronized String getDescription() {
		return description;
	}

	@Override
	public synchronized void setDescription(String description) {
		this.description = description;
		setDirty(true);
	}

	@Override
	public synchronized String getPretitle() {
		return pretitle;
	}

	@Override
	public synchronized void setPretitle(String pretitle) {
		this.pretitle = pretitle;
		setDirty(true);
	}

	@Override
	public synchronized String getProducerName() {
		return producerName;
	}

	@Override
	public synchronized void setProducerName(String producerName) {
		this.producerName = producerName;
		setDirty(true);
	}

	@Override
	public synchronized String getProducerUrl() {
		return producerUrl;
	}

	@Override
	public synchronized void setProducerUrl(String producerUrl) {
		this.producerUrl = producerUrl;
		setDirty(true);
	}

	@Override
	public synchronized String getPhotoUrl() {
		return photoUrl;
	}

	@Override
	public synchronized void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		setDirty(true);
	}

	@Override
	public synchronized String getPhotoContentType() {
		return photoContentType;
	}

	@Override
	public synchronized void setPhotoContentType(String photoContentType) {
		this.photoContentType = photoContentType;
		setDirty(true);
	}

	@Override
	public synchronized String getSetName() {
		return setName;
	}

	@Override
	public synchronized void setSetName(String setName) {
		// getCursorForSet matches this column exactly, with no plus-to-space rewrite for this
		// type.
		this.setName = setName;
		setDirty(true);
	}

	@Override
	public synchronized Integer getSetItemPosition() {
		return setItemPosition;
	}

	@Override
	public synchronized void setSetItemPosition(Integer setItemPosition) {
		this.setItemPosition = setItemPosition;
		setDirty(true);
	}

	@Override
	public synchronized String getLinkedContentId() {
		return linkedContentId;
	}

	@Override
	public synchronized void setLinkedContentId(String linkedContentId) {
		// getLinkedNewsIdsForSet returns this value for each row of a set.
		this.linkedContentId = linkedContentId;
		setDirty(true);
	}

	@Override
	public synchronized String getHighlightsType() {
		return highlightsType;
	}

	@Override
	public synchronized void setHighlightsType(String highlightsType) {
		this.highlightsType = highlightsType;
		setDirty(true);
	}

	@Override
	public synchronized String getArchiveType() {
		return archiveType;
	}

	/**
	 * deleteAll and Highlight's archive pruning compare this column with a News.ArchiveType name.
	 */
	@Override
	public synchronized void setArchiveType(String archiveType) {
		this.archiveType = archiveType;
		setDirty(true);
	}

	@Override
	public synchronized Boolean getHacked() {
		return hacked;
	}

	/**
	 * When true, Highlight.validate stops requiring setName and setItemPosition.
	 */
	@Override
	public synchronized void setHacked(Boolean hacked) {
		this.hacked = hacked;
		setDirty(true);
	}
}
