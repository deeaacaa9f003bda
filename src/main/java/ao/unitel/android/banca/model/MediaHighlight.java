/*
 * Stores one media highlight, a photo gallery or a video, as an ActiveRecord row with remoteId as
 * its key attribute, and offers static helpers that query, prune and clear the stored rows. The
 * API proxy fills instances through the setters, which mark the record dirty, and then saves them.
 * Callers read rows back through getCursor and format the stored epoch time with the pretty-date
 * getters. The content type string decides whether getMediaContentType reports a gallery or a
 * video.
 */
package ao.unitel.android.banca.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

public class MediaHighlight extends ActiveRecord {
	
	/**
	 * The two kinds getMediaContentType can report, matching CONTENT_TYPE_PHOTO_GALLERY and
	 * CONTENT_TYPE_VIDEO.
	 */
	public enum MediaContentType {
		
		PHOTO_GALLERY,
		VIDEO
		
	}
	
	@Ignore 
	private static final String TAG = "MediaHighlight";
	
	@Ignore
	public static final String CONTENT_TYPE_PHOTO_GALLERY = "photos";
	@Ignore
	public static final String CONTENT_TYPE_VIDEO = "video";
	
	protected String remoteId;
	protected String title;
	protected String contentType;
	/**
	 * Epoch milliseconds parsed from a UTC timestamp by setDateTime; null until a parse succeeds.
	 */
	protected Long dateTime;
	protected String photoUrl;
	protected String photoContentType;
	protected String producerName;
	protected String producerUrl;
	protected String linkedContentId;
	/**
	 * Not filled from the highlight response itself; the proxy copies it from the matching video's
	 * media URL before saving.
	 */
	protected String videoUrl;
	
	public synchronized String getRemoteId() {
		return remoteId;
	}
	
	public synchronized void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		this.setDirty(true);
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
		this.setDirty(true);
	}
	
	public synchronized String getTitle() {
		return title;
	}
	
	public synchronized void setTitle(String title) {
		this.title = title;
		this.setDirty(true);
	}
	
	public synchronized Long getDateTime() {
		return dateTime;
	}
	
    /**
     * Returns null when no time is stored, so the pretty-date getters can return null instead of
     * formatting a missing time.
     */
    public synchronized Date getDateTimeAsDate() {
	    if (dateTime == null || dateTime.intValue() == 0) {
		    return null;
	    } else {
		    return new Date(dateTime);
	    }
    }
	
	/**
	 * Expects a UTC timestamp with milliseconds and a literal Z. On a parse failure the exception
	 * is swallowed, so the previous value stays and the record is not marked dirty.
	 */
	public synchronized void setDateTime(String dateTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			this.dateTime = dateFormat.parse(dateTime).getTime();
			this.setDirty(true);
		} catch (ParseException e) { }
	}
	
	public synchronized String getPhotoUrl() {
		return photoUrl;
	}

	public synchronized void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		this.setDirty(true);
	}	
	
	public synchronized String getProducerName() {
		return producerName;
	}

	public synchronized void setProducerName(String producerName) {
		this.producerName = producerName;
		this.setDirty(true);
	}
	
	public synchronized String getProducerUrl() {
		return producerUrl;
	}

	public synchronized void setProducerUrl(String producerUrl) {
		this.producerUrl = producerUrl;
		this.setDirty(true);
	}	
	
    public synchronized String getPhotoContentType() {
        return photoContentType;
    }
    
    public synchronized void setPhotoContentType(String photoContentType) {
        this.photoContentType = photoContentType;
		this.setDirty(true);
    }
    
    public synchronized String getLinkedContentId() {
	    return linkedContentId;
    }
    
    public synchronized void setLinkedContentId(String linkedContentId) {
        this.linkedContentId = linkedContentId;
		this.setDirty(true);
    }

	public synchronized String getVideoUrl() {
		return videoUrl;
	}

	public synchronized void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
		this.setDirty(true);
	}

	/**
	 * Only remoteId is reported as a key attribute, so the title, dates and URLs play no part in
	 * identifying the record.
	 */
	@Override
	public Map<String, Object> getKeyAttributes() {
		Map<String, Object> keyAttributes = new HashMap<String, Object>();
		keyAttributes.put("remoteId", this.remoteId);
		return keyAttributes;
	}

	/* (non-Javadoc)
	 * @see pt.sapo.mobile.android.sapokit.db.ActiveRecord#validate()
	 */
	@Override
	public boolean validate() {
		// A highlight needs a remote id, a content type and a linked content id; the title, photo,
		// producer and date are optional.
		return validatePresenceOf(this.remoteId, this.contentType, this.linkedContentId);
	}
	
	/**
	 * Compares calendar year, month and day in the device time zone. A time from today becomes a
	 * relative span at minute resolution through DateUtils, and any other day uses the "d MMMM
	 * yyyy, HH:mm" pattern in the default locale. Returns null when no time is stored.
	 */
	public String getPrettyDateTime() {
        Date date = getDateTimeAsDate();		
        String prettyDateTime = null;
		if (date != null) {
			Date now = new Date();
			if (date.getYear() == now.getYear() && date.getMonth() == now.getMonth() && date.getDate() == now.getDate()) {
				prettyDateTime = DateUtils.getRelativeTimeSpanString(dateTime, now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, HH:mm");
				prettyDateTime = sdf.format(getDateTimeAsDate());
			}
		}
        return prettyDateTime;
	}
	
	/**
	 * Uses the absolute pattern even for today's times, unlike getPrettyDateTime; null when no
	 * time is stored.
	 */
	public String getFullPrettyDateTime() {
        Date date = getDateTimeAsDate();
        String prettyDateTime = null;
		if (date != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, HH:mm");
			prettyDateTime = sdf.format(date);
		}
        return prettyDateTime;
	}	
    
	/**
	 * Collects the remote ids of the given highlights and delegates, so stored rows whose id is
	 * not among them are deleted.
	 */
	public static void deleteMediaHighlightsDifferentThan(MediaHighlight[] mediaHighlights) {
		String[] remoteIds = new String[mediaHighlights.length];
		for (int i = 0; i < mediaHighlights.length; i++) {
			remoteIds[i] = mediaHighlights[i].remoteId;
		}
		deleteMediaHighlightsDifferentThan(remoteIds);
	}
	
    /**
     * Builds a NOT IN selection. For example, ids "a" and "b" give remoteId NOT IN ('a','b'), and
     * an id it's becomes 'it''s'. An empty array yields NOT IN (''), which matches every row with
     * a non-empty id.
     */
    public static void deleteMediaHighlightsDifferentThan(String[] remoteIds) {
		// escape quotes so ids stay inside their SQL string literals
		String[] escapedIds = new String[remoteIds.length];
		for (int i = 0; i < remoteIds.length; i++) {
			escapedIds[i] = remoteIds[i] == null ? null : remoteIds[i].replace("'", "''");
		}
		String remoteIdsSelection = "remoteId NOT IN ('" + TextUtils.join("','", escapedIds) + "')";
		// delete media highlights that are no longer part of the API
		ActiveRecord.delete(MediaHighlight.class, remoteIdsSelection);
    }
	
    /**
     * GLOB '*' matches any non-null contentType, so the cursor holds rows that have a content
     * type, newest dateTime first, with at most limit rows.
     */
    public static Cursor getCursor(int limit) {
    	String selection = "contentType GLOB '*'";
		String orderBy = "dateTime DESC";
		return ActiveRecord.findCursorBySelection(MediaHighlight.class, selection, orderBy, limit);
    }
    
    /**
     * Runs deleteAll before the same query as getCursor, so the cursor only covers rows that
     * deleteAll left behind.
     */
    public static Cursor getCursorAndDelete(int limit){
    	MediaHighlight.deleteAll();
    	String selection = "contentType GLOB '*'";
		String orderBy = "dateTime DESC";
		return ActiveRecord.findCursorBySelection(MediaHighlight.class, selection, orderBy, limit);
    }
    
    /**
     * Throws UnsupportedOperationException for any other string and NullPointerException when
     * contentType is null; records that passed validate have a non-null content type.
     */
    public MediaContentType getMediaContentType() {
    	MediaContentType type;
    	
    	if (contentType.equals(CONTENT_TYPE_PHOTO_GALLERY)) {
    		type = MediaContentType.PHOTO_GALLERY;
    	} else if (contentType.equals(CONTENT_TYPE_VIDEO)) {
    		type = MediaContentType.VIDEO;
    	} else {
    		throw new UnsupportedOperationException("Unknown ContentType: " + contentType);
    	}
    	
    	return type;
    }

    /**
     * GLOB '*' matches rows whose dateTime is not null, so rows saved without a parsed time are
     * kept. Returns what ActiveRecord.delete returns.
     */
    public static int deleteAll() {
        return ActiveRecord.delete(MediaHighlight.class, "dateTime GLOB '*'");
    }
    
    /**
     * Compares the stored epoch milliseconds numerically with date.getTime() and removes only rows
     * that are strictly older.
     */
    public static int deleteOlderThan(Date date) {
        return ActiveRecord.delete(MediaHighlight.class, "dateTime < " + date.getTime());
    }	
	
}
