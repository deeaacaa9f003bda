/*
 * Stores a video as a database record keyed by remoteId alone and provides static queries and
 * deletions over the Video table. The videoType column holds a VideoType name, which keeps
 * highlight videos and the latest-videos list apart in one table: getCursor reads the latter, and
 * findMissingRemoteIdsForHighlights checks the former. Dates arrive as strings, are kept as UTC
 * milliseconds, and are formatted for display in the default locale and time zone.
 */
package ao.unitel.android.banca.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

public class Video extends ActiveRecord {
	@Ignore
	private static final String TAG = "Video";
	/**
	 * The names of these constants are the values stored in videoType and matched by the GLOB
	 * selections below.
	 */
	public static enum VideoType { HIGHLIGHTS, LAST_VIDEOS }
	
	protected String remoteId;
	protected String title;
	protected Long dateTime;
	protected String type;
	protected String category;
	protected String description;
	protected String galleryId;
	protected String url;
	protected String sourceItemId;
	protected String mediaUrl;
	protected String thumbnailUrl;
	protected String videoType;
	


	public synchronized String getRemoteId() {
		return remoteId;
	}
	public synchronized void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		setDirty(true);
	}
	public synchronized String getTitle() {
		return title;
	}
	public synchronized void setTitle(String title) {
		this.title = title;
		setDirty(true);
	}
	public synchronized Long getDateTime() {
		return dateTime;
	}
	public synchronized Date getDateTimeAsDate() {
		return dateTime == null ? null : new Date(dateTime);
	}
	public synchronized void setDateTime(String dateTime) {
		// Parses English day and month names in the form weekday, day, month, year and time
		// followed by a literal Z, read as UTC; on failure the old value and the dirty flag stay
		// unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			this.dateTime = sdf.parse(dateTime).getTime();
			setDirty(true);
		} catch (ParseException e) {
			return;
		}
	}
	
	public synchronized String getType() {
		return type;
	}
	public synchronized void setType(String type) {
		this.type = type;
		setDirty(true);
	}
	public synchronized String getCategory() {
		return category;
	}
	public synchronized void setCategory(String category) {
		this.category = category;
		setDirty(true);
	}
	public synchronized String getDescription() {
		return description;
	}
	public synchronized void setDescription(String description) {
		this.description = description;
		setDirty(true);
	}
	public synchronized String getGalleryId() {
		return galleryId;
	}
	public synchronized void setGalleryId(String galleryId) {
		this.galleryId = galleryId;
		setDirty(true);
	}
	public synchronized String getUrl() {
		return url;
	}
	public synchronized void setUrl(String url) {
		this.url = url;
		setDirty(true);
	}
	public synchronized String getSourceItemId() {
		return sourceItemId;
	}
	public synchronized void setSourceItemId(String sourceItemId) {
		this.sourceItemId = sourceItemId;
		setDirty(true);
	}
	public synchronized String getMediaUrl() {
		return mediaUrl;
	}
	public synchronized void setMediaUrl(String videoUrl) {
		this.mediaUrl = videoUrl;
		setDirty(true);
	}
	
	public synchronized String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public synchronized void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
		setDirty(true);
	}
	
	public synchronized String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
		setDirty(true);
	}
	
	@Override
	public Map<String, Object> getKeyAttributes() {
		final Map<String, Object> keyAttrs = new HashMap<String, Object>();
		
		keyAttrs.put("remoteId", remoteId);
		
		return keyAttrs;
	}
	
	@Override
	public boolean validate() {
		// Only remoteId is required.
		return validatePresenceOf(remoteId);
	}
	
	public String getPrettyDateTime() {
		String dateTimeStr = null;
		Date dateTime = getDateTimeAsDate();
		if (dateTime != null) {
			Date now = new Date();
			// Compares calendar fields in the default time zone: a video from earlier today gets a
			// relative string with minute resolution, and anything else gets day, month name, year
			// and time.
			if (dateTime.getYear() == now.getYear()
					&& dateTime.getMonth() == now.getMonth()
					&& dateTime.getDate() == now.getDate()) {
				dateTimeStr = DateUtils.getRelativeTimeSpanString(
					this.dateTime, now.getTime(), DateUtils.MINUTE_IN_MILLIS
				).toString();
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, HH:mm");
				dateTimeStr = sdf.format(getDateTimeAsDate());
			}
		}
		return dateTimeStr;
	}
	
	public String getFullPrettyDateTime() {
		String date = null;
		Date dateTime = getDateTimeAsDate();
		if (dateTime != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, HH:mm");
			date = sdf.format(dateTime);
		}
		return date;
	}
	
	/**
	 * Keeps only the given videos by remoteId, delegating to the string overload.
	 */
	public static void deleteVideosDifferentThan(Video[] videos) {
		String[] videosIds = new String[videos.length];
		for (int i=0; i<videos.length; i++) {
			videosIds[i] = videos[i].remoteId;
		}
		
		deleteVideosDifferentThan(videosIds);
	}
	
	public static void deleteVideosDifferentThan(String[] remoteIds) {
		// For two ids this builds remoteId NOT IN (?,?) with the ids as arguments, deleting every
		// row of any videoType whose id is not listed.
		final String remoteIdsSelection = "remoteId NOT IN (" +
				placeholders(remoteIds.length) + ")"
		;
		
		
		ActiveRecord.delete(
			Video.class, 
			remoteIdsSelection,
			remoteIds
		);
	}
	
	public static Cursor getCursor(int limit) {
		return findCursorBySelection(
			Video.class,
			"videoType GLOB '" + VideoType.LAST_VIDEOS.name() + "'", 
			"dateTime DESC", limit
		);
	}

	/**
	 * Returns the ids not yet stored as highlights: the input unchanged when none are stored, null
	 * when all are, and otherwise the difference in no fixed order.
	 */
	public static String[] findMissingRemoteIdsForHighlights(String ... remoteIds) {
		final String selection = 
			"videoType GLOB '" + VideoType.HIGHLIGHTS.name() + "'" + 
			" AND remoteId IN (" + placeholders(remoteIds.length) + ")"
		;
		
		Cursor table = ActiveRecord.sDbR.query(
			Video.class.getSimpleName(),
			new String[]{"remoteId"},
			selection,
			remoteIds,
			null, null,
			null, null
		);
		table.moveToFirst();
		int size = table.getCount();
		if (size == 0) {
			table.close();
		} else if (size == remoteIds.length) {
			table.close();
			remoteIds = null;
		} else {
			// since we actually have some videos already stored
			// we need to filter out those videos we already have
			// from the ones passed as argument
			HashSet<String> missingIds = new HashSet<String>(remoteIds.length);
			// For example, five ids with two of them stored leave a set of five minus those two,
			// so three ids are returned.
			for (int i=0; i<remoteIds.length; i++) {
				missingIds.add(remoteIds[i]);
			}
			int remoteIdColumn = table.getColumnIndex("remoteId");
			for (int i=0; i<size; i++) {
				missingIds.remove(table.getString(remoteIdColumn));
				table.moveToNext();
			}
			table.close();
			
			remoteIds = missingIds.toArray(new String[missingIds.size()]);
		}
		return remoteIds;
	}
		
	public static void deleteAll() {
		// Every row, also those whose date did not parse (dateTime null).
		ActiveRecord.delete(Video.class);
	}
	
	/**
	 * Builds count comma-separated question marks: 3 gives ?,?,? and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder(count > 0 ? "?" : "");
		for (int i=1; i<count; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}
	
	public static void deleteOlderThan(Date fiveDaysAgo) {
		// dateTime holds epoch milliseconds, so the cutoff is compared as a number; rows with a
		// null dateTime do not satisfy the comparison and stay.
		ActiveRecord.delete(Video.class, "dateTime < " + fiveDaysAgo.getTime());
	}


}
