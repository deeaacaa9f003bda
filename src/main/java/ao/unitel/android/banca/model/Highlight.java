/*
 * Base class of the highlight records, plus the static queries that list, prune and age out stored
 * highlights. Most static methods switch on HighlightsType to pick a record class and pass
 * ActiveRecord a SQL selection; a type with no branch throws UnsupportedOperationException.
 * Strings enter selections through quote and quoteAll. For the two NORMAL kinds, pruning also
 * removes linked news, always before the highlight rows that lead to it.
 */
package ao.unitel.android.banca.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

public abstract class Highlight extends ActiveRecord implements HighlightInterface {

	@Ignore
	private static final String TAG = Highlight.class.getSimpleName();

	/**
	 * Chooses the record class a static query targets: NORMAL_GENERAL, NORMAL, MOST_VIEWED and
	 * ARCHIVE map to HighlightNormalGeneral, HighlightNormal, HighlightMostViewed and
	 * HighlightArchive.
	 */
	public enum HighlightsType {
		NORMAL_GENERAL,
		NORMAL,
		MOST_VIEWED,
		ARCHIVE
	}

	/**
	 * Only NORMAL_GENERAL and NORMAL are handled; the other types throw.
	 */
	public static void deleteAllHighlightsAndNewsFromHighlights(String setName, int categoryIndex, HighlightsType highlightsType, News.ArchiveType archiveType) {
		String selection;
		switch (highlightsType) {
			case NORMAL_GENERAL:
				// The set name is not used here: all categoryIndex -10 news goes, then every
				// highlight, since GLOB '*' matches any non-null remoteId.
				selection = "categoryIndex = -10";
				ActiveRecord.delete(NewsNormalGeneral.class, selection);
				selection = "remoteId GLOB '*'";
				ActiveRecord.delete(HighlightNormalGeneral.class, selection);
				break;
			case NORMAL:
				// Plus signs become spaces, so set Top+News removes rows stored as Top News.
				final String setNameReplaced = setName.replaceAll("\\+", " ");
				// The news that this set's highlights link to, whatever category index they were
				// stored under (the highlights' backfill stores them under -10).
				selection = "isFromHighlight = 1 AND remoteId IN (SELECT linkedContentId FROM HighlightNormal WHERE setName = ?)";
				// News goes first because its subquery reads HighlightNormal; after the highlight
				// delete it would match nothing.
				ActiveRecord.delete(NewsNormal.class, selection, new String[] { setNameReplaced });
				selection = "setName=" + quote(setNameReplaced);
				ActiveRecord.delete(HighlightNormal.class, selection);
				break;
			default:
				throw new UnsupportedOperationException("Unknown highlightsType: "+highlightsType);
		}
	}

	/**
	 * Index i of both arrays comes from highlights[i].
	 */
	public static void deleteHighlightsDifferentThan(String setName, Highlight[] highlights, HighlightsType highlightsType, News.ArchiveType archiveType) {
		String[] remoteIds = new String[highlights.length];
		String[] linkedContentIds = new String[highlights.length];
		for (int i=0; i < highlights.length; i++) {
			remoteIds[i] = highlights[i].getRemoteId();
			linkedContentIds[i] = highlights[i].getLinkedContentId();
		}
		deleteHighlightsDifferentThan(setName, remoteIds, linkedContentIds, highlightsType, archiveType);
	}

	/**
	 * Keeps only the listed highlights. Example: set x+y with ids a and b gives setName='x y' AND
	 * remoteId NOT IN ('a','b'). For the NORMAL kinds, linked news is deleted before the highlight
	 * rows, because the cursor over those rows is the only source of the linked ids. MOST_VIEWED
	 * and ARCHIVE scope by archiveType, ignore setName and leave news alone.
	 */
	public static void deleteHighlightsDifferentThan(String setName, String[] remoteIds, String[] linkedContentIds, HighlightsType highlightsType, News.ArchiveType archiveType) {
		String remoteIdsSelection;
		switch (highlightsType) {
			case NORMAL_GENERAL:
				setName = setName.replaceAll("\\+", " ");
				remoteIdsSelection = "setName="+quote(setName)+" AND remoteId NOT IN (" + quoteAll(remoteIds) + ")";

				// find first the highlights for deletion
				final Cursor cursorHighlightsForDeletion = HighlightNormalGeneral.getCursorForSelection(remoteIdsSelection, 10, HighlightsType.NORMAL_GENERAL, true);

				// collect all news to delete
				String[] newsIdsToDelete = null;
				// These collected ids only gate the news delete; that delete keeps the caller's
				// linkedContentIds rather than using them.
				if (cursorHighlightsForDeletion != null && cursorHighlightsForDeletion.moveToFirst()) {
					newsIdsToDelete = new String[cursorHighlightsForDeletion.getCount()];
					int idx = 0;
					do {
						final HighlightNormalGeneral highlightForDeletion = ActiveRecord.with(HighlightNormalGeneral.class, cursorHighlightsForDeletion, false);
						newsIdsToDelete[idx++] = highlightForDeletion.getLinkedContentId();
					} while (cursorHighlightsForDeletion.moveToNext());
				}
				cursorHighlightsForDeletion.close();

				// delete all news I don't want anymore
				if (newsIdsToDelete != null && newsIdsToDelete.length > 0) {
					// Any categoryIndex -10 news not linked from the kept highlights goes.
					final String remoteNewsIdsSelection = "categoryIndex = -10 AND remoteId NOT IN (" + quoteAll(linkedContentIds) + ")";
					ActiveRecord.delete(NewsNormalGeneral.class, remoteNewsIdsSelection);
				}

				// finally delete the highlights
				ActiveRecord.delete(HighlightNormalGeneral.class, remoteIdsSelection);
				break;
			case NORMAL:
				setName = setName.replaceAll("\\+", " ");
				remoteIdsSelection = "setName="+quote(setName)+" AND remoteId NOT IN (" + quoteAll(remoteIds) + ")";

				// find first the highlights for deletion
				final Cursor cursorHighlightsForDeletionNormal = HighlightNormal.getCursorForSelection(remoteIdsSelection, 0, HighlightsType.NORMAL, true);

				// collect all news to delete
				String[] newsIdsToDeleteNormal = null;
				if (cursorHighlightsForDeletionNormal != null && cursorHighlightsForDeletionNormal.moveToFirst()) {
					newsIdsToDeleteNormal = new String[cursorHighlightsForDeletionNormal.getCount()];
					int idx = 0;
					do {
						final HighlightNormal highlightForDeletion = ActiveRecord.with(HighlightNormal.class, cursorHighlightsForDeletionNormal, false);
						newsIdsToDeleteNormal[idx++] = highlightForDeletion.getLinkedContentId();
					} while (cursorHighlightsForDeletionNormal.moveToNext());
				}
				cursorHighlightsForDeletionNormal.close();

				// delete all news I don't want anymore
				if (newsIdsToDeleteNormal != null && newsIdsToDeleteNormal.length > 0) {
					// Here exactly the news the removed highlights link to is deleted, with no
					// categoryIndex filter.
					final String remoteNewsIdsSelection = "remoteId IN (" + quoteAll(newsIdsToDeleteNormal) + ")";
					ActiveRecord.delete(NewsNormal.class, remoteNewsIdsSelection);
				}

				// finally delete the highlights
				ActiveRecord.delete(HighlightNormal.class, remoteIdsSelection);
				break;
			case MOST_VIEWED:
				// The enum name goes between quotes unescaped; Java identifiers cannot contain a
				// quote.
				remoteIdsSelection = "archiveType='"+archiveType.name()+"' AND remoteId NOT IN (" + quoteAll(remoteIds) + ")";
				ActiveRecord.delete(HighlightMostViewed.class, remoteIdsSelection);
				break;
			case ARCHIVE:
				remoteIdsSelection = "archiveType='"+archiveType.name()+"' AND remoteId NOT IN (" + quoteAll(remoteIds) + ")";
				ActiveRecord.delete(HighlightArchive.class, remoteIdsSelection);
				break;
			default:
				throw new UnsupportedOperationException("Unknown highlightsType: "+highlightsType);
		}
	}

	/**
	 * Rows come back by ascending setItemPosition. override matters only for MOST_VIEWED, where
	 * true swaps the set name for the literal BOGUS_SET_NAME.
	 */
	public static Cursor getCursorForSet(String setName, int limit, HighlightsType highlightsType, boolean override) {
		switch (highlightsType) {
			case NORMAL_GENERAL:
				return ActiveRecord.findCursorBySelection(HighlightNormalGeneral.class, "setName=" + quote(setName), "setItemPosition ASC", limit);
			case NORMAL:
				return ActiveRecord.findCursorBySelection(HighlightNormal.class, "setName=" + quote(setName), "setItemPosition ASC", limit);
			case MOST_VIEWED:
				return ActiveRecord.findCursorBySelection(HighlightMostViewed.class, "setName=" + quote(override ? "BOGUS_SET_NAME" : setName), "setItemPosition ASC", limit);
			case ARCHIVE:
				return ActiveRecord.findCursorBySelection(HighlightArchive.class, "setName=" + quote(setName), "setItemPosition ASC", limit);
			default:
				throw new UnsupportedOperationException("Unknown highlightsType: "+highlightsType);
		}
	}

	/**
	 * Single-quotes the value and doubles inner quotes, so it's becomes 'it''s'; null becomes
	 * 'null' via String.valueOf.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Example: a and b give 'a','b'. An empty array gives '' so the list is never empty; NOT IN
	 * ('') then matches every non-null id other than the empty string.
	 */
	private static String quoteAll(String[] values) {
		if (values.length == 0) {
			return quote("");
		}
		final String[] quoted = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			quoted[i] = quote(values[i]);
		}
		return TextUtils.join(",", quoted);
	}

	/**
	 * The selection is used verbatim, so any values in it must be escaped already.
	 */
	public static Cursor getCursorForSelection(String selection, int limit, HighlightsType highlightsType, boolean override) {
		switch (highlightsType) {
			case NORMAL_GENERAL:
				return ActiveRecord.findCursorBySelection(HighlightNormalGeneral.class, selection, "setItemPosition ASC", limit);
			case NORMAL:
				return ActiveRecord.findCursorBySelection(HighlightNormal.class, selection, "setItemPosition ASC", limit);
			case MOST_VIEWED:
				return ActiveRecord.findCursorBySelection(HighlightMostViewed.class, selection, "setItemPosition ASC", limit);
			case ARCHIVE:
				return ActiveRecord.findCursorBySelection(HighlightArchive.class, selection, "setItemPosition ASC", limit);
			default:
				throw new UnsupportedOperationException("Unknown highlightsType: "+highlightsType);
		}
	}

	/**
	 * Null only when no cursor comes back; an empty set yields an empty array. Ids follow
	 * setItemPosition order.
	 */
	public static String[] getLinkedNewsIdsForSet(String setName, int limit, HighlightsType highlightsType) {
		final Cursor cursor = getCursorForSet(setName, limit, highlightsType, false);
		if (cursor != null) {
			cursor.moveToFirst();
			final int count = cursor.getCount();
			final String[] result = new String[count];
			final int newsIdIndex = cursor.getColumnIndex("linkedContentId");
			for (int i=0; i<count; i++) {
				result[i] = cursor.getString(newsIdIndex);
				cursor.moveToNext();
			}
			cursor.close();
			return result;
		}
		return null;
	}

	@Override
	public Map<String, Object> getKeyAttributes() {
		Map<String, Object> keyAttributes = new HashMap<String, Object>();
		keyAttributes.put("remoteId", getRemoteId());
		return keyAttributes;
	}

	/**
	 * With getHacked true, setName and setItemPosition are not required.
	 */
	@Override
	public boolean validate() {
		if (getHacked()) {
			return validatePresenceOf(getRemoteId(), getTitle(), getLinkedContentId());
		}
		return validatePresenceOf(getRemoteId(), getTitle(), getSetItemPosition(), getSetName(), getLinkedContentId());
	}

	/**
	 * Today, in the default time zone, gives a relative phrase to the minute such as 5 minutes
	 * ago; any other day uses the d MMMM yyyy, HH:mm form. Null with no date.
	 */
	@Override
	public String getPrettyDateTime() {
		Date dateTime = getDateTimeAsDate();
		String timeAgo = null;
		if (dateTime != null) {
			Date now = new Date();
			if (dateTime.getYear() == now.getYear() && dateTime.getMonth() == now.getMonth() && dateTime.getDate() == now.getDate()) {
				timeAgo = DateUtils.getRelativeTimeSpanString(getDateTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, HH:mm");
				timeAgo = sdf.format(getDateTimeAsDate());
			}
		}
		return timeAgo;
	}

	@Override
	public String getFullPrettyDateTime() {
		Date dateTime = getDateTimeAsDate();
		String timeAgo = null;
		if (dateTime != null) {
			// MMMM writes the full month name in the default locale; HH is the 24-hour clock.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy, HH:mm");
			timeAgo = sdf.format(dateTime);
		}
		return timeAgo;
	}

	/**
	 * The shown subclasses store dateTime as epoch milliseconds, hence limit.getTime(); rows with
	 * a null dateTime fail the < test and stay.
	 */
	public static int deleteOlderThan(Date limit, HighlightsType highlightsType) {
		switch (highlightsType) {
			case NORMAL_GENERAL:
				return ActiveRecord.delete(HighlightNormalGeneral.class, "dateTime < " + limit.getTime());
			case NORMAL:
				return ActiveRecord.delete(HighlightNormal.class, "dateTime < " + limit.getTime());
			case MOST_VIEWED:
				return ActiveRecord.delete(HighlightMostViewed.class, "dateTime < " + limit.getTime());
			case ARCHIVE:
				return ActiveRecord.delete(HighlightArchive.class, "dateTime < " + limit.getTime());
			default:
				throw new UnsupportedOperationException("HighlightsType is invalid: "+highlightsType);
		}
	}
}
