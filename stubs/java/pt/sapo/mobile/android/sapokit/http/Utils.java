// Stand-in for SapoKit's http.Utils: builds a browser-like user agent around the app's own.
package pt.sapo.mobile.android.sapokit.http;

import android.content.Context;
import android.os.Build;

public class Utils {

    public static String getUserAgent(Context c, String appUserAgent) {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") " + appUserAgent;
    }
}
