// Stand-in for SapoKit's SharedPreferencesOperations: a named (or the default) SharedPreferences file.
package pt.sapo.mobile.android.sapokit.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesOperations {

    private final SharedPreferences mPrefs;

    private SharedPreferencesOperations(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /** A null name means the app's default shared preferences. */
    public static SharedPreferencesOperations getInstance(Context c, String name) {
        return new SharedPreferencesOperations(name == null ? PreferenceManager.getDefaultSharedPreferences(c)
                : c.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean retrieveBooleanValue(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    /** The third argument's meaning is not known from the callers (always false); the value is committed. */
    public void storeValue(String key, boolean value, boolean flag) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public void clear() {
        mPrefs.edit().clear().commit();
    }
}
