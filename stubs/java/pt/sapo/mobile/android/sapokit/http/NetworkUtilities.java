// Stand-in for SapoKit's NetworkUtilities: connectivity check and URL parameter encoding.
package pt.sapo.mobile.android.sapokit.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class NetworkUtilities {

    public static boolean checkNetworkConnection(Context c) {
        NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static String encodeParam(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
