/*
 * Stored record for one gallery item, saved through ActiveRecord and keyed by remoteId. Setters
 * mark the record dirty, except setPhotoId and setCredit, which also take no lock. validate
 * requires remoteId and originalMediaUrl. Dates arrive as text, are kept as UTC milliseconds, and
 * are shown either as a relative time or as a full date.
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
public class PhotoGallery extends ActiveRecord {

	@Ignore
	private static final String TAG = PhotoGallery.class.getSimpleName();

	/**
	 * Service id; it is also the only key attribute.
	 */
	protected String remoteId;

	protected String title;
	/**
	 * Milliseconds since the epoch, null until a date text parses.
	 */
	protected Long dateTime;
	protected String type;
	protected String category;
	protected String url;
	protected String thumbnailUrl;
	protected String originalMediaUrl;
	protected Integer itemCount;
	protected String photoId;
	protected String credit;

	public PhotoGallery() {
		super();
	}

	public String getPhotoId() {
		return photoId;
	}

	/**
	 * Unlike most setters, this one neither locks nor calls setDirty.
	 */
	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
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
		// The trailing Z is quoted, so it must appear literally and no offset is read; the text is
		// taken as UTC. If parsing fails, the old value stays and the record is not marked dirty.
		final SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'Z'", Locale.US);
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

	public synchronized String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public synchronized void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
		setDirty(true);
	}

	public synchronized String getOriginalMediaUrl() {
		return originalMediaUrl;
	}

	public synchronized void setOriginalMediaUrl(String originalMediaUrl) {
		this.originalMediaUrl = originalMediaUrl;
		setDirty(true);
	}

	public synchronized Integer getItemCount() {
		return itemCount;
	}

	public synchronized void setItemCount(Integer itemCount) {
		this.itemCount = itemCount;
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
		return validatePresenceOf(remoteId, originalMediaUrl);
	}

	public String getPrettyDateTime() {
		final Date publishDate = getDateTimeAsDate();
		if (publishDate == null) {
			return null;
		}

		final String prettyTime;
		final Date today = new Date();

		// On the same local calendar day this gives a relative phrase at minute resolution, such
		// as 5 minutes ago for an item five minutes old. Any other day shows day, month name, year
		// and time in the device locale.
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

	public static Cursor getCursor(int limit) {
		// GLOB '*' matches any text, empty text included, but not NULL, so rows without a type are
		// left out; rows come newest first, up to limit of them.
		final String selection = "type GLOB '*'";
		return PhotoGallery.findCursorBySelection(PhotoGallery.class, selection,
				"dateTime DESC", limit);
	}


	public static void deleteAll() {
		// Every row, also those whose date did not parse (dateTime null).
		PhotoGallery.delete(PhotoGallery.class);
	}

	public static void deleteOlderThan(Date date) {
		// Rows whose dateTime is NULL fail the comparison and are kept.
		PhotoGallery.delete(PhotoGallery.class, "dateTime < "
				+ date.getTime());
	}

}
