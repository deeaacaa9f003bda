/*
 * Merges two adapters into one list. When the highlight adapter has items, row 0 is a highlight
 * gallery with a page indicator and each following row is a news row shifted down by one;
 * otherwise the news adapter's rows are shown as they are. The position mapping is repeated in
 * getCount, getItem, getItemId, getItemViewType and getView, so all five must agree. The gallery
 * row is built once, cached in fields and reused while the list recycles it. Tapping a highlight
 * opens NewsDetailActivity with the current set, category and type values, which callers keep
 * current through the setters.
 */
package ao.unitel.android.banca.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.activity.NewsDetailActivity;
import ao.unitel.android.banca.model.Highlight;
import ao.unitel.android.banca.model.News;
import ao.unitel.android.banca.ui.CirclePager;

import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.ui.widget.AwesomeGallery;

public class AwesomeNewsAdapter extends BaseAdapter {
    
    /** View Type for Highlights Gallery */
    private static final int HIGHLIGHT_GALLERY_VIEW_TYPE = 0;
    
    /** View Type for News List */
    private static final int NEWS_VIEW_TYPE = 1;
    
    /**
     * Used to start the detail screen; the inflater comes from its application context.
     */
    private Activity activity;
    private LayoutInflater mInflater;
    
    /**
     * Single cached gallery row; building a new one first detaches the adapter from the previous
     * gallery.
     */
    private View mHighlightGalleryRootView;
    private AwesomeGallery mHighlightGallery;
    private Adapter mHighlightAdapter;
    private Adapter mNewsListAdapter;
    
    private CirclePager mPager;
    
    /**
     * Chooses between the full and thumbnail highlight layouts when the gallery row is inflated.
     */
    private boolean isFullView;
    
    /**
     * Category keys from resources, searched to turn a category key into its position for the
     * detail screen.
     */
    private String[] mCategoryKeys;
    
    /**
     * Values read when a highlight is clicked or selected; the setters replace them without
     * rebuilding any view, so a change takes effect on the next click or analytics event.
     */
    private String currentHighlightSet;
    private String currentCategoryKey;
    private Highlight.HighlightsType mCurrentHighlightType;
    private News.NewsType mCurrentNewsType;
    private News.ArchiveType mCurrentArchiveType;
    
    private Tracker tracker;
    
    public AwesomeNewsAdapter(Activity activity, Adapter highlightAdapter, Adapter newsListAdapter, boolean isFullView, 
    		String currentHighlightSet, String currentCategoryKey, Highlight.HighlightsType mCurrentHighlightType, News.NewsType mCurrentNewsType, News.ArchiveType mCurrentArchiveType, Tracker tracker) {
        this.activity = activity;
        this.isFullView = isFullView;
        
        mHighlightAdapter = highlightAdapter;
        mNewsListAdapter = newsListAdapter;
        mInflater = LayoutInflater.from(activity.getApplicationContext());
        
        this.currentHighlightSet = currentHighlightSet;
        this.currentCategoryKey = currentCategoryKey;
        this.mCurrentNewsType = mCurrentNewsType;
        this.mCurrentHighlightType = mCurrentHighlightType;
        this.mCurrentArchiveType = mCurrentArchiveType;
        this.tracker = tracker;
        
        mCategoryKeys = activity.getApplicationContext().getResources().getStringArray(R.array.news_categories_keys);
    }
    
    public boolean isFullView() {
        return isFullView;
    }

	public void setCurrentHighlightSet(String currentHighlightSet) 
	{
		this.currentHighlightSet = currentHighlightSet;
	}
	
	public void setCurrentCategoryKey(String currentCategoryKey) 
	{
		this.currentCategoryKey = currentCategoryKey;
	}
	
	public void setCurrentNewsType(News.NewsType mCurrentNewsType) {
		this.mCurrentNewsType = mCurrentNewsType;
	}
	
	public void setCurrentHighlightType(Highlight.HighlightsType mCurrentHighlightType) {
		this.mCurrentHighlightType = mCurrentHighlightType;
	}
	
	public void setCurrentArchiveType(News.ArchiveType mCurrentArchiveType) {
		this.mCurrentArchiveType = mCurrentArchiveType;
	}
	
    /**
     * A missing highlight adapter counts as no highlights, so the list then shows only news rows.
     */
    private int getHighlightsCount() {
        return mHighlightAdapter == null ? 0 : mHighlightAdapter.getCount();
    }
    
    @Override
    public int getCount() {
        // Example: 5 highlights and 10 news give 11 rows; with no highlights the count is just 10.
        return getHighlightsCount() > 0 ? mNewsListAdapter.getCount() + 1 : mNewsListAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Row 0 with highlights yields the gallery's selected item, or null before the gallery row
        // is built; other rows map to the news adapter, shifted by one when highlights exist, so
        // row 3 gives news item 2.
        return position == 0 && getHighlightsCount() > 0 ? 
                (mHighlightGallery != null) ? mHighlightGallery.getSelectedItem() : null : (getHighlightsCount() > 0) ? 
                mNewsListAdapter.getItem(position - 1) : mNewsListAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Same mapping as getItem, with -1 as the id while the gallery row is not built yet.
        return position == 0 && getHighlightsCount() > 0 ? 
                (mHighlightGallery != null) ? mHighlightGallery.getSelectedItemId() : -1 : (getHighlightsCount() > 0) ? 
                mNewsListAdapter.getItemId(position - 1) : mNewsListAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 && getHighlightsCount() > 0) ? HIGHLIGHT_GALLERY_VIEW_TYPE : NEWS_VIEW_TYPE;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = null;
        
        if (position == 0 && getHighlightsCount() > 0) {
            View currentConvertView = null;
            // A recycled view is reused only if its root id matches the expected layout; otherwise
            // null is passed so the gallery row is rebuilt or the news adapter inflates a fresh
            // row.
            if (convertView != null && convertView.getId() == R.id.news_list_highlight_item) {
                currentConvertView = convertView;
            }
            rootView = getGalleryView(currentConvertView, parent);
        } else {
            View currentConvertView = null;
            if (convertView != null && convertView.getId() == R.id.news_list_text_item) {
                currentConvertView = convertView;
            }
            if (getHighlightsCount() > 0) {
                rootView = mNewsListAdapter.getView(position - 1, currentConvertView, parent);
            } else {
                rootView = mNewsListAdapter.getView(position, currentConvertView, parent);
            }
        }
        return rootView;
    }

    /**
     * With no recycled view, a new gallery row is inflated, its listeners wired and a
     * highlight-view event sent. The returned view is always the cached field, whether new or
     * reused.
     */
    private View getGalleryView(View rootView, ViewGroup parent) {
        if (rootView == null) {
            if (mHighlightGallery != null) {
                mHighlightGallery.setAdapter(null);
            } 
            
            if (isFullView) {
                mHighlightGalleryRootView = mInflater.inflate(R.layout.news_list_highlight_item, null);
            } else {
                mHighlightGalleryRootView = mInflater.inflate(R.layout.news_list_highlight_item_thumbnail, null);
            }
            
            mPager = (CirclePager) mHighlightGalleryRootView.findViewById(R.id.pager);
            mHighlightGallery = (AwesomeGallery) mHighlightGalleryRootView.findViewById(R.id.highlight_gallery);
            
            // Manual Tracking for Analytics
            BancaAnalyticsFacade.sendHighlightViews(tracker, BancaAnalyticsFacade.Section.News, currentCategoryKey);
            mHighlightGallery.setOnItemSelectedListener(new AwesomeGallery.OnItemSelectedListener() {
                @Override
                public void onItemSelected(ViewGroup parent, View view,
                                           int position, long id) {
                	// Keeps the page indicator in step with the gallery and records one highlight
                	// view per selection.
                	mPager.setCurrentPage(position, mHighlightGallery.getCount());
                	// Manual Tracking for Analytics
                    BancaAnalyticsFacade.sendHighlightViews(tracker, BancaAnalyticsFacade.Section.News, currentCategoryKey);
                }

                @Override
                public void onNothingSelected(ViewGroup parent) {
                }
            });
            mHighlightGallery.setOnItemClickListener(new AwesomeGallery.OnItemClickListener() {

                @Override
                public void onItemClick(ViewGroup parent, View view, int position, long id) {
                    onHighlightGalleryItemClick(id);
                }
            });
            mPager.setCurrentPage(0, mHighlightGallery.getCount());
        }
        
        // The adapter is attached only when the gallery has none, so a reused gallery stays on its
        // current item; the pager is reset to page 0 using the count after the adapter is set.
        if (mHighlightGallery.getAdapter() == null) {
            mHighlightGallery.setAdapter(mHighlightAdapter);
            mPager.setCurrentPage(0, mHighlightGallery.getCount());
        }
        
        return mHighlightGalleryRootView;
    }

    /**
     * The limits sent are the current row counts of both adapters, and the three enum values are
     * sent by name.
     */
    protected void onHighlightGalleryItemClick(long id) {
        Intent highlightDetail = new Intent(activity, NewsDetailActivity.class);
        highlightDetail.putExtra("highlightId", id);
        highlightDetail.putExtra("highlightSetName", currentHighlightSet);
        highlightDetail.putExtra("categoryKey", currentCategoryKey);
        highlightDetail.putExtra("highlightsLimit", mHighlightAdapter.getCount());
        highlightDetail.putExtra("newsLimit", mNewsListAdapter.getCount());
        highlightDetail.putExtra("categoryIndex", newsCategory2CategoryIndex(currentCategoryKey));
        highlightDetail.putExtra("highlightType", mCurrentHighlightType.name());
        highlightDetail.putExtra("newsType", mCurrentNewsType.name());
        highlightDetail.putExtra("archiveType", mCurrentArchiveType.name());
        
        activity.startActivity(highlightDetail);
    }
    
    /**
     * Returns the index of the first key equal to newsCategory, or 1 if none matches; with keys
     * [a, b, c], c gives 2 and z gives 1. newsCategory must not be null, since equals is called on
     * it.
     */
    private int newsCategory2CategoryIndex(String newsCategory) {
        int pos = 1;
        for (int i = 0; i < mCategoryKeys.length; i++) {
            if (newsCategory.equals(mCategoryKeys[i])) {
                pos = i;
                break;
            }
        }

        return pos;
    }
}
