/*
 * Downloads news from the configured service and turns the JSON answer into News records of the
 * type set with type(). Callers chain the builder setters. buildRequestUrl then joins the endpoint
 * with either the search query or a filter on remote ids. fetchItems takes a URL as its first
 * argument, parses each item, and stamps it with the proxy's state: type, highlight flag, category
 * index, archive type and item positions. isFromHighlight and the deleteAll flag last for one
 * successful fetch and are then reset. mSort is created only in clear(), so sort() needs clear()
 * to have run first.
 */
package ao.unitel.android.banca.model;

import android.content.Context;
import android.text.TextUtils;

import ao.unitel.android.banca.R;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

public class NewsApiProxy extends ApiProxy<News, NewsApiProxy> {

    /* Constants */
    private static final String TAG = "NewsApiProxy";
    
    public static final int FAKE_CATEGORY_FOR_LINKED_NEWS = -10;
    
    /* Default values */
    private static final String[] NEWS_REQUESTED_FIELDS =
        { "_id", "Categories", "DateTime", "Pretitle", "Title", "URL", "Lead", "Body", "Producer", "Photos", "RelatedArticles", "Source" };

    /* Options */
    private String[] mRemoteIds;
    private News.NewsType newsType;
    private News.ArchiveType archiveType;
    private List<String> mSort;
    private int mSkip;
    /**
     * searchSkip is set by skip(); a zero value on a SEARCH fetch clears the stored search results
     * first. categoryIndex is fixed at construction and written into every parsed item.
     */
    private int searchSkip, categoryIndex;
    /**
     * Maps remote id to display position; without a map, items keep their index in the answer.
     */
    private HashMap<String, Integer> itemPositionsMap;
    private boolean isFromHighlight;
    /**
     * One-shot flag: after the next successful parse it deletes the category's rows and resets
     * itself.
     */
    private boolean mDeleteAll;
    
    public NewsApiProxy(Context context, int categoryIndex) {
        super(context, context.getString(R.string.news_service_endpoint));
        
        this.categoryIndex = categoryIndex;
    }
    
    @Override
    protected String[] getDefaultRequestedFields() {
        return NEWS_REQUESTED_FIELDS;
    }

    /**
     * Resets only the ids, the sort list and mSkip. Type, archive type, highlight flag, positions,
     * the delete flag and searchSkip all survive a clear.
     */
    @Override
    public NewsApiProxy clear() {
        mRemoteIds = null;
        mSort = new ArrayList<String>(3);
        mSkip = 0;

        return super.clear();
    }

    /* Builder options */
    public NewsApiProxy remoteIds(final String... remoteId) {
        mRemoteIds = remoteId;
        
        return this;
    }
    
    public NewsApiProxy isFromHighlight(boolean isFromHighlight) {
        this.isFromHighlight = isFromHighlight;
        
        return this;
    }
    
    public NewsApiProxy type(News.NewsType newsType) {
        this.newsType = newsType;
        
        return this;
    }
    
    public NewsApiProxy archiveType(News.ArchiveType archiveType) {
        this.archiveType = archiveType;
        
        return this;
    }
    
    public NewsApiProxy itemPositions(HashMap<String, Integer> itemPositionsMap) {
        this.itemPositionsMap = itemPositionsMap;
        
        return this;
    }
    
    public NewsApiProxy sort(String sort) {
        mSort.add(sort);
        
        return this;
    }
    
    public NewsApiProxy deleteAll(boolean deleteAll) {
        mDeleteAll = deleteAll;
        
        return this;
    }
    
    /**
     * Sets both counters; a value of 0 makes the next SEARCH fetch start from an empty table.
     */
    public NewsApiProxy skip(int skip) {
        mSkip = skip;
        searchSkip = skip;
        
        return this;
    }

    @Override
    public String buildRequestUrl() {
        StringBuilder params = new StringBuilder();
        // Every request asks for full text in JSON. Either the search query or the id filter is
        // added, never both.
        params.append("fulltext=1&format=json");
        
        String query = getSearchQuery();
        
        // Append needed parameters
        if (query != null) {
            // Build paramurl from search query
            appendSearchQuery(params, query);
        } else {
            // Build paramurl from options
            appendRequestFilters(params);

        }
        // The parameter string fills the news_service_list resource format, and the result is
        // appended to the endpoint.
        String serviceList = getContext().getString(R.string.news_service_list, params.toString());
        return new StringBuilder(getServiceEndpoint()).append(serviceList).toString();
    }
    
    public StringBuilder appendRequestFilters(StringBuilder params) {

        // Append URL filters
        StringBuilder filterParams = new StringBuilder();
        
        // Ids become a percent-encoded list, with %20 for a space and %22 for a double quote: {a,
        // b} gives _id%20in%20[%22a%22%20%22b%22];
        if (mRemoteIds != null && mRemoteIds.length > 0) { 
            filterParams.append("_id%20in%20[%22")
                .append(TextUtils.join("%22%20%22", mRemoteIds))
                .append("%22];");
        } 
        
        // Remove last semicolon
        int semicolonIndex = filterParams.lastIndexOf(";");
        
        // This yields &filter=_id%20in%20[...] without the trailing semicolon. With no ids nothing
        // is appended, and the request carries no filter.
        if (semicolonIndex > 0) {
            filterParams.deleteCharAt(semicolonIndex);
        }
        
        if (filterParams.length() > 0) {
            params.append("&filter=").append(filterParams);
        }
        
        return params;
    }
    
    public StringBuilder appendSearchQuery(StringBuilder params, String query) {
        // A null or empty query adds nothing; any other query is appended as given.
        if (query != null && query.length() > 0) {
            params.append("&q=").append(query);
        }
        
        return params;
    }

    @Override
    protected News[] fetchItems(Object... args) {
        String url = (String) args[0];

        // The first page of a search (skip 0) replaces the stored search results instead of adding
        // to them.
        if (newsType == News.NewsType.SEARCH && searchSkip == 0) {
            NewsSearch.deleteAll();
            searchSkip = 0;
        }
        
        try {
            String response = getWebContentManager().downloadUrl(url);
            
            JSONObject jobject = new JSONObject(response);
            // The response must be an object with an "items" array; getString throws if any of the
            // eight keys or the categories array is missing, and the whole fetch then returns null.
            JSONArray jarray = jobject.getJSONArray("items");
            News[] newsArray = new News[jarray.length()];
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jTmp = jarray.getJSONObject(i);
                String link = jTmp.getString("link");
                String teaser = jTmp.getString("teaser");
                String hostname = jTmp.getString("hostname");
                String description = jTmp.getString("description");
                String host = jTmp.getString("host");
                String remote_id = jTmp.getString("guid");
                String title = jTmp.getString("title");
                String pubDate = jTmp.getString("pubDate");

                // The table class follows newsType. NORMAL_GENERAL and any other value, null
                // included, give NewsNormalGeneral.
                News news = newsType == News.NewsType.SEARCH ? new NewsSearch() : newsType == News.NewsType.NORMAL ? new NewsNormal()
                    : newsType == News.NewsType.MOST_VIEWED ? new NewsMostSeen() : newsType == News.NewsType.ARCHIVE ? new NewsArchive() : new NewsNormalGeneral();
                news.setUrl(link);
                news.setLead(teaser);
                news.setProducerName(hostname);
                news.setProducerUrl(host);
                news.setBody(description);
                news.setRemoteId(remote_id);
                news.setTitle(title);
                // Only NewsNormalGeneral parses "ss'Z'"; the other tables read "ss.SSS'Z'".
                news.setDateTime(news instanceof NewsNormalGeneral ? pubDate : pubDate.replace("Z", ".000Z"));
                news.setCategories(strings(jTmp.getJSONArray("categories")));
                news.setRelatedArticlesIds(strings(jTmp.optJSONArray("related")));
                news.setPhotoUrl(jTmp.optString("photo", null));
                news.setIsFromHighlight(isFromHighlight);
                news.setCategoryIndex(categoryIndex);
                // archiveType must be set before fetching, whatever the type. Otherwise name()
                // throws, the fetch ends in the catch below, and it returns null.
                news.setArchiveType(archiveType.name());
                // With a map, the position comes from it, so {guid: 4} puts that item at 4.
                // Without a map, the third item gets 2.
                news.setItemPosition(itemPositionsMap != null ? itemPositionsMap.get(remote_id) : i);
                
                newsArray[i] = news;
            } 
            // The highlight flag covers one successful answer only; a later fetch stores
            // non-highlight items unless it is set again.
            isFromHighlight = false;
            
            if (mDeleteAll) {
                // Only once the answer is read: deletes this category's non-highlight rows and
                // resets the flag, so this happens once per deleteAll(true); stored download times
                // for the URL are cleared too.
                News.deleteAllFromCategory(newsType, categoryIndex);
                searchSkip = 0;
                mDeleteAll = false;
                
                deleteLastDownloadTimes(url);
            }
            
            return newsArray;
        } catch (JsonParseException e) {
            Log.i(TAG, "fetchItems() - Unreadable answer from " + url + ": " + e);
        } catch (Exception e) {
            Log.i(TAG, "fetchItems() - Request " + url + " failed: " + e);
        }
        return null;
    }

    /**
     * Copies a JSON array into a String[]. A null array, as optJSONArray gives for a missing key,
     * yields an empty array.
     */
    private static String[] strings(JSONArray jArray) throws JSONException {
        String[] result = new String[jArray == null ? 0 : jArray.length()];
        for (int j = 0; j < result.length; j++) result[j] = jArray.getString(j);
        return result;
    }
}
