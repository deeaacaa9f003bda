/*
 * Starts the application: loads two typefaces into static fields, configures logging and the HTTP
 * configuration singleton, and registers the model classes with a reflection-based database helper
 * that it hands to ActiveRecord. It then erases legacy databases and preferences once, starts
 * widgets and registers BroadcastReceiverRouter. Finally it deletes stored items older than 5 or
 * 20 days and cleans the image cache, with this pruning placed after ActiveRecord.init.
 * deleteAllAppFiles separately removes the newsstand folder under the chosen storage root and the
 * cache directory.
 */
package ao.unitel.android.banca;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Environment;

import ao.unitel.android.banca.appwidget.WidgetConfiguration;
import ao.unitel.android.banca.model.Highlight;
import ao.unitel.android.banca.model.News;
import ao.unitel.android.banca.utils.MyHttpClientConfiguration;

import java.io.File;
import java.util.Date;

import pt.sapo.mobile.android.sapokit.annotation.UserAgentGlobal;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.db.ReflectionDatabaseHelper;
import pt.sapo.mobile.android.sapokit.sapoApplication.SapoApplication;
import pt.sapo.mobile.android.sapokit.sharedpreference.SharedPreferencesOperations;
import pt.sapo.mobile.android.sapokit.ui.widget.AsyncImageUtils;
import pt.sapo.mobile.android.sapokit.widgets.WidgetsPendingIntentsManager;

public class NewsApp extends SapoApplication {
	
	private static final String TAG = "NewsApp";
	/**
	 * Filled in onCreate; null before the application object is created.
	 */
	public static Typeface daxCondensedMd;
	public static Typeface daxCondensedBd;
	
	private static final String DB_NAME = "news.db";
	private static final int DB_VERSION = 8;
	private static final String PREFS_NAME = "ao.unitel.android.banca.ApplicationSettings";
	private static final String PRF_CACHE_LOCATION = "prf_cache_location";
	private static final String NEWSSTAND_FOLDER = "newsstand";
	private static final String SHARED_PREFERENCES_FILE_ERASE_DATA = "EraseData";
	private static final String SHARED_PREFERENCES_KEY_DATA_ERASED = "data_erased";
	/**
	 * Database files removed by clearLegacyData on the first start that finds no erase flag.
	 */
	private static final String[] LEGACY_DBS = {"newsstand.db", "favorites.db", "newsstand_2.db"};
	/**
	 * The null entry is passed to getInstance as a file name, just like the default-preferences
	 * call in clearLegacyData.
	 */
	private static final String[] LEGACY_SHARED_PREFERENCES = {null, "ao.unitel.android.banca.covers.UpdateFirstPageRecord"};
		
	@UserAgentGlobal
	@Override
	public void onCreate() {
		
		// Superclass setup runs before any of this class's initialisation.
		super.onCreate();
		
		daxCondensedMd = Typeface.createFromAsset(getAssets(), "fonts/DaxCondensed-Medium.ttf");
		daxCondensedBd = Typeface.createFromAsset(getAssets(), "fonts/DaxCondensed-Bold.ttf");
		Log.configFromContext(this);
		MyHttpClientConfiguration.getInstance(this); // call to bind a context to the singleton
		
		// database init
		ReflectionDatabaseHelper dbHelper = new ReflectionDatabaseHelper(this, DB_NAME, DB_VERSION, new String[0],
				// news/articles 
				ao.unitel.android.banca.model.NewsSearch.class,
				ao.unitel.android.banca.model.NewsNormalGeneral.class,
				ao.unitel.android.banca.model.NewsNormal.class,
				ao.unitel.android.banca.model.NewsMostSeen.class,
				ao.unitel.android.banca.model.NewsArchive.class,
				// multimedia
				ao.unitel.android.banca.model.HighlightNormalGeneral.class,
				ao.unitel.android.banca.model.HighlightNormal.class,
				ao.unitel.android.banca.model.HighlightArchive.class,
				ao.unitel.android.banca.model.HighlightMostViewed.class,
				ao.unitel.android.banca.model.Publication.class,
				ao.unitel.android.banca.model.MediaHighlight.class,
				ao.unitel.android.banca.model.PhotoGallery.class,
				ao.unitel.android.banca.model.Video.class,
				ao.unitel.android.banca.model.PhotoGalleryContents.class);
		// The deleteOlderThan calls below run only after this initialisation.
		ActiveRecord.init(this, dbHelper);
		
		clearLegacyData();
		
		// start all widgets
		WidgetsPendingIntentsManager.getInstance(new WidgetConfiguration()).startAllWidgets(this);
		BroadcastReceiverRouter br = new BroadcastReceiverRouter();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on and off broadcasts reach only receivers registered in code, which is why this
		// receiver is registered here for the process lifetime.
		registerReceiver(br, intentFilter);
		
		// 432000000 ms equals 5 × 86400000 ms; news lists and most-viewed highlights use this
		// cutoff.
		Date dateAuxForTimeLimit = new Date(System.currentTimeMillis()-432000000l); // 5 days (in miliseconds)
		// 86400000 ms is one day, so the cutoff lies 1728000000 ms before now; galleries, videos
		// and gallery contents use it.
		Date dateAux20DaysTimeLimit = new Date(System.currentTimeMillis()-86400000l*20); // 20 days (in miliseconds)
		ao.unitel.android.banca.model.NewsSearch.deleteOlderThan(dateAuxForTimeLimit, News.NewsType.SEARCH);
		ao.unitel.android.banca.model.NewsNormalGeneral.deleteOlderThan(dateAuxForTimeLimit, News.NewsType.NORMAL);
		ao.unitel.android.banca.model.NewsNormal.deleteOlderThan(dateAuxForTimeLimit, News.NewsType.NORMAL);
		ao.unitel.android.banca.model.NewsMostSeen.deleteOlderThan(dateAuxForTimeLimit, News.NewsType.MOST_VIEWED);
		ao.unitel.android.banca.model.HighlightMostViewed.deleteOlderThan(dateAuxForTimeLimit, Highlight.HighlightsType.MOST_VIEWED);
		ao.unitel.android.banca.model.PhotoGallery.deleteOlderThan(dateAux20DaysTimeLimit);
		ao.unitel.android.banca.model.Video.deleteOlderThan(dateAux20DaysTimeLimit);
		ao.unitel.android.banca.model.PhotoGalleryContents.deleteOlderThan(dateAux20DaysTimeLimit);
		
	    AsyncImageUtils asyncImageUtils = AsyncImageUtils.getInstance();
	    asyncImageUtils.cleanUpCache(getApplicationContext(), true);
		
	}
	
	/**
	 * Defaults to false when the EraseData file has no data_erased key, so the cleanup runs once.
	 */
	private boolean dataAlreadyErased () {
		SharedPreferencesOperations sp = SharedPreferencesOperations.getInstance(
				getApplicationContext(), SHARED_PREFERENCES_FILE_ERASE_DATA);
		return sp.retrieveBooleanValue(SHARED_PREFERENCES_KEY_DATA_ERASED, false);
	}
	
	private void setDataErased () {
		SharedPreferencesOperations.getInstance(
				getApplicationContext(), SHARED_PREFERENCES_FILE_ERASE_DATA)
					.storeValue(SHARED_PREFERENCES_KEY_DATA_ERASED, true, false);
	}
	
	
	/**
	 * The flag is written only after all deletions, so a start interrupted midway repeats the
	 * cleanup next time.
	 */
	private void clearLegacyData() {
		// erase legacy data only once
		if (!dataAlreadyErased()) {
			
	    	// erase the legacy databases
	    	for (String legacyDb : LEGACY_DBS)
	    		deleteDatabase(legacyDb);
    
	    	// erase legacy shared preferences
	    	// delete the default shared preferences
	    	SharedPreferencesOperations sp = SharedPreferencesOperations.getInstance(getApplicationContext(), null);
	    	sp.clear();
	    	// delete the other shared preferences
			for (String legacySP : LEGACY_SHARED_PREFERENCES)
				SharedPreferencesOperations.getInstance(getApplicationContext(), legacySP).clear();
			
			// set data as erased
			setDataErased();
		}
	}
    
	/**
	 * Resolves the storage label from preferences, deletes the newsstand subfolder under that
	 * root, then the whole context cache directory.
	 */
	public void deleteAllAppFiles(Context context) {
		String type = getStorageType(context);
		File filePath = getDirForStorageType(context, type, true);
		deleteDirectory(filePath);
		File cacheDirPath = context.getCacheDir();
		deleteDirectory(cacheDirPath);
	}
	
	/**
	 * The preference stores a string resource entry name, defaulting to that of
	 * settings_cache_location_phone; getIdentifier turns it back into an id, and the resource text
	 * is returned for comparison in getDirForStorageType.
	 */
	private String getStorageType(Context context) {
		String storageType = context.getResources().getResourceEntryName(R.string.settings_cache_location_phone);
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		storageType = prefs.getString(PRF_CACHE_LOCATION, storageType);
		int storageTypeId = context.getResources().getIdentifier(storageType, "string", context.getPackageName());
		return context.getString(storageTypeId);
	}
	
	/**
	 * The sdcard label selects the external storage root and any other label the internal files
	 * directory; append adds the newsstand folder.
	 */
	private File getDirForStorageType(Context context, String type, boolean append) {
		File parentFile;
		if(context.getString(R.string.settings_cache_location_sdcard).equals(type)) {
			parentFile = Environment.getExternalStorageDirectory();
		} else {
			parentFile = context.getFilesDir();
		}
		if(append) {
			parentFile = new File(parentFile, NEWSSTAND_FOLDER);
		}
		return parentFile;
	}
	
	/**
	 * Deletes depth first: files directly, subfolders recursively, then path itself; the result is
	 * path.delete(), which is false when path did not exist.
	 */
	private boolean deleteDirectory(File path) {
		if(path.exists()) {
			File[] files = path.listFiles();
			for(int i = 0; i < files.length; i++) {
				if(files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return (path.delete());
	}
	
	
}
