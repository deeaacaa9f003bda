/*
 * An IntentService that refreshes cached news and draws one headline into a news widget. Each
 * intent first runs a throttled bulk refresh for the widgets of both news providers, then redraws
 * the requested widget unless it is a rotation arriving too soon after the last non-rotation
 * update. Each widget's own preferences file holds its category key and the id of the news it
 * shows. Drawing reads a local cursor for that category, fetches remotely if it is empty, steps
 * from the shown id by the "next" offset with wrap-around, and saves the new id. The category key
 * "%" selects the general news and highlight types and the general category label.
 */
package ao.unitel.android.banca.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.Settings;
import ao.unitel.android.banca.activity.NewsDetailActivity;
import ao.unitel.android.banca.latest.widget.LatestGeneralNewsWidgetProvider;
import ao.unitel.android.banca.latest.widget.LatestNewsWidgetProvider;
import ao.unitel.android.banca.model.Highlight;
import ao.unitel.android.banca.model.News;
import ao.unitel.android.banca.model.NewsApiProxy;
import ao.unitel.android.banca.model.NewsNormal;
import ao.unitel.android.banca.model.NewsNormalGeneral;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;

import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;

/**
 * Refreshes the news data and the content of the news widgets.
 */
public class NewsWidgetService extends IntentService {

    /**
     * Both the number of rows queried for a widget and the newsLimit extra sent to the detail
     * screen.
     */
    private static final int NEWS_LIMIT = 10;
    public static final String UPDATE_FEED_ACTION = "update_feed";

    private static final String TAG = "NewsWidgetService";
    private static final long MINUTE = 60000;
    /**
     * Read from resources in onCreate and compared directly against a difference in milliseconds.
     */
    private static long mMinRotationTime;
    /**
     * Overwritten on each bulk refresh with the stored frequency times MINUTE, e.g. 30 minutes
     * gives 1,800,000 ms.
     */
    private static long NEWS_UPDATE_TIME = 30 * MINUTE;
    /**
     * Static, so it outlives one service instance within the process; only non-rotation intents
     * set it.
     */
    private static long mLastUpdateTime = 0;
	
	public static final String PRF_CURRENT_NEWS = "prf_current_news";

	public static final String PRF_NEWS_CATEGORY = "prf_pub_category";

	public static final String LEGACY_PREFS_NAME = "LatestNewsWidget.";
	public static final String PRF_LEGACY_NEWS_CATEGORY = "LatestNewsPrefs.category";

	/**
	 * Static and null until onCreate assigns the first widget category key.
	 */
	private static String DEFAULT_CATEGORY_KEY =  null;
	
	private String[] mCategoryKeys;
	private String generalCategoryName;

	public static final int NEWS_UPDATE = 1;

	public NewsWidgetService() {
		super("NewsWidgetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Order matters: position 0 is the default category, and a key's position also picks the
		// API category and the detail screen's index.
		mCategoryKeys = getResources().getStringArray(R.array.news_categories_keys_widgets);
		// The first category name is the label shown for the "%" key.
		generalCategoryName = getResources().getStringArray(R.array.news_categories_names)[0];
		DEFAULT_CATEGORY_KEY = mCategoryKeys[0];
        mMinRotationTime = getResources().getInteger(R.attr.prf_news_min_update_time);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent() - Starting # " + intent.getExtras());
		try {
			// A missing widget id reads as 0 through getInt's default.
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			// Names the widget's preferences file, as chosen by the sender.
			String preferencesName = intent.getExtras().getString("preferencesName");

			intent.getExtras().getInt(UPDATE_FEED_ACTION);
			boolean isRotation = intent.getExtras().getBoolean("isRotation", false);
			int next = intent.getExtras().getInt("next", 0);

			// Runs before the per-widget update. It returns early when offline or when less than
			// prf_news_update_frequency minutes (30 by default) have passed since the last full refresh.
			actionAllCategoryUpdate();

            final long timeSinceUpdate = System.currentTimeMillis() - mLastUpdateTime;
			// A non-rotation update always redraws and restarts the clock; a rotation redraws only
			// once more than mMinRotationTime ms have passed since the last non-rotation update,
			// because rotations never reset mLastUpdateTime.
			if (!isRotation || timeSinceUpdate > mMinRotationTime) {
                if (!isRotation) {
                    mLastUpdateTime = System.currentTimeMillis();
                }
                actionNewsUpdate(appWidgetId, preferencesName, next);
            }
		} catch (RejectedExecutionException e) {

		}
	}


	/**
	 * Pushes the processing text at once, so the widget shows it while data loads; setNews or
	 * setDataError later rewrite the same three text views on the same RemoteViews.
	 */
	private void setDataLoading(final RemoteViews updateViews, final int appWidgetId) {
		updateViews.setTextViewText(R.id.category, "");
		updateViews.setTextViewText(R.id.details, "");
		updateViews.setTextViewText(R.id.title, getString(R.string.news_widget_dialog_processing));

		final AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(appWidgetId, updateViews);
	}

	private void setDataError(final RemoteViews updateViews, final int appWidgetId) {
		updateViews.setTextViewText(R.id.category, "");
		updateViews.setTextViewText(R.id.details, "");
		updateViews.setTextViewText(R.id.title, getString(R.string.news_widget_no_data));

		final AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(appWidgetId, updateViews);
	}

	private void setNews(final RemoteViews updateViews, final int appWidgetId, final String categoryKey, final News news) {
		// Named categories show their key itself as the label.
		updateViews.setTextViewText(R.id.category, (categoryKey.equals("%") ? generalCategoryName : categoryKey));
		updateViews.setTextViewText(R.id.details, news.getDetails(true));
		updateViews.setTextViewText(R.id.title, news.getTitle());

		updateViews.setOnClickPendingIntent(R.id.news_text, getNewsIntent(this, categoryKey, news.getId(), appWidgetId));

		final AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Looks up the category in order: the current key; otherwise a legacy integer index in the
	 * file LEGACY_PREFS_NAME plus the widget id, mapped through legacy_news_categories_index_map
	 * and saved under the new key; otherwise the default, also saved. E.g. legacy index 2 becomes
	 * mapping[2], and the next call takes the first branch.
	 */
	private String loadChosenCategory(final int appWidgetId, final String prefsName) {

		final SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);


		final String chosenCategory;

		if (sharedPreferences.contains(PRF_NEWS_CATEGORY)) {
			chosenCategory = sharedPreferences.getString(PRF_NEWS_CATEGORY, DEFAULT_CATEGORY_KEY);

		} else {
			/* legacy */

			final SharedPreferences legacySharedPreferences = getSharedPreferences(LEGACY_PREFS_NAME + appWidgetId, Context.MODE_PRIVATE);
			if (legacySharedPreferences.contains(PRF_LEGACY_NEWS_CATEGORY)) {
				final int legacyCategoryIdx = legacySharedPreferences.getInt(PRF_LEGACY_NEWS_CATEGORY, 0);
				// The legacy key is removed before the range check, so an out-of-range index is
				// dropped too; the next call then stores the default.
				legacySharedPreferences.edit().remove(PRF_LEGACY_NEWS_CATEGORY).commit();
				final String[] legacyCategoryMapping = getResources().getStringArray(R.array.legacy_news_categories_index_map);
				
				if (legacyCategoryIdx >= 0 && legacyCategoryIdx < legacyCategoryMapping.length) {
					chosenCategory = legacyCategoryMapping[legacyCategoryIdx];
					sharedPreferences.edit().putString(PRF_NEWS_CATEGORY, chosenCategory).commit();
					
				} else {
					// The new key is absent here, so this yields DEFAULT_CATEGORY_KEY without
					// storing it.
					chosenCategory = sharedPreferences.getString(PRF_NEWS_CATEGORY, DEFAULT_CATEGORY_KEY);
				}

			} else {
				sharedPreferences.edit().putString(PRF_NEWS_CATEGORY, DEFAULT_CATEGORY_KEY).commit();
				chosenCategory = DEFAULT_CATEGORY_KEY;
			}
		}

		return chosenCategory;
	}

	/**
	 * Gives the key's position in mCategoryKeys, or 1 when no key matches.
	 */
	private int newsCategory2CategoryIndex(final String newsCategory) {
		int index = 1;
		for (int i=0; i<mCategoryKeys.length; ++i) {
			if (newsCategory.equals(mCategoryKeys[i])) {
				index = i;
				break;
			}
		}
		return index;
	}
	

	private long loadShownNews(final String prefsName) {
		final SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// -1 means nothing shown yet; actionNewsUpdate treats any id of 0 or less as none and
		// starts at the first row.
		return sharedPreferences.getLong(PRF_CURRENT_NEWS, -1);
	}

	private void saveShownNews(final String prefsName, final long id) {
		final SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefs = sharedPreferences.edit();
		prefs.putLong(PRF_CURRENT_NEWS, id);
		prefs.commit();
	}

    private News.NewsType getNewsType(final String category) {
        return category.equals("%") ? News.NewsType.NORMAL_GENERAL : News.NewsType.NORMAL;
    }

    private Highlight.HighlightsType getHighlightsType(final String category) {
        return category.equals("%") ? Highlight.HighlightsType.NORMAL_GENERAL : Highlight.HighlightsType.NORMAL;
    }

	private PendingIntent getNewsIntent(final Context context, final String categoryKey, final long newsId, final int appWidgetId) {
		final Intent newsIntent = new Intent(context, NewsDetailActivity.class);
		newsIntent.putExtra("categoryKey", categoryKey);
		newsIntent.putExtra("highlightSetName", "");
        newsIntent.putExtra("newsId", newsId);
		newsIntent.putExtra("highlightsLimit", 0);
		newsIntent.putExtra("newsLimit", NEWS_LIMIT);
		newsIntent.putExtra("categoryIndex", newsCategory2CategoryIndex(categoryKey));

        newsIntent.putExtra("highlightType", getHighlightsType(categoryKey).name());
        newsIntent.putExtra("newsType", getNewsType(categoryKey).name());
        newsIntent.putExtra("archiveType", News.ArchiveType.NON_ARCHIVE.name());

		// Extras take no part in PendingIntent matching, so this per-widget URI keeps each
		// widget's click intent separate, while FLAG_UPDATE_CURRENT swaps in the new extras for
		// the same widget.
		newsIntent.setData(Uri.parse("dummy://news_click_" + appWidgetId));
		final PendingIntent news = PendingIntent.getActivity(this, 0, newsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		return news;
	}

	/**
	 * Together with the method below, names the two providers whose widgets the bulk refresh
	 * covers.
	 */
	protected ComponentName getWidgetProviderName() {
		return new ComponentName(getApplicationContext(), LatestNewsWidgetProvider.class);
	}

	protected ComponentName getWidgetProviderGeralName() {
		return new ComponentName(getApplicationContext(), LatestGeneralNewsWidgetProvider.class);
	}

	protected RemoteViews buildUpdateView(final String prefName, final int appWidgetId) {
		final RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.news_widget);
		return buildUpdateView(prefName, updateViews, appWidgetId);
	}

	protected RemoteViews buildUpdateView(final String prefName, final RemoteViews updateViews, final int appWidgetId) {
		return LatestNewsWidgetProvider.buildUpdate(this, updateViews, appWidgetId, prefName);
	}

	private int refreshRemoteData(final String categoryKey, final boolean forceRefresh) {
		int num = 0;
		if (NetworkUtilities.checkNetworkConnection(this)) {
			// The API category is the key's position plus one, e.g. position 0 asks for category
			// 1.
			final NewsApiProxy api = new NewsApiProxy(getApplicationContext(), newsCategory2CategoryIndex(categoryKey) + 1);

			final News[] news = api.type(getNewsType(categoryKey))
                    .archiveType(News.ArchiveType.NON_ARCHIVE)
					.get(forceRefresh, true);

			// The result is the count returned, and 0 when offline or when the call returns null;
			// callers then read the local cursor again.
			if (news != null) { num = news.length; }
		}
		return num;
	}

	private void actionAllCategoryUpdate() {

		/*
		 * check connection to network
		 */
		final boolean connected = NetworkUtilities.checkNetworkConnection(getApplicationContext());
		// Skips the bulk refresh while offline or while less than the stored frequency has passed,
		// e.g. a 30-minute frequency and a refresh 20 minutes ago.
		final long timeSinceLastUpdate = System.currentTimeMillis() - Settings.getNewsLastUpdateTime(getApplicationContext());
		NEWS_UPDATE_TIME = getSharedPreferences(Settings.PREFS_NAME, 0).getInt("prf_news_update_frequency", Settings.PRF_NEWS_UPDATE_FREQUENCY_DEFAULT) * MINUTE;
		if (timeSinceLastUpdate < NEWS_UPDATE_TIME || !connected) {
			return;
		}

		final AppWidgetManager manager = AppWidgetManager.getInstance(this);
		ComponentName componentName = getWidgetProviderName();
		actionAllCategoryUpdate(manager, componentName);

		componentName = getWidgetProviderGeralName();
		actionAllCategoryUpdate(manager, componentName);
	}

	/**
	 * Works in three passes: show loading and gather categories, fetch each category once even
	 * when several widgets share it (the TreeSet removes duplicates), then redraw every widget.
	 */
	private void actionAllCategoryUpdate(final AppWidgetManager manager, final ComponentName componentName) {
		final int[] appWidgetIds = manager.getAppWidgetIds(componentName);

		Set<String> categoryKeys = new TreeSet<String>();
		for (int appWidgetId: appWidgetIds) {
			/* set data to loading mode */
			final String prefName = LatestNewsWidgetProvider.getPreferencesName(componentName, appWidgetId);
			final String categoryKey = loadChosenCategory(appWidgetId, prefName);

			// Only null when the default key is itself null, which is never added to the set.
			if (categoryKey != null) {	categoryKeys.add(categoryKey); }

			final RemoteViews updateViews = buildUpdateView(prefName, appWidgetId);
			setDataLoading(updateViews, appWidgetId);
		}

		/* execute query for each category */
		int updated = 0;
		for (String categoryKey: categoryKeys) {
			final int nupdated = refreshRemoteData(categoryKey, true);
			if (nupdated > 0) { updated++; } // caso algum não possa ser actualizado
		}

		/* update interface */
		for (int appWidgetId: appWidgetIds) {
			final String prefName = LatestNewsWidgetProvider.getPreferencesName(componentName, appWidgetId);
			// An offset of 0 keeps each widget on its current news when that item is still in the
			// cursor.
			actionNewsUpdate(appWidgetId, prefName, 0);
		}

		/* update news refresh time */
		if (categoryKeys.size() > 0 && updated == categoryKeys.size()) {
			Settings.setNewsLastUpdateTime(getApplicationContext());
		}
	}

	/**
	 * Shows loading, reads the shown id and category, queries locally, falls back to a forced
	 * remote fetch, positions the cursor, builds the news item, closes the cursor, draws it and
	 * saves its id.
	 */
	private void actionNewsUpdate(final int appWidgetId, final String prefName, final int next) {

		/* set data to loading mode */
		final RemoteViews updateViews = buildUpdateView(prefName, appWidgetId);
		setDataLoading(updateViews, appWidgetId);

		final long currentNewsId = loadShownNews(prefName);
		final String categoryKey = loadChosenCategory(appWidgetId, prefName);

		/* obtain news of the category */

        Cursor cursor;
        switch (getNewsType(categoryKey)) {
            case NORMAL_GENERAL:
                cursor = NewsNormalGeneral.getCursorForCategory(categoryKey,
                        NEWS_LIMIT, News.NewsType.NORMAL_GENERAL,
                        News.ArchiveType.NON_ARCHIVE, null);
                break;
            case NORMAL:
                cursor = NewsNormal.getCursorForCategory(categoryKey,
                    NEWS_LIMIT, News.NewsType.NORMAL,
                    News.ArchiveType.NON_ARCHIVE, null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown NewsType: " + getNewsType(categoryKey));
        }

		// After one forced fetch and requery, a still-empty cursor shows the no-data text and
		// returns, leaving the stored shown id unchanged.
		if ( cursor.getCount() <= 0 ) {
			refreshRemoteData(categoryKey, true);
			cursor.requery();
			if ( cursor.getCount() <= 0 ) {
				cursor.close();
				setDataError( updateViews, appWidgetId );
				return;
			}
		}

		// If the cursor is left outside its rows after the move, moveCursorToNext starts at the
		// first row and ignores the offset.
		if (currentNewsId > 0) {
			ActiveRecord.moveCursorTo(cursor, currentNewsId);
			moveCursorToNext(cursor, next);
		} else {
			cursor.moveToFirst();
		}

        News news;
        switch (getNewsType(categoryKey)) {
            case NORMAL_GENERAL:
                news = ActiveRecord.with(NewsNormalGeneral.class, cursor, false);
                break;
            case NORMAL:
                news = ActiveRecord.with(NewsNormal.class, cursor, false);
                break;
            default:
                throw new UnsupportedOperationException("Unknown NewsType: " + getNewsType(categoryKey));
        }

		// The news item is read from the current row before the close.
		cursor.close();

		setNews(updateViews, appWidgetId, categoryKey, news);
		// Saving this id is what lets the next rotation step on from it.
		saveShownNews(prefName, news.getId());
	}

	/**
	 * Wraps only one step past either end, since an out-of-range move leaves the cursor at -1 or
	 * at count. With 10 rows: position 9 and next 1 reach 10, which goes to row 0; position 0 and
	 * next -1 reach -1, which goes to row 9; position 8 and next 3 also go to row 0.
	 */
	private void moveCursorToNext(final Cursor cursor, final int next) {
		final int originalPosition = cursor.getPosition();

		/* validate position */
		if (originalPosition < 0 || originalPosition >= cursor.getCount()) {
			cursor.moveToFirst();
		} else {
			cursor.move(next);
		}

		/* exceeded cursor position */
		if (cursor.getPosition() < 0) {
			cursor.moveToLast();
		} else if (cursor.getPosition() >= cursor.getCount()) {
			cursor.moveToFirst();
		}
	}

}
