/*
 * Holds one highlight entry as a mutable record whose fields are all nullable String or wrapper
 * types, each behind a getter and setter synchronized on the instance. Every setter stores its
 * value and then calls the inherited setDirty(true), so any write, even one repeating the current
 * value, marks the object changed. The timestamp is kept as epoch milliseconds: setDateTime parses
 * ISO 8601 text in UTC, and getDateTimeAsDate turns the stored number back into a Date.
 */
package ao.unitel.android.banca.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.Ignore;

public class HighlightNormal extends Highlight {

	@Ignore
	private final static String TAG = HighlightNormal.class.getSimpleName();
	
	protected String remoteId;
	/**
	 * Epoch milliseconds in UTC; stays null until setDateTime parses a string successfully.
	 */
	protected Long dateTime;
	protected String archiveType;
	protected String highlightsType;
	protected String setName;
	protected Integer setItemPosition;
	
	protected String title;
	protected String description;
	protected String pretitle; 

	protected String producerName;
	protected String producerUrl;
	
	protected String photoUrl;
	protected String photoContentType;
	protected String linkedContentId;
	
	/**
	 * A Boolean rather than boolean, so null stays distinct from false.
	 */
	protected Boolean hacked;
	
	
	public synchronized String getRemoteId() {
		return remoteId;
	}
	public synchronized void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		// Runs after the assignment in every setter here, whatever the previous value was.
		setDirty(true);
	}
	public synchronized Long getDateTime() {
		return dateTime;
	}
	/**
	 * Null when dateTime was never set or every parse attempt failed; callers check for it.
	 */
	public synchronized Date getDateTimeAsDate() {
		// A fresh Date is built from the long on each call, so a caller changing the returned Date
		// leaves the stored value untouched; for example 1500 gives 1970-01-01T00:00:01.500Z.
		return dateTime == null ? null : new Date(dateTime);
	}
	
	 /**
     * @param dateTime here expected ISO8601 formated date
     */
	public synchronized void setDateTime(String dateTime) {
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
		// state; the quoted 'Z' is matched as a literal letter, not read as a zone offset.
		SimpleDateFormat iso8601Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// Without this the literal Z carries no zone and the text would be read in the device's
		// default zone; with it "1970-01-01T00:00:01.500Z" parses to 1500.
		iso8601Formatter.setTimeZone( TimeZone.getTimeZone("UTC") );
		
		try {
			// The field and the dirty flag change only after parse succeeds; a ParseException
			// leaves both as they were.
			this.dateTime = iso8601Formatter.parse(dateTime).getTime();
			setDirty(true);
		} catch (ParseException e) {
			//ignore and don't update dateTime
		}		
	}	
	public synchronized String getTitle() {
		return title;
	}
	public synchronized void setTitle(String title) {
		this.title = title;
		setDirty(true);
	}
	public synchronized String getDescription() {
		return description;
	}
	public synchronized void setDescription(String description) {
		this.description = description;
		setDirty(true);
	}
	public synchronized String getPretitle() {
		return pretitle;
	}
	public synchronized void setPretitle(String pretitle) {
		this.pretitle = pretitle;
		setDirty(true);
	}
	
	public synchronized String getProducerName() {
		return producerName;
	}
	public synchronized void setProducerName(String producerName) {
		this.producerName = producerName;
		setDirty(true);
	}
	public synchronized String getProducerUrl() {
		return producerUrl;
	}
	public synchronized void setProducerUrl(String producerUrl) {
		this.producerUrl = producerUrl;
		setDirty(true);
	}
	public synchronized String getPhotoUrl() {
		return photoUrl;
	}
	public synchronized void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		setDirty(true);
	}
	
	public synchronized String getPhotoContentType() {
		return photoContentType;
	}
	public synchronized void setPhotoContentType(String photoContentType) {
		this.photoContentType = photoContentType;
		setDirty(true);
	}
	public synchronized  String getSetName() {
		return setName;
	}
	public synchronized void setSetName(String setName) {
		this.setName = setName;
		setDirty(true);
	}
	public synchronized Integer getSetItemPosition() {
		return setItemPosition;
	}
	public synchronized void setSetItemPosition(Integer setItemPosition) {
		this.setItemPosition = setItemPosition;
		setDirty(true);
	}
	public synchronized String getLinkedContentId() {
		return linkedContentId;
	}
	public synchronized void setLinkedContentId(String linkedContentId) {
		this.linkedContentId = linkedContentId;
		setDirty(true);
	}
	public synchronized String getHighlightsType() {
		return highlightsType;
	}
	public synchronized void setHighlightsType(String highlightsType) {
		this.highlightsType = highlightsType;
		setDirty(true);
	}
	
	public synchronized String getArchiveType() {
		return archiveType;
	}
	public synchronized void setArchiveType(String archiveType) {
		this.archiveType = archiveType;
		setDirty(true);
	}
	public synchronized Boolean getHacked() {
		return hacked;
	}
	public synchronized void setHacked(Boolean hacked) {
		this.hacked = hacked;
		setDirty(true);
	}
}
