/*
 * Shows one news article at a time inside a WebView that renders a bundled HTML page, and lets the
 * user step through a list of articles with next and previous buttons. onCreate reads the browsing
 * parameters from saved state or intent extras and closes the activity when any required one is
 * missing. Each onResume then runs setupData, which builds mCursor (a single news list, or
 * highlights followed by category news) and places it on the starting article in mNews.
 * setupWebView reloads the page, and each finished load of DEFAULT_URL pushes mNews into the page
 * through javascript: calls. Next, previous, share and back all work on the shared mCursor and
 * mNews, and the share result comes back through the callback field, which is cleared in onPause.
 */
package ao.unitel.android.banca.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.BancaAnalyticsFacade.Section;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.model.ApiProxy.AsyncGetListener;
import ao.unitel.android.banca.model.Highlight;
import ao.unitel.android.banca.model.Highlight.HighlightsType;
import ao.unitel.android.banca.model.HighlightArchive;
import ao.unitel.android.banca.model.HighlightMostViewed;
import ao.unitel.android.banca.model.HighlightNormal;
import ao.unitel.android.banca.model.HighlightNormalGeneral;
import ao.unitel.android.banca.model.News;
import ao.unitel.android.banca.model.News.ArchiveType;
import ao.unitel.android.banca.model.News.NewsType;
import ao.unitel.android.banca.model.NewsApiProxy;
import ao.unitel.android.banca.model.NewsArchive;
import ao.unitel.android.banca.model.NewsMostSeen;
import ao.unitel.android.banca.model.NewsNormal;
import ao.unitel.android.banca.model.NewsNormalGeneral;
import ao.unitel.android.banca.model.NewsSearch;
import ao.unitel.android.banca.ui.MyWebView;
import ao.unitel.android.banca.utils.ActivityUtils;
import ao.unitel.android.banca.utils.MenuUtil;
import ao.unitel.android.banca.utils.puny.GetCompressedURLByURLJSON;

import com.google.gson.Gson;

import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.ads.IAdBannerManageable;
import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;
import pt.sapo.mobile.android.sapokit.annotation.AdBannerManageable;
import pt.sapo.mobile.android.sapokit.annotation.SapoActivity;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.ArrayUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;

/**
 * Activity that displays news
 */
@AdBannerManageable
@SapoActivity
public class NewsDetailActivity extends pt.sapo.mobile.android.sapokit.activity.SapoActivity implements OnTouchListener, OnGestureListener, IAdBannerManageable {
   
   private static final String ANALYTICS_VIEW_NAME = "News Detail";

   private static final String TAG = "NewsDetailActivity";
   /**
    * Every article is rendered into this page, and onPageFinished injects content only when
    * exactly this URL finishes loading.
    */
   private static final String DEFAULT_URL = "file:///android_asset/news_detail/index.html";
   /**
    * A finished load of the page with this fragment means the user opened a related article;
    * navigation arrows are then disabled and Back returns to DEFAULT_URL.
    */
   private static final String RELATED_LOAD_URL = "file:///android_asset/news_detail/index.html#related";
   private ActivityUtils mActivityUtils;

   private String mCategoryKey;
   private String mHighlightSetName;
   /**
    * -1 means absent. onCreate needs this or mCurrentNewsId, and setupData prefers a highlight id
    * above 0 over the news id.
    */
   private long mCurrentHighlightId;
   private long mCurrentNewsId;
   private int mHighlightsLimit;
   private int mNewsLimit;
   private String mSearchQuery;

   /**
    * Read from the bundle and passed to NewsApiProxy for related items; setupData declares a local
    * of the same name, computed from the category keys, which hides this field there.
    */
   private int categoryIndex;

   private NewsType newsType;

   private ArchiveType archiveType;

   private HighlightsType highlightsType;

   /**
    * Cursor row to reopen at, or -1 for none; set by onPause and onSaveInstanceState and used once
    * by setupData.
    */
   private int currentPosition;
   
   private SapoAnalytics sapoAnalytics;
   private Tracker tracker;

   /**
    * The list being browsed. Next, previous and arrow enabling all read its position, and
    * setupData replaces it and hands it to startManagingCursor.
    */
   private Cursor mCursor;

   /**
    * Article at mCursor's current row; its details and related fields are filled lazily by
    * onPageFinished and loadRelatedNewsItems.
    */
   private News mNews;
   private MyWebView mWebView;
   private ImageButton mButtonLink;
   private ImageButton mButtonNext;
   private ImageButton mButtonPrev;
   private ImageButton mButtonShare;
   private LinearLayout mToolbar;

   private Gson mGson;
   private GestureDetector mGestureDetector;
   /**
    * True while a related article is shown; onKeyDown uses it to turn Back into a reload of the
    * main page.
    */
   private boolean mIsRelatedNews = false;

   @Timestamp
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      sapoAnalytics = SapoAnalytics.getInstance(this);
      tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

      setContentView(R.layout.news_detail);

      mActivityUtils = new ActivityUtils(this);

      // On a first launch there is no saved state, so the same keys are read from the intent
      // extras; a recreation and a fresh start therefore share one code path.
      if (savedInstanceState == null) {
         savedInstanceState = getIntent().getExtras();
      }
      if (savedInstanceState != null) {
         mCategoryKey = savedInstanceState.getString("categoryKey");
         mHighlightSetName = savedInstanceState.getString("highlightSetName");
         // The -1 defaults mark values that were not supplied, and the check below tests for them.
         mCurrentHighlightId = savedInstanceState.getLong("highlightId", -1);
         mCurrentNewsId = savedInstanceState.getLong("newsId", -1);
         mHighlightsLimit = savedInstanceState.getInt("highlightsLimit", -1);
         mNewsLimit = savedInstanceState.getInt("newsLimit", -1);
         mSearchQuery = savedInstanceState.getString("searchQuery");
         categoryIndex = savedInstanceState.getInt("categoryIndex", -1);
         currentPosition = savedInstanceState.getInt("currentPosition", -1);

         highlightsType = HighlightsType.valueOf(savedInstanceState.getString("highlightType"));
         newsType = NewsType.valueOf(savedInstanceState.getString("newsType"));
         archiveType = ArchiveType.valueOf(savedInstanceState.getString("archiveType"));

         Log.i(TAG, "onCreate() - Started with category=" + mCategoryKey + ", highlightSetName=" + mHighlightSetName
               + ", highlightId=" + mCurrentHighlightId + ", newsId=" + mCurrentNewsId + ", highlightsLimit="
               + mHighlightsLimit + ", newsLimit=" + mNewsLimit + ", categoryIndex=" + categoryIndex
               + ", highlightsType=" + highlightsType + ", newsType=" + newsType + ", archiveType=" + archiveType
               + ", currentPosition=" + currentPosition);

         // Every listed value is required. The article to open may be given as either a highlight
         // id or a news id, so only both missing ends the activity.
         if (archiveType == null || newsType == null || highlightsType == null || categoryIndex == -1
               || mCategoryKey == null || mHighlightSetName == null
               || (mCurrentHighlightId == -1 && mCurrentNewsId == -1) || mHighlightsLimit == -1 || mNewsLimit == -1) {
            finish();
         } else {
            // Views are wired only when the parameters are valid; the other branch finishes
            // without touching them.
            mButtonNext = (ImageButton) findViewById(R.id.btn_next);
            mButtonPrev = (ImageButton) findViewById(R.id.btn_prev);
            mButtonShare = (ImageButton) findViewById(R.id.btn_share);
            mButtonLink = (ImageButton) findViewById(R.id.btn_link);

            mButtonNext.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  actionNext();
               }
            });
            mButtonPrev.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  actionPrev();
               }
            });
            mButtonShare.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  actionShare();
               }
            });
            mButtonLink.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  actionLink();
               }
            });

            mToolbar = (LinearLayout) findViewById(R.id.toolbar);

            mGson = new Gson();

            // The activity is its own gesture listener; onTouch feeds it only the web view's touch
            // events.
            mGestureDetector = new GestureDetector(this);
         }
      } else {
         finish();
      }
   }

   @Override
   protected void onPause() {
      // Drops any short URL result that arrives while paused, so no share chooser opens over
      // another screen; onResume restores it.
      callback = null;
      // onResume builds the list again; it reopens at the article shown now, not the first one.
      if (mCursor != null) currentPosition = mCursor.getPosition();
      mActivityUtils.onPause();
      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      mActivityUtils.onResume();
      // setupData returns false when the starting article cannot be found or read, and the
      // activity then closes rather than show an empty page.
      if (!setupData()) {
         finish();
      } else {
         // Analytics
         BancaAnalyticsFacade.sendView(tracker, Section.News, mCategoryKey, ANALYTICS_VIEW_NAME);
         // Needs mNews, which setupData has just set.
         BancaAnalyticsFacade.sendOpenNews(tracker, Section.News, mCategoryKey, mNews.getProducerName(), mNews.getIsFromHighlight());

         // Reloads the page on every resume; the finished load injects the current mNews again.
         setupWebView();

         if (callback == null) {
            callback = activityCallback;
         }
      }
   }
   
   @Override
   protected void onStart() {
      super.onStart();
      
      // Starts the timing that hookOnStop ends in onStop, whose result is sent as the view
      // duration.
      tracker.hookOnStart();
   }

   @Override
   public void onStop() {
      super.onStop();

      mActivityUtils.onStop();
      
      //Analytics
      BancaAnalyticsFacade.sendViewDuration(tracker, Section.News, ANALYTICS_VIEW_NAME, tracker.hookOnStop());
      
      sapoAnalytics.dispatch();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      mActivityUtils.onDestroy();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putString("categoryKey", mCategoryKey);
      savedInstanceState.putString("highlightSetName", mHighlightSetName);
      savedInstanceState.putLong("highlightId", mCurrentHighlightId);
      // Stores the id of the article now shown, not the one first opened, so a recreated activity
      // can find the article being read.
      savedInstanceState.putLong("newsId", mNews.getId());
      savedInstanceState.putInt("highlightsLimit", mHighlightsLimit);
      savedInstanceState.putInt("newsLimit", mNewsLimit);
      savedInstanceState.putString("searchQuery", mSearchQuery);
      savedInstanceState.putInt("categoryIndex", categoryIndex);
      // The position is both saved and kept in the field, so a resume without recreation also
      // reopens at the same row.
      savedInstanceState.putInt("currentPosition", mCursor.getPosition());
      currentPosition = mCursor.getPosition();

      // Enums are stored by name and read back with valueOf in onCreate.
      savedInstanceState.putString("archiveType", archiveType.name());
      savedInstanceState.putString("newsType", newsType.name());
      savedInstanceState.putString("highlightType", highlightsType.name());
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;
      // Back from a related article reloads the main page, which re-injects mNews, instead of
      // leaving the activity.
      if (mIsRelatedNews && keyCode == KeyEvent.KEYCODE_BACK) {
         mWebView.loadUrl(DEFAULT_URL);
         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }
      return handled;
   }

   @AboutInjection(buildOptionsMenu=true, enableAboutMenuItem=false, includeAboutInOptionsMenu=true)
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuUtil.buildMenu(menu, this);
      return true;
   }

   private boolean setupData() {
      boolean result;
      final String[] categoryKeys = getResources().getStringArray(R.array.news_categories_keys_with_search);
      final String[] categoryNames = getResources().getStringArray(R.array.news_categories_names_with_search);
      // Finds mCategoryKey in the key array that includes the search entry; the name array is
      // parallel, so the same index gives the title.
      final int categoryIndex = ArrayUtils.indexOf(categoryKeys, mCategoryKey);
      final String categoryName = categoryNames[categoryIndex];

      // Stays negative unless the starting article is found in the new cursor.
      int currentNewsPos = -1;

      // These three types browse one flat news list. Every other type browses highlights merged
      // ahead of the category's news.
      switch (newsType) {
         case SEARCH:
         case MOST_VIEWED:
         case ARCHIVE: {
            Cursor newsCursor;

            // A search query shows in the title and switches the list to search results.
            if (mSearchQuery != null) {
               setTitle(categoryName + ": \"" + mSearchQuery + "\"");
               newsCursor = News.getCursorFromSearch(mNewsLimit);
            } else {
               setTitle(categoryName);
               newsCursor = News.getCursorForCategory(mCategoryKey, mNewsLimit, newsType, archiveType, null);
            }
            
            // A carousel tap gives a highlight: its news is the one it links to.
            Highlight highlight = mCurrentHighlightId <= 0 ? null : newsType == NewsType.ARCHIVE ? ActiveRecord.findById(HighlightArchive.class, mCurrentHighlightId)
                  : ActiveRecord.findById(HighlightMostViewed.class, mCurrentHighlightId);
            // A highlight is matched by its linked content id against the remoteId column;
            // otherwise the row with mCurrentNewsId is looked up. A negative return is treated as
            // not found.
            currentNewsPos = highlight != null ? ActiveRecord.moveCursorToStringField(newsCursor, "remoteId", highlight.getLinkedContentId())
                  : ActiveRecord.moveCursorTo(newsCursor, mCurrentNewsId);
            // The cursor is rewound here; the final position is set by moveToPosition below, after
            // any saved position overrides it.
            newsCursor.moveToFirst();

            // Unable to find the news we started with?
            if (currentNewsPos < 0) {
               // The new cursor is not yet managed, so it is closed here; the false result makes
               // onResume finish.
               newsCursor.close();
               result = false;
            } else {
               // Releases the previous list before replacing it, so only the current cursor stays
               // managed.
               mActivityUtils.stopManagingCursor(mCursor);
               mCursor = newsCursor;
               startManagingCursor(mCursor);

               // Restore the position kept by onPause() or onSaveInstanceState(), if any
               if (currentPosition >= 0) {
                  currentNewsPos = currentPosition;
                  currentPosition = -1;
               }
               mCursor.moveToPosition(currentNewsPos);
               // The row is read as the model class matching newsType; a null result closes the
               // activity below.
               switch (newsType) {
                  case SEARCH:
                     mNews = ActiveRecord.with(NewsSearch.class, mCursor, false);
                     break;
                  case MOST_VIEWED:
                     mNews = ActiveRecord.with(NewsMostSeen.class, mCursor, false);
                     break;
                  case ARCHIVE:
                     mNews = ActiveRecord.with(NewsArchive.class, mCursor, false);
                     break;
                  default:
                     throw new UnsupportedOperationException("Unknown NewsType=" + newsType);
               }
               if (mNews == null) {
                  finish();
                  result = false;
               } else {
                  result = true;
               }
            }

            break;
         }
         default: {
            Cursor highlightsCursor;
            Cursor newsCursor;

            setTitle(categoryName);
            // The ids linked by the highlight set, up to mHighlightsLimit, select the highlight
            // rows, and they are also passed to the category news query.
            final String[] newsIds = Highlight.getLinkedNewsIdsForSet(mHighlightSetName, mHighlightsLimit, highlightsType);
            highlightsCursor = News.getCursorForRemoteIds(newsIds, newsType, archiveType);
            newsCursor = News.getCursorForCategory(mCategoryKey, mNewsLimit, newsType, archiveType, newsIds);

            // When a highlight was tapped, its position is looked up in the highlights cursor; no
            // offset is needed because highlights come first in the merged list.
            if (mCurrentHighlightId > 0) {
               Highlight highlight = null;

               // NORMAL uses HighlightNormal records; every other type reaching this branch uses
               // HighlightNormalGeneral.
               if (newsType == NewsType.NORMAL) {
                  highlight = ActiveRecord.findById(HighlightNormal.class, mCurrentHighlightId);
               } else {
                  highlight = ActiveRecord.findById(HighlightNormalGeneral.class, mCurrentHighlightId);
               }

               // If the highlight exists, try to find it
               if (highlight != null) {
                  currentNewsPos = ActiveRecord.moveCursorToStringField(highlightsCursor, "remoteId", highlight.getLinkedContentId());
               }
               highlightsCursor.moveToFirst();
            } else {
               currentNewsPos = ActiveRecord.moveCursorTo(newsCursor, mCurrentNewsId);

               // News position is added to the Highlights count, since all Highlights are listed before News
               // in the MergeCursor
               if (currentNewsPos >= 0) {
                  // Example: with 3 highlight rows and the news at row 1 of the news cursor, the
                  // merged position is 1 + 3 = 4.
                  currentNewsPos += highlightsCursor.getCount();
               }
               newsCursor.moveToFirst();
            }

            // Unable to find the news we started with?
            if (currentNewsPos < 0) {
               if (highlightsCursor != null) {
                  highlightsCursor.close();
               }
               newsCursor.close();
               result = false;
            } else {
               mActivityUtils.stopManagingCursor(mCursor);

               if (highlightsCursor != null) {
                  // MergeCursor concatenates the lists, so rows 0 to h-1 are highlights and news
                  // follows; next and previous move across the boundary with no special case.
                  mCursor = new MergeCursor(new Cursor[] { highlightsCursor, newsCursor });
               } else {
                  mCursor = newsCursor;
               }
               startManagingCursor(mCursor);

               // Restore the position kept by onPause() or onSaveInstanceState(), if any
               if (currentPosition >= 0) {
                  currentNewsPos = currentPosition;
                  currentPosition = -1;
               }
               // All later reads of mNews and the arrow states depend on this position.
               mCursor.moveToPosition(currentNewsPos);

               if (newsType == NewsType.NORMAL) {
                  mNews = ActiveRecord.with(NewsNormal.class, mCursor, false);
               } else {
                  mNews = ActiveRecord.with(NewsNormalGeneral.class, mCursor, false);
               }

               if (mNews == null) {
                  finish();
                  result = false;
               } else {
                  result = true;
               }
            }

            break;
         }
      }

      return result;
   }

   private void setupWebView() {
      mWebView = (MyWebView) findViewById(R.id.web_news_detail);
      // Touches on the page are routed to onTouch for tap and scroll gestures.
      mWebView.setOnTouchListener(this);
      // The client calls onPageFinished, which injects the article whenever the page finishes
      // loading.
      mWebView.setWebViewClient(new MyWebViewClient());
      mWebView.setWebChromeClient(new MyWebChromeClient());
      mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

      WebSettings webSettings = mWebView.getSettings();
      webSettings.setAllowFileAccess(true);
      webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
      webSettings.setLoadsImagesAutomatically(true);
      webSettings.setPluginsEnabled(true);
      webSettings.setSupportMultipleWindows(false);
      webSettings.setSupportZoom(false);
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      // Required because the article, the related items and the lightbox are all driven through
      // javascript: URLs.
      webSettings.setJavaScriptEnabled(true);

      // Content is not passed here; it arrives in onPageFinished once this page has loaded.
      mWebView.loadUrl(DEFAULT_URL);
   }

   private void onPageFinished() {
      // Any finished load of DEFAULT_URL means the main article view is showing again.
      mIsRelatedNews = false;

      if (mNews == null) {
         finish();
      } else {
         // Arrow and link states are set from the current row and article on every load, including
         // after Back from a related article.
         enableToolbarArrows();
         updateLinkButton();

         // Load the news
         if (mNews.details == null) {
            mNews.details = mNews.getDetails(false);
         }
         final String json = newsToJson(mNews);
         // The JSON is placed directly in the call as a JavaScript object literal argument.
         mWebView.loadUrl("javascript:setNewsItem(" + json + ")");

         // Load Related News
         if (mNews.related == null) {
            loadRelatedNewsItems();
         }
         
         // The article's producer name becomes the ad source that getAdUrl encodes.
         launchAdBannerInternal(mNews.getProducerName());
      }
   }

   /**
    * Gson writes line breaks as escaped \n sequences in the JSON text. A doubled \n right before a
    * closing quote is dropped, every other one becomes <br />, and \r is removed. Example:
    * "a\nb\n\n" becomes "a<br />b".
    */
   private String newsToJson(News news) {
      final String json = "{\"news\":" + mGson.toJson(news) + "}";

      return json.replaceAll("\\\\n\\\\n\"", "\"").replaceAll("\\\\n", "<br />").replaceAll("\\\\r", "");
   }

   /**
    * Serializes the array handed to setRelatedNews with the same line break handling, but without
    * the \r removal.
    */
   private String relatedNewsToJson(News[] news) {
      return mGson.toJson(news).replaceAll("\\\\n\\\\n\"", "\"").replaceAll("\\\\n", "<br />");
   }

   /**
    * Called when the page finishes loading its #related form; arrows are disabled because next and
    * previous apply to the main list, not to the related view.
    */
   private void onRelatedNewsClicked() {
      mIsRelatedNews = true;
      disableToolbarArrows();
   }

   private void loadRelatedNewsItems() {
      final String[] relatedIds = mNews.getRelatedArticlesIds();

      // Without related ids or a network connection no request is made, and the page keeps its
      // current related section.
      if (relatedIds == null || relatedIds.length == 0 || !NetworkUtilities.checkNetworkConnection(this)) {
         return;
      }

      NewsApiProxy api = new NewsApiProxy(getApplicationContext(), categoryIndex);
      // asyncGet receives this activity and a listener whose two callbacks update the page.
      api.remoteIds(relatedIds).type(newsType).archiveType(archiveType).asyncGet(this, true, false, new AsyncGetListener<News>() {
         @Override
         public void onPreExecute() {
            // Lets the page show a loading state before the request runs.
            mWebView.loadUrl("javascript:setRelatedNewsLoading()");
         }

         @Override
         public void onResult(News[] items) {
            mNews.related = items;
            // Details are fetched for each item before serializing, so the page receives complete
            // entries.
            for (News item : items) {
               item.details = item.getDetails(false);
            }
            String json = relatedNewsToJson(items);
            mWebView.loadUrl("javascript:setRelatedNews(" + json + ")");
         }
      });
   }

   /**
    * Shows the article now in mNews after next or previous by reloading the page, whose finished
    * load injects it.
    */
   private void reloadWebView() {
      // Closes any open lightbox before the page changes.
      mWebView.loadUrl("javascript:dismissLightBox()");

      // Force reloading the web view
      if (mWebView.getUrl().equals(DEFAULT_URL)) {
         mWebView.reload();
      } else {
         mWebView.loadUrl(DEFAULT_URL);
      }

      // Send analytics data
      BancaAnalyticsFacade.sendOpenNews(tracker, Section.News, mCategoryKey, mNews.getProducerName(), mNews.getIsFromHighlight());
      BancaAnalyticsFacade.sendView(tracker, Section.News, mCategoryKey, ANALYTICS_VIEW_NAME);
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      boolean result;

      // Only the web view's touches reach the gesture detector; other views are reported as not
      // handled.
      switch (v.getId()) {
         case R.id.web_news_detail: {
            if (Log.isVerbose()) {
               Log.v(TAG, "onTouch() - View=" + v.getClass().getSimpleName() + ", Action=" + event.getAction());
            }
            result = mGestureDetector.onTouchEvent(event);
            break;
         }
         default:
            result = false;
      }

      return result;
   }

   @Override
   public boolean onDown(MotionEvent e) {
      // This method is part of the OnGestureListener
      return false;
   }

   @Override
   public void onLongPress(MotionEvent e) {
      // This method is part of the OnGestureListener
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Flings are not used; returning false leaves them to the web view.
      return false;
   }

   /**
    * A tap shows or hides the toolbar; returning false lets the tap still reach the page.
    */
   @Override
   public boolean onSingleTapUp(MotionEvent e) {
      // This method is part of the OnGestureListener
      if (Log.isVerbose()) {
         Log.v(TAG, "onSingleTapUp() - Action=" + e.getAction());
      }
      toggleToolbar();

      return false;
   }

   @Override
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // This method is part of the OnGestureListener
      if (Log.isVerbose()) {
         Log.v(TAG, "onScroll() - distanceY=" + distanceY + ", mWebView.getScrollY()=" + mWebView.getScrollY());
      }

      // The toolbar hides once the page is scrolled away from the top; a scroll while still at the
      // top keeps it visible.
      if (mWebView.getScrollY() != 0) {
         hideToolbar();
      }

      return false;
   }

   @Override
   public void onShowPress(MotionEvent e) {
      // This method is part of the OnGestureListener
   }

   private void toggleToolbar() {
      if (mToolbar.getVisibility() == View.VISIBLE) {
         hideToolbar();
      } else {
         showToolbar();
      }
   }

   /**
    * Slides the toolbar up by its own height. It is set GONE only when the animation ends, so it
    * stays visible while moving, and the web view runs the same animation so both move together.
    */
   private void hideToolbar() {
      if (mToolbar.getVisibility() == View.VISIBLE) {
         Animation slideUpAnim = new TranslateAnimation(0, 0, 0, -mToolbar.getHeight());

         AnimationSet anim = new AnimationSet(true);
         anim.addAnimation(slideUpAnim);
         anim.setInterpolator(new AccelerateInterpolator(1.0f));
         anim.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
         anim.setFillEnabled(true);
         anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
               mToolbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
         });

         mToolbar.startAnimation(anim);
         mWebView.startAnimation(anim);
      }
   }

   /**
    * The toolbar becomes visible before the animation, which then slides it down from minus its
    * height to its resting place.
    */
   private void showToolbar() {
      if (mToolbar.getVisibility() != View.VISIBLE) {
         mToolbar.setVisibility(View.VISIBLE);

         Animation slideDownAnim = new TranslateAnimation(0, 0, -mToolbar.getHeight(), 0);

         AnimationSet anim = new AnimationSet(true);
         anim.addAnimation(slideDownAnim);
         anim.setInterpolator(new AccelerateInterpolator(1.0f));
         anim.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
         anim.setFillEnabled(true);
         anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
         });

         mToolbar.startAnimation(anim);
         mWebView.startAnimation(anim);
      }
   }

   /**
    * Example: in a one-row list the row is both first and last, so both arrows are disabled.
    */
   private void enableToolbarArrows() {
      mButtonNext.setEnabled(!mCursor.isLast());
      mButtonPrev.setEnabled(!mCursor.isFirst());
   }

   /**
    * An article without a URL cannot be opened in a browser, so the button is disabled.
    */
   private void updateLinkButton() {
      if (TextUtils.isEmpty(mNews.getUrl())) {
         mButtonLink.setEnabled(false);
      } else {
         mButtonLink.setEnabled(true);
      }
   }

   private void disableToolbarArrows() {
      mButtonNext.setEnabled(false);
      mButtonPrev.setEnabled(false);
   }

   /**
    * Only a valid network URL opens in a browser; otherwise just the analytics event is sent.
    */
   private void actionLink() {
      //Analytics
      BancaAnalyticsFacade.sendOpenBrowser(tracker, Section.News, mCategoryKey, mNews.getProducerName());

      String siteUrl = mNews.getUrl();

      if (siteUrl != null && URLUtil.isValidUrl(siteUrl) && URLUtil.isNetworkUrl(siteUrl)) {
         Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
         startActivity(launchBrowser);
      }
   }
   
   /**
    * Gate for share results: onPunyUrlAvailable does nothing while this is null. It is cleared in
    * onPause and set in onResume.
    */
   public OnNetworkResultsListener callback;
   
   /**
    * Passed as the listener of the network call in actionShare, and forwards each result to
    * onPunyUrlAvailable.
    */
   protected OnNetworkResultsListener activityCallback = new OnNetworkResultsListener() {
	@Override
	public void onNetworkResults(NetworkObject networkResponseObject) {
		onPunyUrlAvailable(networkResponseObject);
	}
   };
   
   public synchronized void onPunyUrlAvailable(NetworkObject networkResponseObject) {
    	
       if (callback != null){
    	  //receive the results in the OnNetworkResultsListener Interface
    	  //expect the result in the object side
    	  
    	  //check if there is success and fallback: if there is success, alright, if there is no success, we try optional parameters, which is the fallback
    	   String punyUrl;
    	   // The successful result is used first, then the first optional parameter, and finally
    	   // the article's own URL, so sharing goes ahead even when the request fails.
    	   if (networkResponseObject.getResult()) {
    			punyUrl = networkResponseObject.getSuccessResult();
    	   } else if (networkResponseObject.getOptionalParams() != null && networkResponseObject.getOptionalParams().length > 0){
    			Object[] optionalParams = networkResponseObject.getOptionalParams();
    			punyUrl = (String) optionalParams[0];
    	   } else {
    		   punyUrl = mNews.getUrl();
    	   }
    	   
    	   // clean up the progress UI
    	   mActivityUtils.onDownloadFinished(true);
    	   
         BancaAnalyticsFacade.sendShare(tracker, Section.News, mCategoryKey);
           
         // Prepare the message to be shared
         final String sharingContents = getString(R.string.news_sharing_body, mNews.getTitle(), punyUrl);
         
         // Do the actual sharing
         final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
         sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mNews.getTitle());
         sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingContents);
         // Added in addition to EXTRA_TEXT so messaging apps receive the same text.
         sharingIntent.putExtra("sms_body", sharingContents);
         sharingIntent.setType("text/plain");
         startActivity(Intent.createChooser(sharingIntent, getString(R.string.news_sharing_dialog_title)));
    	   
   		
        }
        
     }

   /**
    * Shows progress, then asks a web service for a compressed form of the article URL. The share
    * intent is built only when the result reaches onPunyUrlAvailable.
    */
   private void actionShare() {
	    // Show sharing message
       mActivityUtils.onDownloadStarted(getString(R.string.news_sharing_dialog_title));
 
     //Crear o objecto de Request
     GetCompressedURLByURLJSON getCompressedURLByURLJSONRequestObject = new GetCompressedURLByURLJSON();
     //Add params to the object
     getCompressedURLByURLJSONRequestObject.setUrl(mNews.getUrl());
     
     //call the method to invoke the endpoint with the object
     NetworkOperations.invokeWebServiceFromRequestObject(new Handler(), this, null, getCompressedURLByURLJSONRequestObject, activityCallback);

   }

   private void actionNext() {
      // At the last row there is nothing to show, so only a log line is written.
      if (mCursor.isLast()) {
         Log.i(TAG, "actionNext() - Cursor already at End! Will do nothing.");
      } else {
         mCursor.moveToNext();

         // Unlike setupData's flat list branch, this covers every NewsType, because the merged
         // highlights list is browsed here too.
         switch (newsType) {
            case SEARCH:
               mNews = ActiveRecord.with(NewsSearch.class, mCursor, false);
               break;
            case NORMAL_GENERAL:
               mNews = ActiveRecord.with(NewsNormalGeneral.class, mCursor, false);
               break;
            case NORMAL:
               mNews = ActiveRecord.with(NewsNormal.class, mCursor, false);
               break;
            case MOST_VIEWED:
               mNews = ActiveRecord.with(NewsMostSeen.class, mCursor, false);
               break;
            case ARCHIVE:
               mNews = ActiveRecord.with(NewsArchive.class, mCursor, false);
               break;
            default:
               throw new UnsupportedOperationException("Unknown NewsType=" + newsType);
         }
         // Reloading triggers the injection of the new mNews; arrows and the link button then
         // follow the new row.
         reloadWebView();
         enableToolbarArrows();
         updateLinkButton();
      }
   }

   private void actionPrev() {
      // At the first row there is nothing to show, so only a log line is written.
      if (mCursor.isFirst()) {
         Log.i(TAG, "actionPrev() - Cursor already at Beginning! Will do nothing.");
      } else {
         mCursor.moveToPrevious();

         // Same mapping from NewsType to model class as actionNext.
         switch (newsType) {
            case SEARCH:
               mNews = ActiveRecord.with(NewsSearch.class, mCursor, false);
               break;
            case NORMAL_GENERAL:
               mNews = ActiveRecord.with(NewsNormalGeneral.class, mCursor, false);
               break;
            case NORMAL:
               mNews = ActiveRecord.with(NewsNormal.class, mCursor, false);
               break;
            case MOST_VIEWED:
               mNews = ActiveRecord.with(NewsMostSeen.class, mCursor, false);
               break;
            case ARCHIVE:
               mNews = ActiveRecord.with(NewsArchive.class, mCursor, false);
               break;
            default:
               throw new UnsupportedOperationException("Unknown NewsType=" + newsType);
         }
         reloadWebView();
         enableToolbarArrows();
         updateLinkButton();
      }
   }

   private class MyWebViewClient extends WebViewClient {

      @Override
      public void onPageFinished(WebView view, String url) {

                  // URLs are compared exactly, so loads of any other URL trigger neither handler.
                  if (url.equals(RELATED_LOAD_URL)) {
               onRelatedNewsClicked();
            } else if (url.equals(DEFAULT_URL)) {
               NewsDetailActivity.this.onPageFinished();
            }
      }
   }

   /**
    * Console messages from the page are ignored.
    */
   private class MyWebChromeClient extends WebChromeClient {

      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
      }
   }
   
   /********
    * -- Ad implementation
    *******/
   
   private String sourceAdRevenueShare; 

	@Override
	public String getAdUrl() {
		// Encodes the source stored by launchAdBannerInternal into the ad service URL.
		return getString(R.string.serviceAdsContentAware, NetworkUtilities.encodeParam(sourceAdRevenueShare));
	}
   
   private void launchAdBannerInternal(String source){
	   // The source is stored before launchAdBanner runs, so getAdUrl builds the URL for the
	   // current article's producer.
	   sourceAdRevenueShare = source;
	   
	   launchAdBanner();
   }

}
