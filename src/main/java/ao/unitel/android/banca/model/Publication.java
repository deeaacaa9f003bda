/*
 * Stores a publication as a database record and offers static queries over the Publication table:
 * cursors by subject, favorites or search terms, the remote ids of favorites, and deletion of a
 * subject's rows that are missing from a fresh list. Setters mark the record dirty for the
 * ActiveRecord base, except that setPublishDate does so only when its string parses. remoteId and
 * mainSubject are returned together as key attributes, and search results are the rows stored
 * under the SEARCH subject.
 */
package ao.unitel.android.banca.model;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

public class Publication extends ActiveRecord {
	@Ignore
	static final String SEARCH_SUBJECT_NAME = "SEARCH";
	@Ignore
	private static final String ALPHABETIC_SORTING_ORDER = "LOWER(name)";
	@Ignore
	private static final String TAG = "Publication";
	
	@Ignore
	private static final String[] PUBLISH_PERIODS;
	
	@Ignore
	private static final String[] SEARCH_FIELDS = new String[] { "name" };
	
	static {
		// Sized so that index 360 exists; getPublishPeriodName indexes it directly, so a period
		// must lie within 0 to 360.
		PUBLISH_PERIODS = new String[361]; // 360 is the max
		PUBLISH_PERIODS[1] = "Diário";
		PUBLISH_PERIODS[2] = "Trissemanal";
		PUBLISH_PERIODS[3] = "Bissemanal";
		PUBLISH_PERIODS[7] = "Semanário";
		PUBLISH_PERIODS[15] = "Quinzenal";
		PUBLISH_PERIODS[30] = "Mensal";
		PUBLISH_PERIODS[60] = "Bimestral";
		PUBLISH_PERIODS[90] = "Trimestral";
		PUBLISH_PERIODS[120] = "Quadrimestral";
		PUBLISH_PERIODS[180] = "Semestral";
		PUBLISH_PERIODS[360] = "Anual";
	}
		
	protected String remoteId;
	protected String name;
	protected String siteUrl;
	protected String mainSubject;
	protected String imageUrl;
	protected Long publishDate;
	protected String sourceItemId;
	protected Integer recommendedOrder;
	protected Integer publishPeriod;
	protected Boolean isFavorite;
	
	/* Accessors and Mutators */
	public synchronized String getRemoteId() {
		return remoteId;
	}
	public synchronized void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		setDirty(true);
	}
	public synchronized String getName() {
		return name;
	}
	public synchronized void setName(String name) {
		this.name = name;
		setDirty(true);
	}
	public synchronized String getSiteUrl() {
		return siteUrl;
	}
	public synchronized void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
		setDirty(true);
	}
	public synchronized String getMainSubject() {
		return mainSubject;
	}
	public synchronized void setMainSubject(String mainSubject) {
		this.mainSubject = mainSubject;
		setDirty(true);
	}
	public synchronized Integer getRecommendedOrder() {
		return recommendedOrder;
	}
	public synchronized void setRecommendedOrder(Integer recommendedOrder) {
		this.recommendedOrder = recommendedOrder;
		setDirty(true);
	}
	public synchronized Long getPublishDate() {
		return publishDate;
	}
	public synchronized Date getPublishDateAsDate() {
		return publishDate == null ? null : new Date(publishDate);
	}
	public synchronized String getSourceItemId() {
		return sourceItemId;
	}
	public synchronized void setSourceItemId(String sourceItemId) {
		this.sourceItemId = sourceItemId;
		setDirty(true);
	}
	/**
	 * Uses the default locale and time zone to show day, full month name and year; returns null
	 * when no date is stored.
	 */
	public String getPrettyDate() {
		String date = null;
		Date dateTime = getPublishDateAsDate();
		if (dateTime != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
			date = sdf.format(dateTime);
		}
		return date;
	}
	public String getShortPrettyDate() {
		String date = null;
		Date dateTime = getPublishDateAsDate();
		if (dateTime != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			date = sdf.format(dateTime);
		}
		return date;
	}
	/**
	 * Expects UTC timestamps with milliseconds and a literal Z; an unparsable string leaves the
	 * previous value and the dirty flag untouched.
	 */
	public synchronized void setPublishDate(String publishDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			this.publishDate = sdf.parse(publishDate).getTime();
			setDirty(true);
		} catch (ParseException e) {
			return;
		}
	}
	public synchronized Integer getPublishPeriod() {
		return publishPeriod;
	}
	/**
	 * A period such as 5 gives null because that slot was never filled, while 7 gives Semanário.
	 */
	public synchronized String getPublishPeriodName() {
		if (publishPeriod == null) {
			return null;
		}
		return PUBLISH_PERIODS[publishPeriod];
	}	
	public synchronized void setPublishPeriod(Integer publishPeriod) {
		this.publishPeriod = publishPeriod;
		setDirty(true);
	}
	
	public synchronized String getImageUrl() {
		return imageUrl;
	}
	public synchronized void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		setDirty(true);
	}
	public synchronized boolean isFavorite() {
		// A stored null counts as not favorite.
		return isFavorite == null ? false : isFavorite.booleanValue();
	}
	public synchronized void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
		setDirty(true);
	}	
	/* End of accessors and mutators */
	
	@Override
	public boolean validate() {
		// siteUrl, sourceItemId, publishPeriod and isFavorite are optional; the other six fields
		// must be present.
		return validatePresenceOf(
			this.remoteId, this.name, 
			this.mainSubject, this.publishDate,
			this.recommendedOrder, this.imageUrl
		);
	}
	
	@Override
	public Map<String, Object> getKeyAttributes() {
		// The key includes the subject as well as the remote id, so both must be set for it to be
		// complete.
		Map<String, Object> keyAttrs = new HashMap<String, Object>();
		
		keyAttrs.put("remoteId", this.remoteId);
		keyAttrs.put("mainSubject", this.mainSubject);
		
		return keyAttrs;
	}
	
	public static Cursor getCursorForCategory(String categoryKey) {
		// The subject is quoted with sqlEscapeString, and results follow recommendedOrder,
		// stopping at 500 rows.
		return ActiveRecord.findCursorBySelection(
			Publication.class, 
			"mainSubject=" + DatabaseUtils.sqlEscapeString(categoryKey), 
			"recommendedOrder ASC",
			500
		);
	}
	
	public static Cursor getCursorForFavorites() {
		// Returns favorites across all subjects, ordered by subject descending, then by
		// recommended order, capped at 40.
		return ActiveRecord.findCursorBySelection(
			Publication.class, 
			"isFavorite=1", 
			"mainSubject DESC, recommendedOrder ASC",
			40
		);
	}
	
	/**
	 * Collects remoteIds and delegates, so an empty array ends in the no-op guard of the overload.
	 */
	public static void deletePublicationsDifferentThan(String category, Publication[] publications) {
		String[] pubIds = new String[publications.length];
		for (int i=0; i<publications.length; i++) {
			pubIds[i] = publications[i].remoteId;
		}
		
		deletePublicationsDifferentThan(category, pubIds);
	}
		
	public static void deletePublicationsDifferentThan(String category, String[] pubIds) {
		if (pubIds == null || pubIds.length == 0) {
			/* Since this is a general purpose function, 
			 * we do not want to allow a deletion that would delete
			 * all records in the selected category.
			 * Therefore: if pubIds is null or empty we should abort the procedure.
			 */
			return;
		}
		
		// For three ids this yields mainSubject=? AND remoteId NOT IN (?,?,?), which is bound to
		// the category followed by the ids.
		StringBuilder pubIdsSelection = new StringBuilder(
			"mainSubject=? AND remoteId NOT IN (")
		.append(pubIds.length > 0 ? "?" : "");
		
		for (int i=1; i<pubIds.length; i++) {
			pubIdsSelection.append(",?");
		}
		pubIdsSelection.append(")");
		
		// Slot 0 carries the category so it binds the first placeholder; the ids are copied after
		// it in order.
		String[] selectionArgs = new String[pubIds.length + 1];
		selectionArgs[0] = category;
		System.arraycopy(pubIds, 0, selectionArgs, 1, pubIds.length);
		
		ActiveRecord.delete(
			Publication.class, 
			pubIdsSelection.toString(),
			selectionArgs
		);
	}
	
	public static String[] getRemoteIdsForFavorites() {
		// Queries the table named after the class for at most 40 favorite remote ids.
		Cursor c = ActiveRecord.sDbR.query(
			Publication.class.getSimpleName(), 
			new String[]{"remoteId"},
			"isFavorite=1",
			null, null, null,
			null, "40"
		);
		
		String[] rids;
		
		int len = c.getCount();
		// No rows gives an empty array, never null; the cursor is closed in both branches.
		if (len > 0) {
			int c_remoteId = c.getColumnIndex("remoteId");
			rids = new String[len];
			c.moveToFirst();
			for (int i=0; i<len; i++) {
				rids[i] = c.getString(c_remoteId);
				c.moveToNext();
			}
		} else {
			rids = new String[] {};
		}
		c.close();
		
		return rids;
	}

	public static Cursor getCursorFromSearch(String searchTerms, int limit) {
		// Searches only rows stored under the SEARCH subject, passing name as the search field and
		// sorting by LOWER(name).
		return ActiveRecord.searchCursor(
			Publication.class, 
			"mainSubject ='" + SEARCH_SUBJECT_NAME + "'",
			searchTerms,
			SEARCH_FIELDS,
			ALPHABETIC_SORTING_ORDER,
			limit
		);
	}

}
