// Stand-in for SapoKit's common.Log: android.util.Log behind a level read from the app's resources.
package pt.sapo.mobile.android.sapokit.common;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

public class Log {

    private static final String LEVEL_RES = "pt_sapo_mobile_android_sapokit_common_Log_level";
    private static int sLevel = android.util.Log.INFO;

    /** Level from string resource LEVEL_RES: VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, NONE or an android.util.Log number. */
    public static void configFromContext(Context c) {
        int id = c.getResources().getIdentifier(LEVEL_RES, "string", c.getPackageName());
        if (id == 0) return;
        String s = c.getString(id).trim().toUpperCase(Locale.ROOT);
        int i = Arrays.asList("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT", "NONE").indexOf(s);
        try {
            sLevel = i >= 0 ? android.util.Log.VERBOSE + i : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            android.util.Log.w("Log", "Unknown log level " + s);
        }
    }

    public static boolean isVerbose() {
        return sLevel <= android.util.Log.VERBOSE;
    }

    public static boolean isDebug() {
        return sLevel <= android.util.Log.DEBUG;
    }

    public static void v(String tag, String msg) {
        if (isVerbose()) android.util.Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLevel <= android.util.Log.INFO) android.util.Log.i(tag, msg);
    }
}
