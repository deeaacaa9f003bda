/*
 * Configuration for the widget pending-intents manager: four provider classes, each paired by
 * array index with a rotation-time preference key and a default, plus the settings file name. The
 * arrays are parallel, so a new provider needs an entry at the same index in all three.
 */
package ao.unitel.android.banca.appwidget;

import ao.unitel.android.banca.Settings;
import ao.unitel.android.banca.covers.widget.CoversWidgetProvider;
import ao.unitel.android.banca.covers.widget.CoversWidgetProviderGeral;
import ao.unitel.android.banca.latest.widget.LatestGeneralNewsWidgetProvider;
import ao.unitel.android.banca.latest.widget.LatestNewsWidgetProvider;

public class WidgetConfiguration implements pt.sapo.mobile.android.sapokit.widgets.WidgetConfiguration {
	
	/**
	 * The index order here must match the two arrays below.
	 */
	private  Class<?>[]  mAppWidgetProviders = { 
		CoversWidgetProvider.class,
		CoversWidgetProviderGeral.class,
		LatestNewsWidgetProvider.class,
		LatestGeneralNewsWidgetProvider.class
	};

	/**
	 * Both covers providers share one key and both news providers share another.
	 */
	private String[] mAppWidgetProvidersPreferences = { 
		"prf_covers_rotation_time",
		"prf_covers_rotation_time",
		"prf_news_rotation_frequency",
		"prf_news_rotation_frequency"
	};
	
	/**
	 * The two covers providers have separate defaults despite sharing a key.
	 */
	private long[] mAppWidgetProvidersPreferencesDefaults = { 
		Settings.PRF_COVER_ROTATION_TIME_DEFAULT,
		Settings.PRF_GENERAL_COVER_ROTATION_TIME_DEFAULT,
		Settings.PRF_NEWS_ROTATION_FREQUENCY_DEFAULT,
		Settings.PRF_NEWS_ROTATION_FREQUENCY_DEFAULT
	};
	
	private String mSharedPreferencesName = Settings.PREFS_NAME;

	/**
	 * @return the mAppWidgetProviders
	 */
	public Class<?>[] getAppWidgetProviders() {
		return mAppWidgetProviders;
	}

	/**
	 * @return the mAppWidgetProvidersPreferences
	 */
	public String[] getAppWidgetProvidersPreferences() {
		return mAppWidgetProvidersPreferences;
	}

	/**
	 * @return the mAppWidgetProvidersPreferencesDefaults
	 */
	public long[] getAppWidgetProvidersPreferencesDefaults() {
		return mAppWidgetProvidersPreferencesDefaults;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.sapo.mobile.android.sapokit.widgets.WidgetConfiguration#getSharedPreferencesName()
	 */
	public String getSharedPreferencesName() {
		return mSharedPreferencesName;
	}	
}
