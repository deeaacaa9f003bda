/*
 * Stored record for one photo inside a gallery, saved through ActiveRecord and keyed by remoteId.
 * galleryId ties the photo to its gallery and setPosition gives its place there. Every setter is
 * synchronized and marks the record dirty, setDateTime only when parsing succeeds. validate
 * requires remoteId and mediaUrl. Static helpers read one gallery's rows in position order and
 * delete rows that belong to other galleries or are older than a date.
 */
package ao.unitel.android.banca.model;

import android.database.Cursor;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

@SuppressWarnings("unused")
public class PhotoGalleryContents extends ActiveRecord {

	@Ignore
	private static final String TAG = PhotoGalleryContents.class.getSimpleName();

	protected String remoteId;

	protected String title;
	/**
	 * UTC milliseconds, null until a date text parses.
	 */
	protected Long dateTime;
	protected String type;
	protected String category;
	protected String url;
	protected String thumbnailUrl;
	/**
	 * getCursor and the gallery delete both select rows by this id.
	 */
	protected String galleryId;
	/**
	 * Place within the gallery; getCursor sorts by it, lowest first.
	 */
	protected Integer setPosition;
	protected String description;
	protected String mediaUrl;
	protected String authorName;

	public PhotoGalleryContents() {
		super();
	}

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
		// Null when no date was stored or the text did not parse; callers check for it.
		return dateTime == null ? null : new Date(dateTime);
	}

	public synchronized void setDateTime(String dateTime) {
		// The zone written in the text decides the instant. Day and month names are English, as
		// the feed writes them, on any device language. On a parse failure the old value stays
		// and the record is not marked dirty.
		final SimpleDateFormat df = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss ZZZZ", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			Date date = df.parse(dateTime);

			this.dateTime = date.getTime();
			setDirty(true);
		} catch (ParseException ex) {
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

	public synchronized String getUrl() {
		return url;
	}

	public synchronized void setUrl(String url) {
		this.url = url;
		setDirty(true);
	}

	public synchronized String getGalleryId() {
		return galleryId;
	}

	public synchronized void setGalleryId(String galleryId) {
		this.galleryId = galleryId;
		setDirty(true);
	}

	public synchronized String getDescription() {
		return description;
	}

	public synchronized void setDescription(String description) {
		this.description = description;
		setDirty(true);
	}

	public synchronized Integer getSetPosition() {
		return setPosition;
	}

	public synchronized void setSetPosition(Integer setPosition) {
		this.setPosition = setPosition;
		setDirty(true);
	}

	public synchronized String getMediaUrl() {
		return mediaUrl;
	}

	public synchronized void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
		setDirty(true);
	}

	public synchronized String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public synchronized void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
		setDirty(true);
	}

	public synchronized String getAuthorName() {
		return authorName;
	}

	public synchronized void setAuthorName(String authorName) {
		this.authorName = authorName;
		setDirty(true);
	}

	@Override
	public Map<String, Object> getKeyAttributes() {
		// remoteId alone forms the key that ActiveRecord uses for this record.
		final Map<String, Object> keyAttributes = new HashMap<String, Object>();
		keyAttributes.put("remoteId", remoteId);
		return keyAttributes;
	}

	@Override
	public boolean validate() {
		return validatePresenceOf(remoteId, mediaUrl);
	}

	public String getPrettyDateTime() {
		final Date publishDate = getDateTimeAsDate();
		if (publishDate == null) {
			return null;
		}

		final String prettyTime;
		final Date today = new Date();

		// On the same local calendar day this gives a relative phrase at minute resolution, such
		// as 5 minutes ago; other days show day, month name, year and time in the device locale.
		if ((publishDate.getYear() == today.getYear()) && (publishDate.getMonth() == today.getMonth()) && (publishDate.getDate() == today.getDate())) {
			final CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(dateTime,
					today.getTime(), DateUtils.MINUTE_IN_MILLIS);
			prettyTime = relativeTimeSpanString.toString();
		} else {
			final SimpleDateFormat pretyDateformat = new SimpleDateFormat("d MMMM yyyy, HH:mm");
			prettyTime = pretyDateformat.format(getDateTimeAsDate());
		}

		return prettyTime;
	}

	public String getFullPrettyDateTime() {
		final Date publishDate = getDateTimeAsDate();
		if (publishDate == null) {
			return null;
		}

		final String prettyTime;

		{
			// Always the absolute form, even for an item from today.
			final SimpleDateFormat pretyDateformat = new SimpleDateFormat("d MMMM yyyy, HH:mm");
			prettyTime = pretyDateformat.format(publishDate);
		}
		return prettyTime;
	}


	public static void deletePhotoGalleryContentDifferentThanGalleryId(String photoGalleriesId) {

		// Escape quotes so the id cannot break out of the SQL literal
		String escapedGalleriesId = photoGalleriesId == null ? null : photoGalleriesId.replace("'", "''");
		// Gallery g1 gives galleryId NOT IN ('g1'), which removes the rows of every other gallery;
		// rows whose galleryId is NULL fail the test and stay. A quote is doubled, so a'b becomes
		// 'a''b'.
		String selection = "galleryId NOT IN " + "('" + escapedGalleriesId + "')";

		PhotoGalleryContents.delete(PhotoGalleryContents.class, selection);
	}

	public static Cursor getCursor(String galleryId, int limit) {

		// Escape quotes so the id cannot break out of the SQL literal
		String safeGalleryId = galleryId == null ? null : galleryId.replace("'", "''");
		// Only the rows of this very gallery: id 12 does not match 112.
		String selection = "galleryId = '" + safeGalleryId + "'";
		// Returns at most limit rows of this one gallery, lowest position first.
		Cursor cursor = PhotoGalleryContents.findCursorBySelection(PhotoGalleryContents.class,
				selection, "SetPosition ASC", limit);

		return cursor;
	}

	public static void deleteOlderThan(Date date) {
		// Compares stored UTC milliseconds with date.getTime(); rows with a NULL dateTime fail the
		// comparison and are kept.
		PhotoGalleryContents.delete(PhotoGalleryContents.class, "dateTime < "
				+ date.getTime());
	}

}
