/*
 * Runs widget update requests one at a time on the IntentService worker thread, each request
 * naming a widget, its preferences file and an action code in its extras. Each request first
 * brings the widget's visible paused or active state in line with the activation flag in that
 * widget's preferences file. It then toggles activation, refreshes remote publication data,
 * refreshes every category used by the placed widgets, or shows the next cover. To show a cover it
 * reads publications from a local cursor, downloads a thumbnail synchronously and pushes
 * RemoteViews through AppWidgetManager. onCreate fills the category keys and the static default,
 * favourites and rotation values that every action reads, and a static timestamp lets rotation
 * requests be skipped shortly after an explicit update.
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
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.Settings;
import ao.unitel.android.banca.activity.CoversGalleryActivity;
import ao.unitel.android.banca.activity.FavCoversGalleryActivity;
import ao.unitel.android.banca.covers.widget.CoversWidgetProvider;
import ao.unitel.android.banca.covers.widget.CoversWidgetProviderGeral;
import ao.unitel.android.banca.model.NewspapersApiProxy;
import ao.unitel.android.banca.model.Publication;
import ao.unitel.android.banca.utils.MyWebContentManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;

import pt.sapo.mobile.android.sapokit.common.AppInfoHelper;
import pt.sapo.mobile.android.sapokit.common.ArrayUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.http.WebContentManager;

public class CoversWidgetService extends IntentService {

	private static final String TAG = "CoversWidgetService";

	/**
	 * Base name of the older per-widget preferences file; the widget id is appended to it when the
	 * category is migrated in loadChosenCategory.
	 */
	public static final String LEGACY_PREFS_NAME = "ao.unitel.android.banca.covers.widget.CoversWidgetConfiguration";

	public static final String PRF_LAST_COVER_SHOWN = "prf_lst_cover_shown";

	public static final String PRF_LEGACY_PUB_CATEGORY = "prf_lst_choose_cover_category";

	/**
	 * Key read from the legacy file and removed from it once it has been migrated.
	 */
	public static final String PRF_LST_CHOOSE_COVER_CATEGORY = "prf_lst_choose_cover_category";

	/**
	 * Key in the per-widget preferences file holding the chosen category key.
	 */
	public static final String PRF_PUB_CATEGORY = "prf_pub_category";

	/**
	 * Key holding the id of the publication last shown by the widget; it reads as -1 when absent.
	 */
	public static final String PRF_CURRENT_PUB = "prf_current_pub";

	/**
	 * Action codes carried in the UPDATE_FEED_ACTION extra; an absent extra reads as 0, which
	 * matches none of them, so such a request only re-applies the activation state.
	 */
	public static final int COVER_UPDATE = 1;
	public static final int ALL_CATEGORY_UPDATE = 2;
	public static final int TOGGLE_ACTIVATION = 3;
	public static final int REFRESH = 4;
	public static final String UPDATE_FEED_ACTION = "update_feed";

	/**
	 * Compared against a difference of currentTimeMillis values, so it acts as a number of
	 * milliseconds; static and reassigned on each onCreate.
	 */
	private static long mMinRotationTime;
	/**
	 * Static, so it is shared by every instance of the service within the process; it starts at 0,
	 * so the first rotation is never skipped unless the minimum exceeds the current epoch time.
	 */
	private static long mLastUpdateTime = 0;

	private static String FAVORITE_CATEGORY_KEY;

	/**
	 * Order matters: indexes below 8 are global categories, and from 8 upward each index maps to
	 * mCoversLusofoniaKeys[index - 8]; legacy keys are also mapped by index.
	 */
	private String[] mCategoryKeys;

	private String[] mCoversLusofoniaKeys;

	/**
	 * Public and static; it stays null until a service instance has run onCreate.
	 */
	public static String DEFAULT_CATEGORY_KEY;

	private SharedPreferences mGlobalPreferences;
	/**
	 * Thumbnail size in pixels, truncated from the dimension resources and passed to the thumbs
	 * URL format.
	 */
	private int mImageWidth;
	private int mImageHeight;

	public CoversWidgetService() {
		super("CoversWidgetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mCategoryKeys = getResources().getStringArray(
				R.array.covers_categories_keys);
		mCoversLusofoniaKeys = getResources().getStringArray(
				R.array.covers_lusofonia_keys);
		// The second configured category, at index 1, is the default for widgets without a stored
		// choice.
		DEFAULT_CATEGORY_KEY = mCategoryKeys[1];
		FAVORITE_CATEGORY_KEY = getString(R.string.fav_category_key);
		mMinRotationTime = getResources().getInteger(
				R.attr.prf_covers_min_update_time);

		// Holds the app-wide activation default that loadIsActive and saveIsActive read and write.
		mGlobalPreferences = getSharedPreferences(Settings.PREFS_NAME,
				Context.MODE_WORLD_READABLE);
		mImageWidth = (int) getResources().getDimension(
				R.dimen.covers_widget_portrait_width);
		mImageHeight = (int) getResources().getDimension(
				R.dimen.covers_widget_portrait_height);

	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Log.i(TAG, "onHandleIntent() - Starting with Intent: "
				+ intent.getExtras());
		try {
			// Missing extras read as 0, null or false, so a request without a known action code
			// falls through every branch below.
			int appWidgetId = intent.getExtras().getInt("appWidgetId");
			String prefName = intent.getExtras().getString(
					"preferencesName");
			int updateAction = intent.getExtras().getInt(UPDATE_FEED_ACTION);
			boolean isRotation = intent.getExtras().getBoolean("isRotation",
					false);
			int nextImage = intent.getExtras().getInt("nextImage", 0);
			// Connectivity is only consulted by the all-category branch; the other actions check
			// the network themselves when they fetch.
			boolean connected = NetworkUtilities
					.checkNetworkConnection(getApplicationContext());

			// Every action except the toggle first redraws the widget from its stored flag, so a
			// stale paused or active layout is corrected before the action runs; the toggle does
			// its own redraw.
			if (updateAction != CoversWidgetService.TOGGLE_ACTIVATION) {
				enforceActivation(prefName, appWidgetId);
			}

			if (updateAction == CoversWidgetService.TOGGLE_ACTIVATION) {
				Log.i(TAG,
						"onHandleIntent(TOGGLE_ACTIVATION) - Will toggle activation!");
				actionToggleActivation(prefName, appWidgetId);
			} else if (updateAction == CoversWidgetService.REFRESH) {
				Log.i(TAG, "onHandleIntent(REFRESH) - will refresh!");
				actionRefresh(appWidgetId, prefName, nextImage);
			} else if (updateAction == CoversWidgetService.ALL_CATEGORY_UPDATE) {
				// Fetches for every placed widget only when this widget is active and the device
				// has a connection.
				if (loadIsActive(prefName) && connected) {
					Log.i(TAG,
							"onHandleIntent(ALL_CATEGORY_UPDATE) - Will update!");
					actionAllCategoryUpdate();
				}
			} else if (updateAction == CoversWidgetService.COVER_UPDATE) {
				if (loadIsActive(prefName)) {
					long timeSinceUpdate = (System.currentTimeMillis() - mLastUpdateTime);
					// For example, with a 60000 ms minimum and an explicit update 30 s ago, a
					// rotation request is dropped so the current cover stays up.
					if (isRotation && timeSinceUpdate <= mMinRotationTime) {
						Log.i(TAG,
								"onHandleIntent() - Skipping this cover rotation, because the user hasn't yet had time to see the current cover.");
					} else {
						// Rotations do not reset the timestamp, so the interval always counts from
						// the last explicit update or toggle-on.
						if (!isRotation) {
							mLastUpdateTime = System.currentTimeMillis();
						}
						actionCoverUpdate(appWidgetId, prefName, nextImage);
					}
				}
			}
		} catch (RejectedExecutionException ree) {
			// Ignored.
		}
	}

	/**
	 * Re-saves the current flag through activate or deactivate; with isToggle false no cover is
	 * fetched here.
	 */
	private void enforceActivation(String prefName, int appWidgetId) {
		if (loadIsActive(prefName)) {
			activate(prefName, appWidgetId, false);
		} else {
			deactivate(prefName, appWidgetId);
		}
	}

	/**
	 * The flag is inverted and saved before redrawing; activate and deactivate then save the same
	 * value again.
	 */
	private void actionToggleActivation(String prefName, int appWidgetId) {
		boolean active = loadIsActive(prefName);
		active = !active;
		saveIsActive(prefName, active);
		if (active) {
			activate(prefName, appWidgetId, true);
		} else {
			deactivate(prefName, appWidgetId);
		}
	}

	/**
	 * Any failure while building the base view is ignored, and the plain layout is used instead.
	 */
	private void activate(String prefName, int appWidgetId, boolean isToggle) {
		RemoteViews updateViews = new RemoteViews(getPackageName(),
				R.layout.covers_widget);
		try {
			updateViews = buildUpdateView(prefName, updateViews, appWidgetId);
		} catch (Exception e) {
			// Do nothing and carry on with activation.
		}
		// Saving true also sets the global default, so widgets placed later start active.
		saveIsActive(prefName, true);
		updateViews.setViewVisibility(R.id.covers_widget_active_layout,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_progress, View.GONE);

		updateViews.setViewVisibility(R.id.covers_widget_paused_layout,
				View.GONE);
		AppWidgetManager awm = AppWidgetManager.getInstance(CoversWidgetService.this);
		awm.updateAppWidget(appWidgetId, updateViews);

		// Check for updates as soon as the widget is set active:
		if (isToggle) {
			actionCoverUpdate(appWidgetId, prefName, 0);
			mLastUpdateTime = System.currentTimeMillis();
		}
	}

	/**
	 * Saving false leaves the global default untouched.
	 */
	private void deactivate(String prefName, int appWidgetId) {
		RemoteViews updateViews = new RemoteViews(getPackageName(),
				R.layout.covers_widget);
		try {
			updateViews = buildUpdateView(prefName, updateViews, appWidgetId);
		} catch (Exception e) {
			// Do nothing and carry on with deactivation.
		}
		saveIsActive(prefName, false);

		updateViews.setViewVisibility(R.id.covers_widget_active_layout,
				View.GONE);
		updateViews.setViewVisibility(R.id.covers_widget_progress, View.GONE);
		updateViews.setViewVisibility(R.id.covers_widget_paused_layout,
				View.VISIBLE);
		AppWidgetManager awm = AppWidgetManager.getInstance(CoversWidgetService.this);
		awm.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Shows the progress view with the cover-processing note while the cover is being chosen; it
	 * differs from setDataLoading only in its message.
	 */
	private void setImageLoading(RemoteViews updateViews, int appWidgetId) {
		updateViews.setViewVisibility(R.id.covers_widget_active_layout,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_progress,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_paused_layout,
				View.GONE);
		updateViews.setViewVisibility(R.id.iv_cover, View.GONE);
		updateViews.setTextViewText(R.id.tv_cover_notes,
				getString(R.string.covers_widget_processing_cover));
		AppWidgetManager awm = AppWidgetManager.getInstance(CoversWidgetService.this);
		awm.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Same as setImageLoading but with the data-processing note, used while remote data is
	 * fetched.
	 */
	private void setDataLoading(RemoteViews updateViews, int appWidgetId) {
		updateViews.setViewVisibility(R.id.covers_widget_active_layout,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_progress,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_paused_layout,
				View.GONE);
		updateViews.setViewVisibility(R.id.iv_cover, View.GONE);
		updateViews.setTextViewText(R.id.tv_cover_notes,
				getString(R.string.covers_widget_dialog_processing));
		AppWidgetManager awm = AppWidgetManager.getInstance(CoversWidgetService.this);
		awm.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Hides the progress view and the cover and shows the no-data note.
	 */
	private void setDataError(RemoteViews updateViews, int appWidgetId) {
		updateViews.setViewVisibility(R.id.covers_widget_active_layout,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_progress, View.GONE);
		updateViews.setViewVisibility(R.id.covers_widget_paused_layout,
				View.GONE);
		updateViews.setViewVisibility(R.id.iv_cover, View.GONE);
		updateViews.setTextViewText(R.id.tv_cover_notes,
				getString(R.string.covers_widget_no_data));
		AppWidgetManager awm = AppWidgetManager.getInstance(CoversWidgetService.this);
		awm.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Used when the favourites category has no rows; hides the progress view and the cover.
	 */
	private void setNoFavorites(RemoteViews updateViews, int appWidgetId) {
		updateViews.setViewVisibility(R.id.covers_widget_active_layout,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_progress, View.GONE);
		updateViews.setViewVisibility(R.id.covers_widget_paused_layout,
				View.GONE);
		updateViews.setViewVisibility(R.id.iv_cover, View.GONE);
		updateViews.setTextViewText(R.id.tv_cover_notes,
				getString(R.string.covers_widget_no_favorites));
		AppWidgetManager awm = AppWidgetManager.getInstance(CoversWidgetService.this);
		awm.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Pushes the widget twice: once with a progress view and the click intent before the download,
	 * then again with the bitmap or a fallback note after it.
	 */
	private void setPublication(RemoteViews updateViews, int appWidgetId, Publication pub, String category) {
		// Prepare the view and set the publication info:
		updateViews.setViewVisibility(R.id.covers_widget_active_layout,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_progress,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.covers_widget_paused_layout,
				View.GONE);
		updateViews.setViewVisibility(R.id.iv_cover, View.INVISIBLE);
		updateViews.setTextViewText(R.id.tv_cover_notes,
				getString(R.string.covers_widget_processing_cover));
		// The click target is set before the download, so a tap opens the gallery even while the
		// image is loading.
		updateViews
				.setOnClickPendingIntent(R.id.iv_cover, getCoverIntent(this,
						category, pub.getId(), pub.getName(), appWidgetId));
		AppWidgetManager awm = AppWidgetManager.getInstance(CoversWidgetService.this);
		awm.updateAppWidget(appWidgetId, updateViews);

		// Download the picture:
		String cacheImage = getString(R.string.thumbs, mImageHeight,
				mImageWidth, 80, URLEncoder.encode(pub.getImageUrl()));
		WebContentManager contentManager = MyWebContentManager.getInstance(this);
		// Blocks the worker thread until the content manager returns a file or null.
		File picture = contentManager.syncGet(cacheImage);

		updateViews.setViewVisibility(R.id.covers_widget_progress, View.GONE);
		boolean picSet = false;

		// Set the picture:
		Log.i(TAG, "setPublication() - Will set image downloaded from "
				+ cacheImage);
		if (picture != null && picture.exists()) {
			picSet = trySetBitmap(picture.getAbsolutePath(), updateViews);
		}
		// A missing file or an undecodable image both end here, showing the no-image note followed
		// by the publication name in quotes.
		if (!picSet) {
			updateViews.setTextViewText(R.id.tv_cover_notes,
					getString(R.string.covers_widget_no_image) + "\n\n" + "'"
							+ pub.getName() + "'");
			updateViews.setViewVisibility(R.id.iv_cover, View.GONE);
		}

		awm.updateAppWidget(appWidgetId, updateViews);
	}

	/**
	 * Decodes the file at its full size; a null decode result or an OutOfMemoryError returns
	 * false, leaving the caller to show text.
	 */
	private boolean trySetBitmap(String cacheImage, RemoteViews updateViews) {
		boolean set = false;
		try {
			Bitmap bm = BitmapFactory.decodeFile(cacheImage);
			if (bm != null) {
				// Clears the processing note so only the image is shown.
				updateViews.setTextViewText(R.id.tv_cover_notes, null);
				updateViews.setImageViewBitmap(R.id.iv_cover, bm);
				updateViews.setViewVisibility(R.id.iv_cover, View.VISIBLE);
				set = true;
			}
		} catch (OutOfMemoryError e) {
			// The cover is left without a bitmap.
		}
		return set;
	}

	/**
	 * Resolves the flag in three layers: active when the app is not a system app, overridden by
	 * the global flag, overridden in turn by this widget's own flag.
	 */
	private boolean loadIsActive(String prefName) {
		SharedPreferences sp = getSharedPreferences(prefName,
				Context.MODE_WORLD_READABLE);

		// Use the default value declared globally (it may have been modified by
		// the app, or a legacy version):
		// An app may choose to have the widget on its first instantiation, by
		// default:
		boolean isActiveDefault = !AppInfoHelper
				.isSystem(getApplicationContext());
		// The resolved global value is written back on every call. For example, a system app with
		// no stored flags gets false and stores false globally.
		isActiveDefault = mGlobalPreferences.getBoolean(
				"prf_covers_widget_active", isActiveDefault);
		// Update the Global Setting:
		mGlobalPreferences.edit()
				.putBoolean("prf_covers_widget_active", isActiveDefault)
				.commit();

		// Find out if this specific widget is active:
		boolean ret = sp.getBoolean("prf_covers_widget_active",
				isActiveDefault);
		return ret;
	}

	/**
	 * Only true is copied to the global flag, so deactivating one widget does not change the
	 * default for new widgets.
	 */
	private void saveIsActive(String prefName, boolean isActive) {
		SharedPreferences sp = getSharedPreferences(prefName,
				Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor prefs = sp.edit();
		prefs.putBoolean("prf_covers_widget_active", isActive);
		prefs.commit();
		if (isActive) {
			mGlobalPreferences
					.edit()
					.putBoolean("prf_covers_widget_active", isActive)
					.commit();
		}
	}

	/**
	 * Looks in three places in turn: the current key, then a one-time migration from the legacy
	 * per-widget file, then the default, which is stored so later calls take the first path.
	 */
	private String loadChosenCategory(int appWidgetId, String prefName) {
		String selectedCategory;
		SharedPreferences sp = getSharedPreferences(prefName,
				Context.MODE_WORLD_READABLE);
		if (sp.contains(PRF_PUB_CATEGORY)) {
			selectedCategory = sp.getString(PRF_PUB_CATEGORY,
					DEFAULT_CATEGORY_KEY);
		} else { // Try the old SharedPreferences file:
			SharedPreferences legacySp = getSharedPreferences(LEGACY_PREFS_NAME
					+ appWidgetId, Context.MODE_WORLD_READABLE);
			if (legacySp.contains(PRF_LST_CHOOSE_COVER_CATEGORY)) {
				String legacyCatKey = legacySp.getString(
						PRF_LST_CHOOSE_COVER_CATEGORY, null);
				// The legacy key is removed before it is mapped, so the migration is attempted
				// only once per widget.
				legacySp.edit().remove(PRF_LST_CHOOSE_COVER_CATEGORY).commit();
				// Change the legacyCatKey to the newCategory Key:
				String[] legacyCategoryKeys = getResources().getStringArray(
						R.array.legacy_covers_categories_keys);
				int legacyIndex = ArrayUtils.indexOf(legacyCategoryKeys,
						legacyCatKey);
				// For example, a legacy key found at index 3 becomes mCategoryKeys[3] and is
				// stored; a result of 0 or below falls back to the default without storing it.
				if (legacyIndex > 0) {
					selectedCategory = mCategoryKeys[legacyIndex];
					sp.edit().putString(PRF_PUB_CATEGORY, selectedCategory)
							.commit();
				} else {
					// The current file lacks the key on this path, so this yields
					// DEFAULT_CATEGORY_KEY; the next call reaches the branch that stores it.
					selectedCategory = sp.getString(PRF_PUB_CATEGORY,
							DEFAULT_CATEGORY_KEY);
				}
			} else {
				sp.edit().putString(PRF_PUB_CATEGORY, DEFAULT_CATEGORY_KEY)
						.commit();
				selectedCategory = DEFAULT_CATEGORY_KEY;
			}
		}
		return selectedCategory;
	}

	/**
	 * Returns -1 when no cover has been stored; actionCoverUpdate treats any value of 0 or below
	 * as "start from the first row".
	 */
	private long loadShownCover(String prefName) {
		SharedPreferences sp = getSharedPreferences(prefName,
				Context.MODE_WORLD_READABLE);
		long ret = sp.getLong(PRF_CURRENT_PUB, -1);
		return ret;
	}

	private void saveShownCover(String prefName, long id) {
		SharedPreferences sp = getSharedPreferences(prefName,
				Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor prefs = sp.edit();
		prefs.putLong(PRF_CURRENT_PUB, id);
		prefs.commit();
	}

	private PendingIntent getCoverIntent(final Context context,
			String category, long pubId, String pubTitle, int appWidgetId) {
		// Favourites open their own gallery activity; every other category opens the general
		// gallery.
		Class<?> galleryActivity = category.equals(FAVORITE_CATEGORY_KEY) ? FavCoversGalleryActivity.class
				: CoversGalleryActivity.class;
		Intent gallery = new Intent(context, galleryActivity);
		gallery.putExtra("categoryKey", category);
		gallery.putExtra("pubId", pubId);
		gallery.putExtra("pubName", pubTitle);
		// Make sure that whichever Intent gets updated, will be used by each
		// widget:
		gallery.setData(Uri.parse("dummy://cover_click_" + appWidgetId));
		PendingIntent pi = PendingIntent.getActivity(this, 0, gallery,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;
	}

	/**
	 * Provider whose placed widgets are refreshed by the all-category update, together with the
	 * one from getWidgetProviderGeralName.
	 */
	protected ComponentName getWidgetProviderName() {
		return new ComponentName(getApplicationContext(),
				CoversWidgetProvider.class);
	}

	protected ComponentName getWidgetProviderGeralName() {
		return new ComponentName(getApplicationContext(),
				CoversWidgetProviderGeral.class);
	}

	/**
	 * Starts from a fresh covers_widget layout and hands it to CoversWidgetProvider.buildUpdate.
	 */
	protected RemoteViews buildUpdateView(String prefName, int appWidgetId) {
		RemoteViews updateViews = new RemoteViews(getPackageName(),
				R.layout.covers_widget);
		return buildUpdateView(prefName, updateViews, appWidgetId);
	}

	protected RemoteViews buildUpdateView(String prefName,
			RemoteViews updateViews, int appWidgetId) {
		return CoversWidgetProvider.buildUpdate(this, updateViews, appWidgetId, prefName);
	}

	/**
	 * Returns the number of publications fetched; it returns -1 when offline or when a forced
	 * fetch yields nothing, and 0 when a non-forced fetch yields nothing.
	 */
	private int refreshRemoteData(String category, boolean forceOnline) {
		if (NetworkUtilities.checkNetworkConnection(this)) {
			NewspapersApiProxy api = new NewspapersApiProxy(
					getApplicationContext());

			Publication[] pubs = null;

			// Try to relate the category with it's corresponding position in
			// order to get the country:
			int categoryIndex;
			// Finds the category's position so the global and country branches below can be
			// chosen.
			for (categoryIndex = 0; categoryIndex < mCategoryKeys.length; categoryIndex++) {
				if (mCategoryKeys[categoryIndex].equals(category)) {
					break;
				}
			}

			// Favorites:
			if (category.equals(FAVORITE_CATEGORY_KEY)) {
				// With no favourite ids no request is made, so pubs stays null and the result is 0
				// or -1 depending on forceOnline.
				String remoteIds[] = Publication.getRemoteIdsForFavorites();
				if (remoteIds.length > 0) {
					pubs = api.remoteIds(remoteIds).get(forceOnline, true);
				}
			}
			// Global category:
			else if (categoryIndex < 8) {
				pubs = api.category(category).get(forceOnline, true);
			}
			// Country category:
			else {
				// For example, category index 10 sends the country key mCoversLusofoniaKeys[2]
				// with the request.
				String namedRequest = mCoversLusofoniaKeys[categoryIndex - 8];
				pubs = api.category(category).country(namedRequest)
						.get(forceOnline, true);
			}

			return (pubs == null && !forceOnline) ? 0 : pubs == null ? -1
					: pubs.length;
		}
		return -1;
	}

	private void actionRefresh(int appWidgetId, String prefName, int nextImage) {
		// Set the loading view:
		RemoteViews updateViews = buildUpdateView(prefName, appWidgetId);
		setDataLoading(updateViews, appWidgetId);

		// Find out if it is necessary to update remote data for this category:
		String category = loadChosenCategory(appWidgetId, prefName);
		String selection;

		// Checks the local store for at least one matching row; the category value is quoted by
		// sqlEscapeString before it goes into the selection.
		if (category.equals(FAVORITE_CATEGORY_KEY)) {
			selection = "isFavorite=1";
		} else {
			selection = "mainSubject=" + DatabaseUtils.sqlEscapeString(category);
		}

		Cursor cursor = ActiveRecord.findCursorBySelection(Publication.class,
				selection, null, 1);
		// With no local rows the fetch is forced online; with rows present forceOnline is false.
		int pubs = refreshRemoteData(category, (cursor.getCount() == 0) ? true
				: false);
		cursor.close();

		// A negative count, whether from being offline or from a failed forced fetch, ends in the
		// no-data view without choosing a cover.
		if (pubs < 0) {
			boolean connected = NetworkUtilities
					.checkNetworkConnection(getApplicationContext());
			if (!connected) {
				setDataError(updateViews, appWidgetId);
			} else { // Refresh went wrong:
				setDataError(updateViews, appWidgetId);
			}
		} else { // Will update the feed:
			// Shows the cover chosen from the freshly stored data, moving by nextImage from the
			// one last shown.
			actionCoverUpdate(appWidgetId, prefName, nextImage);
		}
	}

	/**
	 * Refreshes the placed widgets of both providers, one provider after the other.
	 */
	private void actionAllCategoryUpdate() {
		AppWidgetManager awm = AppWidgetManager
				.getInstance(CoversWidgetService.this);
		ComponentName cn = getWidgetProviderName();
		actionAllCategoryUpdate(awm, cn);
		cn = getWidgetProviderGeralName();
		actionAllCategoryUpdate(awm, cn);
	}

	/**
	 * Sets every widget to loading, fetches each distinct category once, then redraws every widget
	 * from the stored data.
	 */
	private void actionAllCategoryUpdate(AppWidgetManager awm, ComponentName cn) {

		// Get the active covers widgets:
		int[] appWidgetIds = awm.getAppWidgetIds(cn);

		// Get each category with the loading view:
		Set<String> categories = new TreeSet<String>();

		// A widget's preferences name is derived from the provider and the widget id, the same way
		// in both loops.
		for (int appWidgetId : appWidgetIds) {
			String prefName = CoversWidgetProvider.getPreferencesName(cn, appWidgetId);
			// Collect the category chosen for this widget:
			String category = loadChosenCategory(appWidgetId, prefName);
			categories.add(category);

			// Set the loading view:
			RemoteViews updateViews = buildUpdateView(prefName, appWidgetId);
			setDataLoading(updateViews, appWidgetId);
		}

		// Update each category, but do not send intent refresh for each
		// widget:
		int updateSuccess = 0;
		// The TreeSet removes duplicates, so several widgets on one category cause a single forced
		// fetch.
		for (String category : categories) {
			int pubs = refreshRemoteData(category, true);
			if (pubs > 0) {
				updateSuccess++;
			}
		}

		// Update the widgets with published covers (or error messages):
		for (int appWidgetId : appWidgetIds) {
			String prefName = CoversWidgetProvider.getPreferencesName(cn, appWidgetId);
			// nextImage 0 keeps the widget on its current cover, or the first one if none is
			// stored, now read from refreshed data.
			actionCoverUpdate(appWidgetId, prefName, 0);
		}

		// The last-update time is recorded only when every category returned at least one
		// publication; for example, 2 successes out of 3 categories leave it unchanged.
		if (categories.size() > 0)
			if (updateSuccess == categories.size()) {
				// Change lastupdate flag:
				Settings.setCoverLastUpdateTime(getApplicationContext());
			}
	}

	/**
	 * Chooses the cover from the local cursor, fetching first if the category is empty, then shows
	 * it and stores its id for the next rotation.
	 */
	private void actionCoverUpdate(int appWidgetId, String prefName,
			int nextImage) {
		RemoteViews updateViews = buildUpdateView(prefName, appWidgetId);

		// Create and Changes widget view to "loading":
		setImageLoading(updateViews, appWidgetId);

		// Get the latest publication on this gallery:
		long currentPubId = loadShownCover(prefName);
		String category = loadChosenCategory(appWidgetId, prefName);
		Cursor cursor;

		// Favourites are never fetched here; an empty list shows the no-favourites note.
		if (category.equals(FAVORITE_CATEGORY_KEY)) {
			cursor = Publication.getCursorForFavorites();
			if (cursor.getCount() <= 0) {
				setNoFavorites(updateViews, appWidgetId);
				cursor.close();
				return;
			}
		} else {
			cursor = Publication.getCursorForCategory(category);
			if (cursor.getCount() <= 0) {
				// One forced fetch, then the same cursor is re-queried; if it is still empty, the
				// no-data view is shown.
				refreshRemoteData(category, true);
				cursor.requery();
				if (cursor.getCount() <= 0) {
					cursor.close();
					setDataError(updateViews, appWidgetId);
					return;
				}
			}
		}

		// Get the Publication to be published:
		if (currentPubId > 0) {
			ActiveRecord.moveCursorTo(cursor, currentPubId);
			// Move the cursor to the next position:
			moveCursorToNext(cursor, nextImage);
		} else {
			cursor.moveToFirst();
		}
		// The row is read into a Publication before the cursor is closed on the next line.
		Publication feed = ActiveRecord.with(Publication.class, cursor, false);
		cursor.close();
		setPublication(updateViews, appWidgetId, feed, category);
		// The shown id is stored so that the next rotation moves on from this cover.
		saveShownCover(prefName, feed.getId());
	}

	/**
	 * Move the cursor to it's next position, making sure that it will keep it
	 * inside the cursor range.
	 * 
	 * @param cursor
	 */
	private void moveCursorToNext(Cursor cursor, int position) {
		// If placing the cursor on the stored id left it outside the rows, it restarts at the
		// first row without moving; an Android cursor moved past either end stops at -1 or at the
		// row count, so the checks below wrap one step. For example, with 5 rows at position 4,
		// move(1) reaches 5 and wraps to 0; at position 0, move(-1) reaches -1 and goes to the
		// last row.
		int cursorPosition = cursor.getPosition();
		if (cursorPosition >= 0 && cursorPosition < cursor.getCount()) {
			cursor.move(position);
		} else {
			cursor.moveToFirst();
		}
		if (cursor.getPosition() < 0) {
			cursor.moveToLast();
		} else if (cursor.getPosition() >= cursor.getCount()) {
			cursor.moveToFirst();
		}
	}
}
