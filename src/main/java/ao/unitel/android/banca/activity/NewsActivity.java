/*
 * Shows a news list for a row of categories picked in a horizontal gallery: a search tab, a
 * general tab, plain categories, a most-viewed tab and four archive tabs. Selecting a tab runs
 * onCategoryChanged, which derives the highlight set, named request, news and highlight types and
 * limits from the tab index. It swaps local cursors into the adapters through changeCursors, then
 * starts a remote download whose callbacks requery those cursors if the same tab is still shown.
 * The list adapter is wrapped by EndlessNewsAdapter, which loads further pages in the background
 * and swaps in a larger cursor. Orientation, read once in onCreate, decides whether highlights are
 * merged into the list or shown in a side gallery.
 */
package ao.unitel.android.banca.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.adapters.AwesomeNewsAdapter;
import ao.unitel.android.banca.adapters.HighlightFullviewGalleryAdapter;
import ao.unitel.android.banca.adapters.HighlightGalleryAdapter;
import ao.unitel.android.banca.adapters.HighlightThumbnailGalleryAdapter;
import ao.unitel.android.banca.adapters.NewsListAdapter;
import ao.unitel.android.banca.model.ApiProxy;
import ao.unitel.android.banca.model.Highlight;
import ao.unitel.android.banca.model.HighlightsApiProxy;
import ao.unitel.android.banca.model.News;
import ao.unitel.android.banca.model.NewsApiProxy;
import ao.unitel.android.banca.model.NewsSearch;
import ao.unitel.android.banca.ui.CirclePager;
import ao.unitel.android.banca.ui.HorizontalGallery;
import ao.unitel.android.banca.utils.ActivityUtils;
import ao.unitel.android.banca.utils.MenuUtil;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.markupartist.android.widget.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.ads.IAdBanner;
import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;
import pt.sapo.mobile.android.sapokit.annotation.AdBanner;
import pt.sapo.mobile.android.sapokit.annotation.SapoListActivity;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.ArrayUtils;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.AwesomeGallery;

/**
 * Implements the data-loading listener so ActivityUtils can switch the loading and no-results
 * views, and the pull-to-refresh listener so pulling the list re-downloads the current tab.
 */
@SapoListActivity
@AdBanner
public class NewsActivity extends pt.sapo.mobile.android.sapokit.activity.SapoListActivity implements ActivityUtils.DataLoadingActivityListener,
        PullToRefreshListView.OnRefreshListener, IAdBanner {

    /**
     * Positions in the category gallery, which are also indices into mCategoriesKeys and
     * mCategoriesNames; DEFAULT and GENERAL are both 1, so a fresh start opens the general tab.
     */
    private static final int SEARCH_CATEGORY_INDEX = 0;
    private static final int DEFAULT_CATEGORY_INDEX = 1;
    private static final int GENERAL_CATEGORY_INDEX = 1;
    private static final int SPORTS_CATEGORY_INDEX = 6;
    /**
     * Most viewed is 8; archive days occupy 9 to 12, referenced as CATEGORY_INDEX_ARCHIVE + 1 to +
     * 3.
     */
    private static final int CATEGORY_INDEX_MOST_VIEWED = 8;
    /**
     * Archive tabs are the only ones at or above this index, which the paging code relies on when
     * it tests for positions of 9 and up.
     */
    private static final int CATEGORY_INDEX_ARCHIVE = 9;

    private static final String TAG = "NewsActivity";
    private static final String ANALYTICS_VIEW_NAME = "News";

    /**
     * HIGHLIGHTS_LIMIT caps highlights on search, general and plain tabs; NEWS_LIMIT is the page
     * size for every news query, the highlight cap on most-viewed and archive tabs, and the
     * divisor for page numbers sent to analytics.
     */
    private static final int HIGHLIGHTS_LIMIT = 5;
    private static final int NEWS_LIMIT = 10;

    /**
     * Single _id column for empty MatrixCursors used when there is nothing to show, such as the
     * search tab before a query; cursor adapters need an _id column.
     */
    private final static String[] BOGUS_CURSOR_COLUMNS = { "_id" };

    private HorizontalGallery horizontalGallery;
    /**
     * Side highlight gallery, its page dots and its container exist only in landscape; every
     * method that touches them checks mLateralView first.
     */
    private CirclePager mLateralPager;
    private View mLateralView;
    private AwesomeGallery mLateralGallery;
    /**
     * Taken from getListView and cast to the pull-to-refresh subclass, so the news_list layout
     * must supply that list class.
     */
    private PullToRefreshListView mListView;

    /**
     * Empty-state views switched by onLoadingStarted, onLoadingStopped and the search tab.
     */
    private FrameLayout mEmptyListLoadingView;
    private LinearLayout mEmptyListNoResultsView;
    private LinearLayout mSearchBox;
    private ImageButton mSearchButton;
    private EditText mSearchText;

    private Tracker tracker;
    private SapoAnalytics sapoAnalytics;

    /**
     * Adapter chain: the news and highlight adapters hold the cursors, mAwesomeAdapter merges them
     * in portrait, and mEndlessNewsAdapter wraps whichever is shown and is the list's adapter.
     */
    private NewsListAdapter mNewsListAdapter;
    private EndlessNewsAdapter mEndlessNewsAdapter;
    private HighlightGalleryAdapter mHighlightAdapter;
    private AwesomeNewsAdapter mAwesomeAdapter;

    private ActivityUtils mActivityUtils;

    /**
     * Resource arrays read in parallel: names and keys include the search entry at 0, while
     * highlight sets and named requests do not, so those two are read at categoryIndex - 1.
     */
    private String[] mCategoriesNames;
    private String[] mCategoriesKeys;
    private String[] mHighlightSets;
    private String[] mNamedRequests;

    /**
     * Ids of news linked to the current highlights, passed to every News.getCursorForCategory call
     * for plain tabs, paging included; null on the search tab.
     */
    private String[] mCurrentHighlightsIds;

    /**
     * Key shown before the most recent tab change; it is rewritten on every change, so
     * onSearchRequested can return from search to the previous tab.
     */
    private String mCategoryKeyBeforeSearch;
    private String mCurrentCategoryKey;
    private String mCurrentHighlightSet;
    private String mCurrentNamedRequest;
    /**
     * Last accepted search; doSearch sets it only after its checks pass, it is restored from saved
     * state, and it is cleared when leaving the search tab.
     */
    private String mCurrentSearchQuery;

    /**
     * Highlight count for the current tab: 5 on search, general and plain tabs, 10 on most-viewed
     * and archive tabs.
     */
    private int mCurrentHighlightsLimit;
    /**
     * Starts at 2 rather than 0, so the very first category change can never look like
     * re-entering search.
     */
    private int mCurrentCategoryIndex = GENERAL_CATEGORY_INDEX + 1;
    /**
     * Read once in onCreate; chooses the portrait or landscape adapter layout for the whole life
     * of this activity.
     */
    private boolean mIsVertical;

    /**
     * Time of the last download that returned rows for the tab still shown; null after a tab
     * change, which clears the last-updated label.
     */
    private Date mLastUpdatedAt;

    /**
     * Types passed to every query and request; saved by enum name and restored with valueOf, so
     * the saved names must remain valid constants.
     */
    private Highlight.HighlightsType mCurrentHighlightType;
    private News.NewsType mCurrentNewsType;
    private News.ArchiveType mCurrentNewsTypeArchiveType;

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker is bound to the analytics domain string and is hooked in onStart and onStop
        // to time this screen.
        this.sapoAnalytics = SapoAnalytics.getInstance(this);
        this.tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        setContentView(R.layout.news_list);

        // ActivityUtils owns the loading dialog and calls back onLoadingStarted and
        // onLoadingStopped, so the listener is set before any download can start.
        mActivityUtils = new ActivityUtils(this);
        mActivityUtils.setDataLoadingActivityListener(this);
        mIsVertical = mActivityUtils.isOrientationVertical();

        // All four arrays must keep the order assumed by the index constants above, or tabs map to
        // the wrong sets and requests.
        mCategoriesNames = getResources().getStringArray(R.array.news_categories_names_with_search);
        mCategoriesKeys = getResources().getStringArray(R.array.news_categories_keys_with_search);
        mHighlightSets = getResources().getStringArray(R.array.news_categories_highlights_sets);
        mNamedRequests = getResources().getStringArray(R.array.news_named_requests);

        mEmptyListLoadingView = (FrameLayout) findViewById(R.id.empty_loading);
        mEmptyListNoResultsView = (LinearLayout) findViewById(R.id.empty_no_results);

        mSearchBox = (LinearLayout) findViewById(R.id.search_box);
        mSearchText = (EditText) findViewById(R.id.search_text_box);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a real Enter key event searches, once, on its key down (its key up is
                // consumed too). IME actions arrive with a null event and are left to the default
                // handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) doSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        mSearchButton = (ImageButton) findViewById(R.id.search_submit);
        mSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSearch(mSearchText.getText().toString());
            }
        });

        horizontalGallery = (HorizontalGallery) findViewById(R.id.horizontal_gallery);
        horizontalGallery.setMarkerCurrentIndex(false);
        horizontalGallery.setData(mCategoriesNames, getString(R.string.news_arquivo), HorizontalGallery.IDX_NO_SEPARATOR);

        // onPreClickActions opens a loading dialog titled with the tapped item before onItemClick
        // switches tab; it is closed by the same-key return in onCategoryChanged, by the search
        // branch, or when the download finishes or is not started.
        horizontalGallery.setOnGalleryItemClickListener(new HorizontalGallery.OnGalleryItemClickListener() {

            @Override
            public void onPreClickActions(int index) {
                mActivityUtils.showDialogUnconditionaly(getString(R.string.news_loading_title, horizontalGallery.getSpecificItem(index)));
            }

            @Override
            public void onItemClick(int index) {
                onCategoryChanged(mCategoriesKeys[index]);
            }

        });

        // Views are set up before the first onCategoryChanged, because changeCursors reads
        // mLateralView to decide whether the side gallery receives the highlight adapter.
        setupContentViews();

        int selectionIndex;

        // A fresh start opens the general tab; a restore reuses the saved tab, query and types,
        // although onCategoryChanged then recomputes the types from the index.
        if (savedInstanceState == null) {
            selectionIndex = DEFAULT_CATEGORY_INDEX;
            mCurrentHighlightType = Highlight.HighlightsType.NORMAL_GENERAL;
            mCurrentNewsType = News.NewsType.NORMAL_GENERAL;
            mCurrentNewsTypeArchiveType = News.ArchiveType.NON_ARCHIVE;
        } else {
            selectionIndex = savedInstanceState.getInt("mCurrentCategoryIndex");
            mCurrentSearchQuery = savedInstanceState.getString("mCurrentSearchQuery");
            mCurrentHighlightType = Highlight.HighlightsType.valueOf(savedInstanceState.getString("mCurrentHighlightType"));
            mCurrentNewsType = News.NewsType.valueOf(savedInstanceState.getString("mCurrentNewsType"));
            mCurrentNewsTypeArchiveType = News.ArchiveType.valueOf(savedInstanceState.getString("mCurrentArchiveType"));
        }

        // mCurrentCategoryKey is still null here, so onCategoryChanged never takes its same-key
        // early return, and it creates all the adapters.
        horizontalGallery.setSelection(selectionIndex, false, true);
        onCategoryChanged(mCategoriesKeys[selectionIndex]);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate needs to reopen the same tab; the keys must match those read there,
        // and the archive type is stored as mCurrentArchiveType rather than under its field name.
        super.onSaveInstanceState(outState);

        /* instance state */
        outState.putInt("mCurrentCategoryIndex", mCurrentCategoryIndex);
        outState.putString("mCurrentSearchQuery", mCurrentSearchQuery);
        outState.putString("mCurrentHighlightType", mCurrentHighlightType.name());
        outState.putString("mCurrentNewsType", mCurrentNewsType.name());
        outState.putString("mCurrentArchiveType", mCurrentNewsTypeArchiveType.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapters already exist by now, since onCreate built them through onCategoryChanged,
        // so refreshAdapters can requery without null checks.
        mActivityUtils.onResume();

        /*
         * Requery the datasets
         */
        refreshAdapters();

        /*
         * This forces a fetching of fresh data if the database is empty.
         */
        if (mNewsListAdapter.getCount() <= 0) {
            // On the search tab this re-runs the saved query; with none saved, doSearch receives
            // null and shows the invalid-search toast.
            onRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mActivityUtils.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        /* TRACKER-ANALYTICS */
        this.tracker.hookOnStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        mActivityUtils.onStop();

        /* TRACKER-ANALYTICS */
        final long duration = this.tracker.hookOnStop();
        // hookOnStop returns the time since hookOnStart, which is sent as the view duration before
        // the queued analytics are dispatched.
        BancaAnalyticsFacade.sendViewDuration(/* Tracker */this.tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Title */ANALYTICS_VIEW_NAME,
                /* Duration */duration);

        sapoAnalytics.dispatch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mActivityUtils.onDestroy();
    }

    private void onCategoryChanged(String categoryKey) {
        // Choosing the tab already shown only closes the dialog that onPreClickActions opened,
        // leaving lists and downloads as they are.
        if (mCurrentCategoryKey != null && mCurrentCategoryKey.equals(categoryKey)) {
            mActivityUtils.dismissDialogUnconditionaly();
            return;
        }

        /*
         * Eliminar as notícias da pesquisa anterior.
         */
        int categoryIndex = ArrayUtils.indexOf(mCategoriesKeys, categoryKey);
        // Search results are wiped only when entering search from another tab; because
        // mCurrentCategoryIndex starts at 2, a restore straight into search also wipes them.
        if (categoryIndex == SEARCH_CATEGORY_INDEX && mCurrentCategoryIndex != SEARCH_CATEGORY_INDEX)
            NewsSearch.deleteAll();

        mCurrentCategoryIndex = categoryIndex;
        mLastUpdatedAt = null;

        // On the first call there is no previous key, so the default tab's key is recorded.
        mCategoryKeyBeforeSearch = (mCurrentCategoryKey == null) ? mCategoriesKeys[DEFAULT_CATEGORY_INDEX] : mCurrentCategoryKey;

        // Example: most viewed, index 8, reads mHighlightSets[7] and mNamedRequests[7]; search,
        // index 0, is clamped to entry 0, the general one.
        mCurrentCategoryKey = categoryKey;
        // These two arrays have no search entry; search takes the general ones.
        mCurrentHighlightSet = mHighlightSets[Math.max(categoryIndex - 1, 0)];
        mCurrentNamedRequest = mNamedRequests[Math.max(categoryIndex - 1, 0)];
        // Leaving search drops the query and empties the search box; staying on search keeps both.
        if (categoryIndex != SEARCH_CATEGORY_INDEX) {
            mCurrentSearchQuery = null;
            mSearchText.setText(null);
        }

        // Index mapping: 0 is search, 1 is general with full-view highlights, 2 to 7 are plain
        // categories, 8 is most viewed, and 9 to 12 are the archive days. Most viewed and archive
        // allow NEWS_LIMIT highlights instead of HIGHLIGHTS_LIMIT.
        if (categoryIndex == SEARCH_CATEGORY_INDEX) {
            mCurrentHighlightType = Highlight.HighlightsType.NORMAL;
            mCurrentNewsType = News.NewsType.SEARCH;
            mCurrentNewsTypeArchiveType = News.ArchiveType.NON_ARCHIVE;
            mCurrentHighlightsLimit = HIGHLIGHTS_LIMIT;
        } else if (categoryIndex == GENERAL_CATEGORY_INDEX) {
            mCurrentHighlightType = Highlight.HighlightsType.NORMAL_GENERAL;
            mCurrentNewsType = News.NewsType.NORMAL_GENERAL;
            mCurrentNewsTypeArchiveType = News.ArchiveType.NON_ARCHIVE;
            mCurrentHighlightsLimit = HIGHLIGHTS_LIMIT;
        } else if (categoryIndex < CATEGORY_INDEX_MOST_VIEWED) {
            mCurrentHighlightType = Highlight.HighlightsType.NORMAL;
            mCurrentNewsType = News.NewsType.NORMAL;
            mCurrentNewsTypeArchiveType = News.ArchiveType.NON_ARCHIVE;
            mCurrentHighlightsLimit = HIGHLIGHTS_LIMIT;
        } else if (categoryIndex == CATEGORY_INDEX_MOST_VIEWED) {
            mCurrentHighlightType = Highlight.HighlightsType.MOST_VIEWED;
            mCurrentNewsType = News.NewsType.MOST_VIEWED;
            mCurrentNewsTypeArchiveType = News.ArchiveType.NON_ARCHIVE;
            mCurrentHighlightsLimit = NEWS_LIMIT;
        } else if (categoryIndex == CATEGORY_INDEX_ARCHIVE) {
            mCurrentHighlightType = Highlight.HighlightsType.ARCHIVE;
            mCurrentNewsType = News.NewsType.ARCHIVE;
            // The four archive tabs differ only by archive type: today, yesterday, two days ago,
            // and earlier.
            mCurrentNewsTypeArchiveType = News.ArchiveType.ARCHIVE_TODAY;
            mCurrentHighlightsLimit = NEWS_LIMIT;
        } else if (categoryIndex == CATEGORY_INDEX_ARCHIVE + 1) {
            mCurrentHighlightType = Highlight.HighlightsType.ARCHIVE;
            mCurrentNewsType = News.NewsType.ARCHIVE;
            mCurrentNewsTypeArchiveType = News.ArchiveType.ARCHIVE_YESTERDAY;
            mCurrentHighlightsLimit = NEWS_LIMIT;
        } else if (categoryIndex == CATEGORY_INDEX_ARCHIVE + 2) {
            mCurrentHighlightType = Highlight.HighlightsType.ARCHIVE;
            mCurrentNewsType = News.NewsType.ARCHIVE;
            mCurrentNewsTypeArchiveType = News.ArchiveType.ARCHIVE_TWO_DAYS_AGO;
            mCurrentHighlightsLimit = NEWS_LIMIT;
        } else if (categoryIndex == CATEGORY_INDEX_ARCHIVE + 3) {
            mCurrentHighlightType = Highlight.HighlightsType.ARCHIVE;
            mCurrentNewsType = News.NewsType.ARCHIVE;
            mCurrentNewsTypeArchiveType = News.ArchiveType.ARCHIVE_PREVIOUS;
            mCurrentHighlightsLimit = NEWS_LIMIT;
        }

        // Paging counters restart at zero so the new tab's first load-more request starts from
        // skip 0.
        if (mEndlessNewsAdapter != null) {
            mEndlessNewsAdapter.reset();
        }

        Cursor newsCursor;
        Cursor highlightCursor;

        // Search shows no highlights; its list reads locally stored results only once a query
        // exists, otherwise an empty cursor.
        if (categoryIndex == SEARCH_CATEGORY_INDEX) {
            highlightCursor = new MatrixCursor(BOGUS_CURSOR_COLUMNS);
            if (mCurrentSearchQuery != null) {
                newsCursor = News.getCursorFromSearch(NEWS_LIMIT);
            } else {
                newsCursor = new MatrixCursor(BOGUS_CURSOR_COLUMNS);
            }
            mCurrentHighlightsIds = null;
        } else {
            String getNewsCategoryParameter = mCurrentCategoryKey;
            // Indices 9 and above (archive) query news from every category with "*".
            if (categoryIndex >= CATEGORY_INDEX_MOST_VIEWED + 1) {
                getNewsCategoryParameter = "*";
            }

            // Highlights and their linked news ids come from local storage first, and the ids are
            // then handed to the news query for the same tab.
            highlightCursor = Highlight.getCursorForSet(mCurrentHighlightSet, mCurrentHighlightsLimit, mCurrentHighlightType, true);
            mCurrentHighlightsIds = Highlight.getLinkedNewsIdsForSet(mCurrentHighlightSet, mCurrentHighlightsLimit, mCurrentHighlightType);

            newsCursor = News.getCursorForCategory(getNewsCategoryParameter, NEWS_LIMIT, mCurrentNewsType, mCurrentNewsTypeArchiveType, mCurrentHighlightsIds);
        }

        // The merged adapter keeps its own copy of the tab settings, so it is updated before
        // changeCursors decides whether to rebuild it; in landscape it is null.
        if (mAwesomeAdapter != null) {
            mAwesomeAdapter.setCurrentCategoryKey(mCurrentCategoryKey);
            mAwesomeAdapter.setCurrentHighlightSet(mCurrentHighlightSet);
            mAwesomeAdapter.setCurrentHighlightType(mCurrentHighlightType);
            mAwesomeAdapter.setCurrentNewsType(mCurrentNewsType);
            mAwesomeAdapter.setCurrentArchiveType(mCurrentNewsTypeArchiveType);
        }
        changeCursors(highlightCursor, newsCursor, categoryIndex);

        // Search downloads nothing until a query is entered, so the dialog closes at once; other
        // tabs start a download without forcing it and with deleteAll true.
        if (categoryIndex == SEARCH_CATEGORY_INDEX) {
            /*
             * Mostrar teclado caso queira fazer pesquisa
             */
            mSearchBox.setVisibility(View.VISIBLE);
            mActivityUtils.showKeyboard(mSearchText);

            /*
             * Ao começenta a pesquisa não há nada que mostrar logo a vista deve ser removida do ecra
             */
            mEmptyListNoResultsView.setVisibility(View.GONE);
            mActivityUtils.dismissDialogUnconditionaly();

        } else {

            mSearchBox.setVisibility(View.GONE);
            mActivityUtils.hideKeyboard(mSearchText);
            refreshRemoteData(false, true);

        }

        /**
         * TRACKER-ANALYTICS
         */
        BancaAnalyticsFacade.sendView(/* Tracker */this.tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Caregory */mCurrentCategoryKey, /* Title */ANALYTICS_VIEW_NAME);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        /**
         * TRACKER-ANALYTICS
         */
        BancaAnalyticsFacade.sendClickNews(/* Tracker */this.tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Category */mCurrentCategoryKey, /* isCarousel */false);

        // Passes the current adapter counts, which include pages added by paging, rather than the
        // limit constants.
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("newsId", id);
        intent.putExtra("categoryKey", mCurrentCategoryKey);
        intent.putExtra("highlightSetName", mCurrentHighlightSet);
        intent.putExtra("highlightsLimit", mHighlightAdapter.getCount());
        intent.putExtra("newsLimit", mNewsListAdapter.getCount());
        intent.putExtra("searchQuery", mCurrentSearchQuery);
        intent.putExtra("categoryIndex", mCurrentCategoryIndex);
        intent.putExtra("highlightType", mCurrentHighlightType.name());
        intent.putExtra("newsType", mCurrentNewsType.name());
        intent.putExtra("archiveType", mCurrentNewsTypeArchiveType.name());
        startActivity(intent);
    }

    /**
     * Opens the detail screen from the landscape side gallery; unlike a list tap it passes
     * highlightId and no search query.
     */
    protected void onHighlightGalleryItemClick(long id) {

        /**
         * TRACKER-ANALYTICS
         */
        BancaAnalyticsFacade.sendClickNews(/* Tracker */this.tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Category */mCurrentCategoryKey, /* isCarousel */true);

        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("highlightId", id);
        intent.putExtra("highlightSetName", mCurrentHighlightSet);
        intent.putExtra("categoryKey", mCurrentCategoryKey);
        intent.putExtra("highlightsLimit", mHighlightAdapter.getCount());
        intent.putExtra("newsLimit", mNewsListAdapter.getCount());
        intent.putExtra("categoryIndex", mCurrentCategoryIndex);
        intent.putExtra("highlightType", mCurrentHighlightType.name());
        intent.putExtra("newsType", mCurrentNewsType.name());
        intent.putExtra("archiveType", mCurrentNewsTypeArchiveType.name());
        startActivity(intent);

    }

    /**
     * Requests the current highlight set with the given archive type and NEWS_LIMIT items, then
     * requeries both highlights and news if the same set is still selected.
     */
    private void requestNewsArchive(News.ArchiveType todayYesterdayTwoDaysAgo, boolean forceRefresh) {
        boolean downloading = new HighlightsApiProxy(getApplicationContext(), mCurrentCategoryIndex).limit(NEWS_LIMIT).set(mCurrentHighlightSet).type(mCurrentHighlightType).newsType(
                mCurrentNewsType).archiveType(todayYesterdayTwoDaysAgo).namedRequest(mCurrentNamedRequest).asyncGet(NewsActivity.this, forceRefresh, true, new ApiProxy.AsyncGetListener<Highlight>() {

            // Initialised when the listener is built, at request time, so onResult can tell
            // whether the user switched tabs during the download.
            private final String mSet = mCurrentHighlightSet;

            @Override
            public void onPreExecute() {
                String title = getString(R.string.news_loading_title, horizontalGallery.getSelectedItem());
                mActivityUtils.onDownloadStarted(title);
            }

            @Override
            public void onResult(Highlight[] result) {
                // -1 marks a null result. Example: null for the same set gives success false; an
                // empty array gives 0 and success true; any result after a tab switch counts as
                // success, so no error is shown for a tab no longer on screen.
                int resultCount = (result != null) ? result.length : -1;

                boolean isSameCat = mCurrentHighlightSet.equals(mSet);
                if (resultCount > 0 && isSameCat) {
                    refreshAdapters();
                    mLastUpdatedAt = new Date();
                }
                boolean success = (resultCount >= 0 || !isSameCat);
                mActivityUtils.onDownloadFinished(success);
            }

        });

        // asyncGet returns false when it starts no download, and the dialog is then closed here.
        if (!downloading) {
            mActivityUtils.dismissDialogUnconditionaly();
        }

    }

    /**
     * Chooses the request by the current highlight set name, compared against string resources.
     * Most viewed and the four archive sets go through HighlightsApiProxy; everything else goes
     * through NewsApiProxy, with its highlights through requestNewsArchive. deleteAll only reaches
     * the NewsApiProxy request. Without a network it toasts and closes the dialog.
     */
    private void refreshRemoteData(boolean forceRefresh, boolean deleteAll) {

        if (!NetworkUtilities.checkNetworkConnection(this)) {
            Toast.makeText(NewsActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            mActivityUtils.dismissDialogUnconditionaly();
            return;
        }

        // Sets are matched by their display strings, so these string resources and the highlight
        // set array must hold the same values.
        if (mCurrentHighlightSet.equals(getString(R.string.news_mais_vistas))) {
            HighlightsApiProxy highlightsProxy = new HighlightsApiProxy(getApplicationContext(), mCurrentCategoryIndex);
            // The most-viewed list comes from the highlights request; on success only the news
            // cursor is requeried, since this tab shows the items as news rows.
            boolean downloading = highlightsProxy.limit(NEWS_LIMIT).set(mCurrentHighlightSet).type(mCurrentHighlightType).newsType(mCurrentNewsType).archiveType(
                    News.ArchiveType.NON_ARCHIVE).namedRequest(mCurrentNamedRequest).asyncGet(NewsActivity.this, forceRefresh, true, new ApiProxy.AsyncGetListener<Highlight>() {
                private final String mSet = mCurrentHighlightSet;

                @Override
                public void onPreExecute() {
                    String title = getString(R.string.news_loading_title, horizontalGallery.getSelectedItem());
                    mActivityUtils.onDownloadStarted(title);
                }

                @Override
                public void onResult(Highlight[] result) {
                    int resultCount = (result != null) ? result.length : -1;

                    boolean isSameCat = mCurrentHighlightSet.equals(mSet);
                    if (resultCount > 0 && isSameCat) {
                        refreshNewsAdapter();
                        mLastUpdatedAt = new Date();
                    }
                    boolean success = (resultCount >= 0 || !isSameCat);
                    mActivityUtils.onDownloadFinished(success);
                }

            });

            if (!downloading) {
                mActivityUtils.dismissDialogUnconditionaly();
            }
        } else if (mCurrentHighlightSet.equals(getString(R.string.news_arquivo_hoje))) {
            requestNewsArchive(News.ArchiveType.ARCHIVE_TODAY, forceRefresh);
        } else if (mCurrentHighlightSet.equals(getString(R.string.news_arquivo_ontem))) {
            requestNewsArchive(News.ArchiveType.ARCHIVE_YESTERDAY, forceRefresh);
        } else if (mCurrentHighlightSet.equals(getString(R.string.news_arquivo_ha2dias))) {
            requestNewsArchive(News.ArchiveType.ARCHIVE_TWO_DAYS_AGO, forceRefresh);
        } else if (mCurrentHighlightSet.equals(getString(R.string.news_arquivo_anteriores))) {
            requestNewsArchive(News.ArchiveType.ARCHIVE_PREVIOUS, forceRefresh);
        } else {
            // General and plain tabs start two downloads: highlights through requestNewsArchive
            // with their NON_ARCHIVE type, and the news list below.
            requestNewsArchive(mCurrentNewsTypeArchiveType, forceRefresh);
            // Every tab asks for the same list, so an empty tab downloads within the re-download period too.
            NewsApiProxy newsProxy = new NewsApiProxy(getApplicationContext(), mCurrentCategoryIndex);
            newsProxy.limit(NEWS_LIMIT).deleteAll(deleteAll).type(mCurrentNewsType).archiveType(mCurrentNewsTypeArchiveType).asyncGet(NewsActivity.this,
                    forceRefresh || mNewsListAdapter.getCount() == 0, true, new ApiProxy.AsyncGetListener<News>() {

                        // Keyed on the category rather than the highlight set, unlike the
                        // highlight listeners.
                        private final String mCategoryKey = mCurrentCategoryKey;

                        @Override
                        public void onPreExecute() {
                            String title = getString(R.string.news_loading_title, horizontalGallery.getSelectedItem());
                            mActivityUtils.onDownloadStarted(title);
                        }

                        @Override
                        public void onResult(News[] result) {
                            // A null result becomes 0 here, and 0 rows for the same tab counts as
                            // failure; in the highlight listeners an empty array counts as
                            // success.
                            int resultCount = (result != null) ? result.length : 0;

                            boolean isSameCat = mCurrentCategoryKey.equals(mCategoryKey);
                            if (resultCount > 0 && isSameCat) {
                                refreshNewsAdapter();
                                mLastUpdatedAt = new Date();
                            }
                            boolean success = (resultCount > 0 || !isSameCat);
                            mActivityUtils.onDownloadFinished(success);
                        }

                    });
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Toggles: from search it returns to mCategoryKeyBeforeSearch, otherwise it jumps to
        // search. super is not called, so the system search UI is not started.
        if (horizontalGallery.getSelectedItemPosition() == SEARCH_CATEGORY_INDEX) {

            int pos = ArrayUtils.indexOf(mCategoriesKeys, mCategoryKeyBeforeSearch);
            horizontalGallery.setSelection(pos);

        } else {
            horizontalGallery.setSelection(SEARCH_CATEGORY_INDEX);
        }

        return true;
    }

    private void doSearch(String query) {

        // Both checks run before anything changes, so a rejected search keeps the old results and
        // the old mCurrentSearchQuery.
        if (!NetworkUtilities.checkNetworkConnection(NewsActivity.this)) {
            Toast.makeText(NewsActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Queries of one character or fewer are rejected: "a" fails, "ab" proceeds.
        if (query == null || query.length() <= 1) {
            Toast.makeText(getApplicationContext(), R.string.message_invalid_search, Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * TRACKER-ANALYTICS
         */
        BancaAnalyticsFacade.sendSearch(/* Tracker */this.tracker, /* Section */BancaAnalyticsFacade.Section.News, query);

        if (mEndlessNewsAdapter != null) {
            mEndlessNewsAdapter.reset();
        }

        mActivityUtils.hideKeyboard(mSearchText);

        // The list is emptied before the download, so earlier results do not stay on screen while
        // the new query runs.
        changeNewsAdapterCursor(new MatrixCursor(BOGUS_CURSOR_COLUMNS));

        // forceRefresh is true, so each search downloads; results are sorted by DateTime and read
        // back from the local search store.
        new NewsApiProxy(getApplicationContext(), mCurrentCategoryIndex).limit(NEWS_LIMIT).type(mCurrentNewsType).archiveType(mCurrentNewsTypeArchiveType).sort(
                "DateTime").search(query).asyncGet(NewsActivity.this, true, true, new ApiProxy.AsyncGetListener<News>() {

            @Override
            public void onPreExecute() {
                String title = getString(R.string.news_loading_title, horizontalGallery.getSelectedItem());
                mActivityUtils.onDownloadStarted(title);
            }

            @Override
            public void onResult(News[] result) {

                boolean success = (result != null);
                int resultCount = (result != null) ? result.length : 0;

                // Only the gallery position is compared, so any result arriving while the search
                // tab is shown is applied.
                boolean isSameCat = horizontalGallery.getSelectedItemPosition() == SEARCH_CATEGORY_INDEX;
                if (resultCount > 0 && isSameCat) {
                    changeNewsAdapterCursor(News.getCursorFromSearch(NEWS_LIMIT));
                    mLastUpdatedAt = new Date();
                }

                success = success || !isSameCat;
                mActivityUtils.onDownloadFinished(success);

            }

        });

        // Saved once the request has started; onRefresh and the paging adapter read it to repeat
        // or extend this search.
        mCurrentSearchQuery = query;

    }

    @Override
    public void onLoadingStarted() {
        // Shown while a download runs; the no-results view is hidden so the two are never visible
        // together.
        mEmptyListLoadingView.setVisibility(View.VISIBLE);
        mEmptyListNoResultsView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingStopped() {

        // The label uses day/month/two-digit year and 24-hour time; with no successful download
        // since the last tab change the label is cleared.
        if (mLastUpdatedAt != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
            String date = sdf.format(mLastUpdatedAt);
            mListView.setLastUpdated(getString(R.string.pull_to_refresh_last_updated_label, date));
        } else {
            mListView.setLastUpdated(null);
        }
        mListView.onRefreshComplete();

        mEmptyListLoadingView.setVisibility(View.GONE);
        // The endless adapter exists from onCreate on, and setKeepOnAppending(true) lets it try
        // loading more pages again after any download ends.
        mEmptyListNoResultsView.setVisibility(View.VISIBLE);

        mEndlessNewsAdapter.setKeepOnAppending(true);

    }

    @Override
    public void retryAfterError() {
        // A retry runs the same path as a pull to refresh.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // On search the query is cleared and passed back in, and doSearch stores it again if its
        // checks pass; other tabs force a download with deleteAll true.
        if (horizontalGallery.getSelectedItemPosition() == SEARCH_CATEGORY_INDEX) {
            String query = mCurrentSearchQuery;
            mCurrentSearchQuery = null;
            doSearch(query);
        } else {
            if (mEndlessNewsAdapter != null) {
                mEndlessNewsAdapter.reset();
            }
            refreshRemoteData(true, true);
        }

    }

    private void setupContentViews() {
        if (mIsVertical) {
            setupVerticalContentViews();
        } else {
            setupHorizontalContentViews();
        }
    }

    /**
     * Portrait: only the pull-to-refresh list; clearing mLateralView makes every later
     * side-gallery check false.
     */
    private void setupVerticalContentViews() {

        if (mListView == null) {
            mListView = (PullToRefreshListView) getListView();
            mListView.setOnRefreshListener(this);
        }

        if (mLateralView != null) {
            mLateralGallery.setAdapter(null);
            mLateralGallery = null;
            mLateralPager = null;
            mLateralView = null;
        }

    }

    /**
     * Landscape: binds the list as in portrait, then the side gallery, its pager and its container
     * once, with listeners that move the page dots and open details.
     */
    private void setupHorizontalContentViews() {

        if (mListView == null) {
            mListView = (PullToRefreshListView) getListView();
            mListView.setOnRefreshListener(this);
        }

        if (mLateralView == null) {
            mLateralView = findViewById(R.id.news_list_highlight_item);

            mLateralPager = (CirclePager) findViewById(R.id.pager);
            mLateralGallery = (AwesomeGallery) findViewById(R.id.highlight_gallery);

            /**
             * TRACKER-ANALYTICS
             */
            BancaAnalyticsFacade.sendHighlightViews(/* Tracker */this.tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Category */mCurrentCategoryKey);

            mLateralGallery.setOnItemSelectedListener(new AwesomeGallery.OnItemSelectedListener() {

                @Override
                public void onItemSelected(ViewGroup parent, View view, int position, long id) {
                    // Each selection moves the dots to the new position and reports one more
                    // highlight view.
                    mLateralPager.setCurrentPage(position, mLateralGallery.getCount());

                    /**
                     * TRACKER-ANALYTICS
                     */
                    BancaAnalyticsFacade.sendHighlightViews(/* Tracker */tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Category */mCurrentCategoryKey);
                }

                @Override
                public void onNothingSelected(ViewGroup parent) {
                }
            });

            mLateralGallery.setOnItemClickListener(new AwesomeGallery.OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View view, int position, long id) {
                    onHighlightGalleryItemClick(id);
                }
            });
        }

    }

    /**
     * First call creates the adapters and starts managing their cursors; later calls swap the
     * cursors in. Only general (index 1) uses the full-view highlight adapter, and sports adds its
     * producer label. In portrait, AwesomeNewsAdapter merges highlights into the list. In
     * landscape, the endless adapter wraps the news adapter directly and highlights go to the
     * lateral gallery.
     */
    private void changeCursors(Cursor highlightCursor, Cursor newsCursor, int categoryIndex) {

        // Only the general tab uses full-view highlights; example: general to index 3 turns this
        // from true to false.
        boolean nowIsFullView = categoryIndex == GENERAL_CATEGORY_INDEX;

        if (mHighlightAdapter == null) {
            // First call: the cursors become activity-managed and the highlight adapter kind
            // follows this flag; index 6 also passes the sports producer label.
            startManagingCursor(highlightCursor);

            if (nowIsFullView) {
                mHighlightAdapter = new HighlightFullviewGalleryAdapter(getApplicationContext(), highlightCursor, null, mCurrentHighlightType);
            } else {
                mHighlightAdapter = new HighlightThumbnailGalleryAdapter(getApplicationContext(), highlightCursor,
                        (categoryIndex == SPORTS_CATEGORY_INDEX) ? getString(R.string.news_highlight_sports_producer) : null, mCurrentHighlightType);
            }

            // In landscape the side gallery is shown only when it holds highlights.
            if (mLateralView != null) {
                mLateralGallery.setAdapter(mHighlightAdapter);
                mLateralPager.setCurrentPage(0, mLateralGallery.getCount());

                mLateralView.setVisibility((mLateralGallery.getCount() > 0) ? View.VISIBLE : View.GONE);
            }
        } else {
            changeHighlightsAdapterCursor(highlightCursor, nowIsFullView, categoryIndex);
        }

        if (mNewsListAdapter == null) {
            startManagingCursor(newsCursor);
            mNewsListAdapter = new NewsListAdapter(getApplicationContext(), newsCursor, mCurrentNewsType);
        } else {
            changeNewsAdapterCursor(newsCursor);
        }

        boolean viewTypeChanged = false;
        if (mIsVertical) {
            if (mAwesomeAdapter == null) {
                mAwesomeAdapter = new AwesomeNewsAdapter(this, mHighlightAdapter, mNewsListAdapter, nowIsFullView, mCurrentHighlightSet, mCurrentCategoryKey,
                        mCurrentHighlightType, mCurrentNewsType, mCurrentNewsTypeArchiveType, tracker);
            } else {
                // XOR is true only when full view flips, such as general to a plain tab or back;
                // between two plain tabs the merged adapter is kept, its setters having run in
                // onCategoryChanged.
                viewTypeChanged = mAwesomeAdapter.isFullView() ^ nowIsFullView;
                if (viewTypeChanged) {
                    mAwesomeAdapter = new AwesomeNewsAdapter(this, mHighlightAdapter, mNewsListAdapter, nowIsFullView, mCurrentHighlightSet, mCurrentCategoryKey,
                            mCurrentHighlightType, mCurrentNewsType, mCurrentNewsTypeArchiveType, tracker);
                    mAwesomeAdapter.notifyDataSetChanged();
                }
            }
        } else {
            mAwesomeAdapter = null;
        }

        if (mEndlessNewsAdapter == null) {
            // The wrapper pages NEWS_LIMIT rows at a time over the merged adapter in portrait and
            // over the plain news adapter in landscape.
            mEndlessNewsAdapter = new EndlessNewsAdapter(this, (mIsVertical) ? mAwesomeAdapter : mNewsListAdapter, NEWS_LIMIT);
        } else if (viewTypeChanged) {

            // A new merged adapter needs a new wrapper, because the old wrapper still holds the
            // previous one.
            mEndlessNewsAdapter = new EndlessNewsAdapter(this, (mIsVertical) ? mAwesomeAdapter : mNewsListAdapter, NEWS_LIMIT);
            mEndlessNewsAdapter.notifyDataSetChanged();

        } else {
            /*
             * Force refresh adapter
             */
            mEndlessNewsAdapter.notifyDataSetChanged();
            mEndlessNewsAdapter.setKeepOnAppending(true);
        }

        // Setting the adapter on every change also covers a replaced wrapper.
        setListAdapter(mEndlessNewsAdapter);

    }

    /**
     * Requeries both local cursors after a download, then updates the side gallery in landscape or
     * notifies the wrapper in portrait.
     */
    private void refreshAdapters() {
        mHighlightAdapter.getCursor().requery();
        mNewsListAdapter.getCursor().requery();

        // Keeps the gallery's current selection, where a tab change resets it to 0.
        if (mLateralView != null) {
            mLateralPager.setCurrentPage(mLateralGallery.getSelectedItemPosition(), mLateralGallery.getCount());
            mLateralView.setVisibility((mLateralGallery.getCount() > 0) ? View.VISIBLE : View.GONE);
        }

        // In portrait the wrapper over the merged adapter is told explicitly; in landscape it is
        // not notified here.
        if (mAwesomeAdapter != null) {
            mEndlessNewsAdapter.notifyDataSetChanged();
        }
    }

    private void refreshNewsAdapter() {
        mNewsListAdapter.getCursor().requery();
        if (mAwesomeAdapter != null) {
            mEndlessNewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requeries only the highlights cursor and updates the side gallery and wrapper as
     * refreshAdapters does.
     */
    private void refreshHighlightAdapter() {
        mHighlightAdapter.getCursor().requery();
        if (mLateralView != null) {
            mLateralPager.setCurrentPage(mLateralGallery.getSelectedItemPosition(), mLateralGallery.getCount());
            mLateralView.setVisibility((mLateralGallery.getCount() > 0) ? View.VISIBLE : View.GONE);
        }

        if (mAwesomeAdapter != null) {
            mEndlessNewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The old cursor is read before the swap so it can be released from management afterwards, and
     * the new one is managed so the activity lifecycle handles it.
     */
    private void changeNewsAdapterCursor(Cursor newCursor) {
        Cursor oldCursor = mNewsListAdapter.getCursor();
        mNewsListAdapter.changeCursor(newCursor, mCurrentNewsType);
        mActivityUtils.stopManagingCursor(oldCursor);
        startManagingCursor(newCursor);

        if (mAwesomeAdapter != null) {
            mEndlessNewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Releases the old highlights cursor and manages the new one, then swaps it into the current
     * adapter, or builds the other adapter kind if full view flipped. This flip test matches the
     * one in changeCursors, so the merged adapter is rebuilt with the new highlight adapter in the
     * same tab change.
     */
    private void changeHighlightsAdapterCursor(Cursor newCursor, boolean nowIsFullView, int categoryIndex) {
        mActivityUtils.stopManagingCursor(mHighlightAdapter.getCursor());
        startManagingCursor(newCursor);

        boolean viewTypeChanged = mHighlightAdapter.isFullView() ^ nowIsFullView;

        if (viewTypeChanged) {
            if (nowIsFullView) {
                mHighlightAdapter = new HighlightFullviewGalleryAdapter(getApplicationContext(), newCursor, null, mCurrentHighlightType);
            } else {
                mHighlightAdapter = new HighlightThumbnailGalleryAdapter(getApplicationContext(), newCursor, (categoryIndex == SPORTS_CATEGORY_INDEX) ? getString(R.string.news_highlight_sports_producer) : null, mCurrentHighlightType);
            }
        } else {
            // Same kind: the cursor and the sports label are swapped in place.
            mHighlightAdapter.changeCursor(newCursor, (categoryIndex == SPORTS_CATEGORY_INDEX) ? getString(R.string.news_highlight_sports_producer) : null);
        }

        if (mLateralView != null) {
            if (viewTypeChanged) {
                mLateralGallery.setAdapter(mHighlightAdapter);
            } else {
                // With the same adapter the gallery goes back to the first highlight.
                mLateralGallery.setSelection(0);
            }

            mLateralPager.setCurrentPage(0, mLateralGallery.getCount());

            mLateralView.setVisibility((mLateralGallery.getCount() > 0) ? View.VISIBLE : View.GONE);

        }

        if (mAwesomeAdapter != null) {
            mEndlessNewsAdapter.notifyDataSetChanged();
        }
    }
    
    /* ~~ Menu ~~ */

    @AboutInjection(buildOptionsMenu = true, enableAboutMenuItem = false, includeAboutInOptionsMenu = true)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu built by MenuUtil.
        MenuUtil.buildMenu(menu, this);
        return true;
    }
    
    /* ~~ EndlessAdapter methods ~~ */

    class EndlessNewsAdapter extends EndlessAdapter {

        /**
         * Paging state: mNewCursor carries the cursor built on the background thread to
         * appendCachedData, realCount is the skip for the next request and grows by newsLimit per
         * non-empty load, and lastLimitCount remembers a count that stopped growing.
         */
        private Cursor mNewCursor;
        private int realCount;
        private int lastLimitCount;
        private int newsLimit;

        /**
         * Shows the news_list_endless_loading row while a page loads; counters start at zero
         * through reset.
         */
        public EndlessNewsAdapter(Context context, ListAdapter wrapped, int newsLimit) {
            super(context, wrapped, R.layout.news_list_endless_loading);
            this.newsLimit = newsLimit;
            reset();
        }

        /**
         * Called on every tab change, refresh and new search so the next page starts at skip 0.
         */
        public void reset() {
            realCount = 0;
            lastLimitCount = 0;
            realCount = 0;
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            boolean isMoreToCache = false;

            mNewCursor = null;
            if (getWrappedAdapter().getCount() > 0) {
                boolean withNet = NetworkUtilities.checkNetworkConnection(getContext().getApplicationContext());

                // Positions below 8 cover search (0), general (1) and the plain categories 2 to
                // 7.
                if (horizontalGallery.getSelectedItemPosition() < CATEGORY_INDEX_MOST_VIEWED) {
                    // skip equals the rows already requested; example: after two loads realCount
                    // is 20, so the request skips 20 and the cursor reads up to 30 rows.
                    int skip = realCount;
                    NewsApiProxy newsProxy = new NewsApiProxy(getContext().getApplicationContext(), mCurrentCategoryIndex);
                    newsProxy.type(mCurrentNewsType).archiveType(mCurrentNewsTypeArchiveType).skip(skip).limit(newsLimit);

                    Cursor newCursor;
                    if (horizontalGallery.getSelectedItemPosition() == SEARCH_CATEGORY_INDEX) {
                        // Search paging downloads only with a network and a stored query; the
                        // cursor is read back either way.
                        if (withNet && !TextUtils.isEmpty(mCurrentSearchQuery)) {
                            newsProxy.sort("DateTime").search(mCurrentSearchQuery).get(true);
                        }
                        newCursor = News.getCursorFromSearch(newsLimit + skip);
                    } else {
                        if (withNet) {
                            newsProxy.get(true);
                        }
                        newCursor = News.getCursorForCategory(mCurrentCategoryKey, newsLimit + skip, mCurrentNewsType, mCurrentNewsTypeArchiveType,
                                mCurrentHighlightsIds);

                        // Page numbers for analytics: skip 10 reports page 2, skip 20 page 3, and
                        // skip 0 sends nothing.
                        if (skip > 0)
                            BancaAnalyticsFacade.sendPageLoad(/* Tracker */tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Category */mCurrentCategoryKey, /* Page */skip / NEWS_LIMIT + 1);

                    }

                    mNewCursor = newCursor;
                    // Compares the new cursor's count with what the list shows now, before the
                    // swap.
                    isMoreToCache = determineCacheInBackgroundResult(newCursor.getCount(), mNewsListAdapter.getCount());

                } else if (horizontalGallery.getSelectedItemPosition() == CATEGORY_INDEX_MOST_VIEWED) {
                    int skip = realCount;
                    // Most-viewed paging requests the next slice of the highlight set and reads
                    // news from every category with null in place of the highlight ids.
                    HighlightsApiProxy highlightsProxy = new HighlightsApiProxy(getContext().getApplicationContext(), NewsApiProxy.FAKE_CATEGORY_FOR_LINKED_NEWS);
                    highlightsProxy.limit(newsLimit).skip(skip).set(mCurrentHighlightSet).type(mCurrentHighlightType).newsType(mCurrentNewsType).archiveType(
                            News.ArchiveType.NON_ARCHIVE).namedRequest(mCurrentNamedRequest);
                    if (withNet) {
                        highlightsProxy.get(true);
                    }

                    if (skip > 0)
                        BancaAnalyticsFacade.sendPageLoad(/* Tracker */tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Category */mCurrentCategoryKey, /* Page */skip / NEWS_LIMIT + 1);

                    Cursor newCursor = News.getCursorForCategory("*", newsLimit + skip, mCurrentNewsType,
                            mCurrentNewsTypeArchiveType, null);
                    mNewCursor = newCursor;
                    isMoreToCache = determineCacheInBackgroundResult(newCursor.getCount(), mNewsListAdapter.getCount());
                } else if (horizontalGallery.getSelectedItemPosition() >= CATEGORY_INDEX_ARCHIVE) {
                    // Archive paging sends the archive type of the selected position, while the
                    // local query uses mCurrentNewsTypeArchiveType; both come from the same index
                    // mapping.
                    HighlightsApiProxy highlightsProxy = new HighlightsApiProxy(getContext().getApplicationContext(), NewsApiProxy.FAKE_CATEGORY_FOR_LINKED_NEWS);
                    News.ArchiveType newsTypeArchiveType = null;
                    // This mirrors the archive mapping in onCategoryChanged for positions 9 to 12.
                    // Any other position leaves the archive type null.
                    switch (horizontalGallery.getSelectedItemPosition()) {
                    case CATEGORY_INDEX_ARCHIVE:
                        newsTypeArchiveType = News.ArchiveType.ARCHIVE_TODAY;
                        break;
                    case CATEGORY_INDEX_ARCHIVE + 1:
                        newsTypeArchiveType = News.ArchiveType.ARCHIVE_YESTERDAY;
                        break;
                    case CATEGORY_INDEX_ARCHIVE + 2:
                        newsTypeArchiveType = News.ArchiveType.ARCHIVE_TWO_DAYS_AGO;
                        break;
                    case CATEGORY_INDEX_ARCHIVE + 3:
                        newsTypeArchiveType = News.ArchiveType.ARCHIVE_PREVIOUS;
                        break;
                    }

                    int skip = realCount;
                    highlightsProxy.limit(newsLimit).skip(skip).set(mCurrentHighlightSet).type(mCurrentHighlightType).newsType(mCurrentNewsType).archiveType(
                            newsTypeArchiveType).namedRequest(mCurrentNamedRequest);
                    if (withNet) {
                        highlightsProxy.get(true);
                    }

                    if (skip > 0)
                        BancaAnalyticsFacade.sendPageLoad(/* Tracker */tracker, /* Section */BancaAnalyticsFacade.Section.News, /* Category */mCurrentCategoryKey, /* Page */skip / NEWS_LIMIT + 1);

                    Cursor newCursor = News.getCursorForCategory("*", newsLimit + skip, mCurrentNewsType,
                            mCurrentNewsTypeArchiveType, null);
                    mNewCursor = newCursor;
                    isMoreToCache = determineCacheInBackgroundResult(newCursor.getCount(), mNewsListAdapter.getCount());
                }
            }

            return isMoreToCache;
        }

        @Override
        protected void appendCachedData() {
            // Runs on the UI thread after a load; the field is cleared first so a cursor is
            // swapped in only once, and changeNewsAdapterCursor also moves cursor management.
            if (mNewCursor != null) {
                Cursor newCursor = mNewCursor;
                mNewCursor = null;

                changeNewsAdapterCursor(newCursor);
            }
        }

        /**
         * Decides whether to keep paging and adds newsLimit to realCount for each non-empty
         * cursor. Example, newsLimit 10 with 10 rows shown: cursor 10 equals shown 10 and
         * lastLimitCount 0 differs, so true and realCount 10; next cursor 20 differs from shown 10
         * and realCount 20 exceeds it, so true; if nothing new arrives, cursor 20 equals shown 20,
         * true once more with lastLimitCount 20; the next identical count returns false.
         */
        private boolean determineCacheInBackgroundResult(int newCursorCount, int listAdapterCount) {
            boolean isMoreToCache = false;
            if (newCursorCount > 0) {
                realCount += newsLimit;

                if (newCursorCount == listAdapterCount) {
                    if (lastLimitCount != newCursorCount) {
                        lastLimitCount = newCursorCount;
                        isMoreToCache = true;
                    }
                } else if (realCount > listAdapterCount) {
                    isMoreToCache = true;
                }
            }

            return isMoreToCache;
        }
    }
}
