/*
 * Base record for cached news items, plus the static queries over the five per-type tables:
 * search, general, normal, most viewed and archive. Most queries first map a NewsType to its table
 * class with a switch, then build an SQL selection string and hand it to ActiveRecord. Remote ids
 * are always passed through toSqlValueList, so they arrive quoted and escaped. The instance
 * methods format the stored dateTime, which is in milliseconds, for display, and getDetails joins
 * that text with the producer name. Cursors returned by the getCursor methods stay open, and the
 * caller has to close them.
 */
package ao.unitel.android.banca.model;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.Ignore;

public abstract class News extends ActiveRecord implements NewsInterface {
    
    @Ignore private static final String TAG = "News";
    
    /**
     * Selects which of the five tables a static method works on. Every switch below handles all
     * five types, except deleteAllFromCategory, which accepts only the two normal types.
     */
    public enum NewsType { SEARCH, NORMAL_GENERAL, NORMAL, MOST_VIEWED, ARCHIVE };
    
    /**
     * Rows store this value by name(), and the archive queries match it by name, so renaming a
     * constant leaves older rows unmatched.
     */
    public enum ArchiveType { NON_ARCHIVE, ARCHIVE_TODAY, ARCHIVE_YESTERDAY, ARCHIVE_TWO_DAYS_AGO, ARCHIVE_PREVIOUS };
    
    // News specific
    @Ignore protected static final String DEFAULT_SORTING_ORDER = "dateTime DESC";
    
    @Ignore public static final String GENERAL_CATEGORY_KEY = "%";
    
    @Ignore
    public String details;
    
    @Ignore
    public News[] related;
    
    /**
     * Returns remoteId as the only key attribute given to ActiveRecord.
     */
    @Override
    public Map<String, Object> getKeyAttributes() {       
        Map<String, Object> fkAttributes = new HashMap<String, Object>();
        fkAttributes.put("remoteId", getRemoteId());
        
        return fkAttributes;
    }

    /**
     * Requires remote id, dateTime, title and lead together; an item missing any one of them fails
     * validation.
     */
    @Override
    public boolean validate() {
        boolean validApi = 
            validatePresenceOf(getRemoteId(), getDateTime(), getTitle(), getLead());
        return validApi;
    }
    
    /**
     * @return Date in the format 'n minutes ago' if and only if it is happening in the same day,
     * else returns something specific such as 'd MMM yyyy, HH:mm'
     */
    @Override
    public String getPrettyDateTime() {
        Date date = getDateTimeAsDate();
        String prettyDateTime = null;
        
        // Returns null when no date is stored.
        if (date != null) {
	        Date now = new Date();
	        
	        // The same-day test compares local year, month and day, not a 24-hour window. For
	        // example, an item from 23:50 yesterday read at 00:10 falls through to the absolute
	        // format.
	        if (date.getYear() == now.getYear() && date.getMonth() == now.getMonth() && date.getDate() == now.getDate()) {
	        	// Gives relative text with minute resolution, measured from the same now used in
	        	// the day test; an item 5 minutes old reads like '5 minutes ago' in the device
	        	// language.
	        	prettyDateTime = DateUtils.getRelativeTimeSpanString(getDateTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
	        } else {
	            // Uses the default locale for the month abbreviation and the device time zone,
	            // unlike the UTC parsing done in the setters.
	            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, HH:mm");
	            prettyDateTime = sdf.format(getDateTimeAsDate());
	        }
        }

        return prettyDateTime;
    }

    @Override
    public String getFullPrettyDateTime() {
        Date date = getDateTimeAsDate();
        String prettyDateTime = null;
        
        if (date != null) {            
            // Uses the same absolute format as the fallback above, whatever the age of the item.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, HH:mm");
            prettyDateTime = sdf.format(date);
        }
        
        return prettyDateTime;
    }

    @Override
    public String getDetails(boolean useUserFriendlyDates) {
        // True picks the relative text of getPrettyDateTime; false picks the fixed format of
        // getFullPrettyDateTime.
        String details = useUserFriendlyDates ? getPrettyDateTime() : getFullPrettyDateTime();
        
        // When a producer name is set, it follows the date after ' - '.
        if (getProducerName() != null) 
            details += " - " + getProducerName();
        
        return details;
    }
    
    /**
     * Builds the inside of an SQL IN list. Each value is quoted and escaped by
     * DatabaseUtils.sqlEscapeString, then joined with commas, so {a, b'c} becomes 'a','b''c'. An
     * empty array yields '', so IN ('') stays valid SQL and matches only empty remote ids. The
     * array must not be null.
     */
    private static String toSqlValueList(String[] values) {
        if (values.length == 0) {
            return "''";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(DatabaseUtils.sqlEscapeString(values[i]));
        }
        return builder.toString();
    }
    
    /**
     * Returns the given remote ids that have no row yet in the table for newsType. When none are
     * stored, it returns the input array itself. When the row count equals the number of ids, it
     * returns null, not an empty array. Otherwise it returns the ids left after removing each
     * stored one.
     */
    public static String[] findMissingRemoteIds(NewsType newsType, final String... remoteIds) {
        String selection =
            "remoteId IN (" + toSqlValueList(remoteIds) + ")";
        
        Cursor cursor;
        
        switch (newsType) {
        case SEARCH:
            cursor = ActiveRecord.findCursorBySelection(NewsSearch.class, selection);
            break;
        case NORMAL_GENERAL:
            cursor = ActiveRecord.findCursorBySelection(NewsNormalGeneral.class, selection);
            break;
        case NORMAL:
            cursor = ActiveRecord.findCursorBySelection(NewsNormal.class, selection);
            break;
        case MOST_VIEWED:
            cursor = ActiveRecord.findCursorBySelection(NewsMostSeen.class, selection);
            break;
        case ARCHIVE:
            cursor = ActiveRecord.findCursorBySelection(NewsArchive.class, selection);
            break;
        default:
            throw new UnsupportedOperationException("NewsType is invalid: " + newsType);
        }
        
        // Places the cursor on the first row, which the loop below reads before each moveToNext.
        cursor.moveToFirst();
        
        int size = cursor.getCount();
        
        if (size == 0) {
            cursor.close();
            
            // All remote Ids are missing
            return remoteIds;
        } else if (size == remoteIds.length) {
            cursor.close();
            
            // All remote Ids exist
            return null;
        } else {
            // Mixed case example: ids {a, b, c} with rows for a and c. The set starts as {a, b,
            // c}, loses a and c while the cursor is walked, and {b} is returned. The result is in
            // HashSet order, not input order, and duplicate ids collapse to one entry.
            HashSet<String> result = new HashSet<String>(remoteIds.length);
            
            for (int i = 0 ; i < remoteIds.length ; i++) {
                result.add(remoteIds[i]);
            }

            int remoteIdColumn = cursor.getColumnIndex("remoteId");
            
            for (int i = 0 ; i < size ; i++) {
                result.remove(cursor.getString(remoteIdColumn));
                cursor.moveToNext();
            }
            
            cursor.close();

            
            return result.toArray(new String[result.size()]);
        }
    }
    
    /* Fetch logic */
    public static Cursor getCursorForCategory(
        String categoryKey,        
        final int limit,
        final NewsType newsType,
        final ArchiveType archiveType,
        final String[] remoteIdsIgnoreList
    ) {
        // Builds a WHERE clause and a sort order for each type; limit is passed on unchanged to
        // ActiveRecord. SEARCH and NORMAL_GENERAL without an ignore list pass a null selection.
        // categoryKey is read only for NORMAL, and archiveType only for ARCHIVE.
        String selection = null, sortingOrder = News.DEFAULT_SORTING_ORDER;
        
        switch (newsType) {
        case SEARCH:
            sortingOrder = News.DEFAULT_SORTING_ORDER;
            // Falls through: search uses the same ignore-list selection
        case NORMAL_GENERAL:
            // NORMAL_GENERAL never looks at categoryKey; it only excludes the ids in the ignore
            // list.
            if (remoteIdsIgnoreList != null && remoteIdsIgnoreList.length > 0) {
                selection = "remoteId NOT IN (" + toSqlValueList(remoteIdsIgnoreList) + ")";
            }
            
            break;
        case NORMAL:
            // categoryKey must be non-null for NORMAL, since contains is called on it. A key
            // holding '||' lists several categories, and a row matching any one of them is
            // returned.
            if (categoryKey.contains("||")) {
	            StringBuilder selectionBuilder = new StringBuilder();
	            
	            // TextUtils.split takes a regex, hence the escaped pipes: '12||34' gives {12, 34}.
	            String[] categoryKeys = TextUtils.split(categoryKey, "\\|\\|");

	            // Rows stored as highlights are left out of category lists.
	            selectionBuilder.append("(isFromHighlight = 0) AND ");
	            
	            if (categoryKeys.length > 1) {
	                // For '12||34' this builds (isFromHighlight = 0) AND (categories GLOB '*12*'
	                // OR categories GLOB '*34*'). GLOB is case-sensitive and matches the key
	                // anywhere in the stored categories text, so key '1' also matches a row
	                // holding '12'.
	                selectionBuilder.append("(categories GLOB ").append(DatabaseUtils.sqlEscapeString("*" + categoryKeys[0] + "*"));
	                
	                for (int i = 1 ; i < categoryKeys.length ; i++)
	                    selectionBuilder.append(" OR categories GLOB ").append(DatabaseUtils.sqlEscapeString("*" + categoryKeys[i] + "*"));
	                
	                selectionBuilder.append(")");
	            } else if (categoryKeys.length > 0) {
	                selectionBuilder.append("categories GLOB ").append(DatabaseUtils.sqlEscapeString("*" + categoryKeys[0] + "*"));
	            }
	            
	            // Already-shown ids are excluded in the same way as for the general list.
	            if (remoteIdsIgnoreList != null && remoteIdsIgnoreList.length > 0) {
	                selectionBuilder.append(" AND remoteId NOT IN (" + toSqlValueList(remoteIdsIgnoreList) + ")");
	            }
	            
	            selection = selectionBuilder.toString();
            } else {
                StringBuilder selectionBuilder = new StringBuilder();
                // A single key such as '12' gives (isFromHighlight = 0) AND categories GLOB
                // '*12*', with the same optional ignore list.
                selectionBuilder.append("(isFromHighlight = 0) AND categories GLOB " + DatabaseUtils.sqlEscapeString("*" + categoryKey + "*"));

                if (remoteIdsIgnoreList != null && remoteIdsIgnoreList.length > 0) {
                    selectionBuilder.append(" AND remoteId NOT IN (" + toSqlValueList(remoteIdsIgnoreList) + ")");
                }
                
                selection = selectionBuilder.toString();
            }
            
            sortingOrder = News.DEFAULT_SORTING_ORDER;
            break;
        case MOST_VIEWED:
            // GLOB '*' matches any non-null categories value, so every row that has categories is
            // kept, ordered by the position given at fetch time.
            selection = "categories GLOB '*'";
            sortingOrder = "itemPosition ASC";
            break;
        case ARCHIVE:
            // archiveType must be non-null here. Archive rows match when their archiveType text
            // contains the enum name; no ArchiveType name contains another, so between stored enum
            // names this acts as an exact match.
            selection = "archiveType GLOB '*" + archiveType.name() + "*'";
            sortingOrder = News.DEFAULT_SORTING_ORDER;
            break;
        default:
            throw new UnsupportedOperationException("Unknown NewsType=" + newsType);
        }
        Cursor cursor;
        
        // This second switch only picks the table class; selection and sort order come from the
        // first switch.
        switch (newsType) {
        case SEARCH:
            cursor = ActiveRecord.findCursorBySelection(NewsSearch.class, selection, sortingOrder, limit);
            break;
        case NORMAL_GENERAL:
            cursor = ActiveRecord.findCursorBySelection(NewsNormalGeneral.class, selection, sortingOrder, limit);
            break;
        case NORMAL:
            cursor = ActiveRecord.findCursorBySelection(NewsNormal.class, selection, sortingOrder, limit);
            break;
        case MOST_VIEWED:
            cursor = ActiveRecord.findCursorBySelection(NewsMostSeen.class, selection, sortingOrder, limit);
            break;
        case ARCHIVE:
            cursor = ActiveRecord.findCursorBySelection(NewsArchive.class, selection, sortingOrder, limit);
            break;
        default:
            throw new UnsupportedOperationException("NewsType is invalid: " + newsType);
        }
        
        return cursor;
    }
    
    /**
     * Returns the news rows linked from the matching highlight table, in highlight order. News n
     * is joined to highlights h on n.remoteId = h.linkedContentId, filtered to the given ids and
     * sorted by h.setItemPosition. SEARCH and MOST_VIEWED read their links from HighlightNormal.
     */
    public static Cursor getCursorForRemoteIds(final String[] remoteIds, final NewsType newsType, final ArchiveType archiveType) {
        String linkedEntityRemoteIdField = null, newsTable = null, highlightsTable = null;
        String archiveSelection = "";
        
        switch (newsType) {
        case SEARCH:
            linkedEntityRemoteIdField = "linkedContentId";
            newsTable = "NewsSearch";
            highlightsTable = "HighlightNormal";

            break;
        case NORMAL_GENERAL:
            linkedEntityRemoteIdField = "linkedContentId";
            newsTable = "NewsNormalGeneral";
            highlightsTable = "HighlightNormalGeneral";

            break;
        case NORMAL:
            linkedEntityRemoteIdField = "linkedContentId";
            newsTable = "NewsNormal";
            highlightsTable = "HighlightNormal";

            break;
        case MOST_VIEWED:
            linkedEntityRemoteIdField = "linkedContentId";
            newsTable = "NewsMostSeen";
            highlightsTable = "HighlightNormal";

            break;
        case ARCHIVE:
            linkedEntityRemoteIdField = "linkedContentId";
            newsTable = "NewsArchive";
            highlightsTable = "HighlightArchive";

            // Only the archive type adds this filter. With no wildcard, GLOB matches the whole
            // name, as in h.archiveType GLOB 'ARCHIVE_TODAY'. The trailing AND joins it to the id
            // filter.
            archiveSelection = "h.archiveType GLOB '" + archiveType.name() + "' AND ";
            
            break;
        default:
            throw new UnsupportedOperationException("NewsType is invalid: " + newsType);
        }
        
        String newsTableAlias = "n";
        String highlightsTableAlias = "h";

        String whereClause =
            archiveSelection + highlightsTableAlias + "." + linkedEntityRemoteIdField + " IN (" + toSqlValueList(remoteIds) + ")";
        String orderBy = highlightsTableAlias + ".setItemPosition ASC";
        
        // All columns come from n only. A news row linked by several highlight rows appears once
        // per link. The cursor comes from rawQuery on sDbR, and the caller must close it.
        String query = "SELECT " + newsTableAlias + ".* " + "FROM " + newsTable + " AS " + newsTableAlias + " INNER JOIN " + highlightsTable + " AS " + highlightsTableAlias + " ON " + newsTableAlias + ".remoteId = " + highlightsTableAlias + "." + linkedEntityRemoteIdField + " WHERE " + whereClause + " ORDER BY " + orderBy;
        
        return sDbR.rawQuery(query, null);
    }
    
    /**
     * Returns rows with a non-null dateTime, newest first, at most limit of them.
     */
    public static Cursor getCursorFromSearch(final int limit) {
        return ActiveRecord.findCursorBySelection(NewsSearch.class, "dateTime GLOB '*'", News.DEFAULT_SORTING_ORDER, limit);
    }
    
    // Old news cleaning
    public static int deleteOlderThan(Date compareTime, NewsType newsType) {
        // dateTime holds epoch milliseconds, so the cut-off is compared as compareTime.getTime().
        // Returns what ActiveRecord.delete returns for the chosen table.
        switch (newsType) {
        case SEARCH:
            return ActiveRecord.delete(NewsSearch.class, "dateTime < " + compareTime.getTime());
        case NORMAL_GENERAL:
            return ActiveRecord.delete(NewsNormalGeneral.class, "dateTime < " + compareTime.getTime());
        case NORMAL:
            return ActiveRecord.delete(NewsNormal.class, "dateTime < " + compareTime.getTime());
        case MOST_VIEWED:
            return ActiveRecord.delete(NewsMostSeen.class, "dateTime < " + compareTime.getTime());
        case ARCHIVE:
            return ActiveRecord.delete(NewsArchive.class, "dateTime < " + compareTime.getTime());
        default:
            throw new UnsupportedOperationException("NewsType is invalid: " + newsType);
       
        }
    }
    
    /**
     * Clears one category's list rows but keeps highlight rows. Only the two normal types are
     * accepted; any other type throws.
     */
    public static int deleteAllFromCategory(NewsType newsType, int categoryIndex) {
        switch (newsType) {
        case NORMAL_GENERAL:
            return ActiveRecord.delete(NewsNormalGeneral.class, "isFromHighlight = 0 AND categoryIndex = " + categoryIndex);
        case NORMAL:
            return ActiveRecord.delete(NewsNormal.class, "isFromHighlight = 0 AND categoryIndex = " + categoryIndex);
        default:
            throw new UnsupportedOperationException("NewsType is invalid: " + newsType);
        }
    }
}
