// Stand-in for SapoKit's WidgetConfiguration: the app's widget providers, their rotation-period preference keys and defaults.
package pt.sapo.mobile.android.sapokit.widgets;

public interface WidgetConfiguration {

    /** Parallel to the two arrays below. */
    Class<?>[] getAppWidgetProviders();

    /** Per provider, the key of its update period (ms, a long) in getSharedPreferencesName(). */
    String[] getAppWidgetProvidersPreferences();

    long[] getAppWidgetProvidersPreferencesDefaults();

    String getSharedPreferencesName();
}
