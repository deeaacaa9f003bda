// Stand-in for SapoKit's NetworkOperations: runs a RequestObject's web-service call off the UI thread.
package pt.sapo.mobile.android.sapokit.network;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import pt.sapo.mobile.android.sapokit.http.WebContentManager;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.network.holders.RequestObject;

public class NetworkOperations {

    public enum HttpMethod { GET }

    /**
     * GETs getBaseUrl() + operation (the request's class name) + "?" + toUrlParamaters(), lets the request
     * parse the body (null when the download failed) and posts its result to the listener through handler.
     */
    public static void invokeWebServiceFromRequestObject(final Handler handler, final Context context, final Cursor cached,
            final RequestObject request, final OnNetworkResultsListener listener) {
        new Thread(() -> {
            String url = request.getBaseUrl() + request.getClass().getSimpleName() + "?" + request.toUrlParamaters();
            String body = null;
            try {
                body = new WebContentManager(context, "network").downloadUrl(url);
            } catch (Exception e) {
                android.util.Log.w("NetworkOperations", "GET " + url + " failed: " + e);
            }
            final NetworkObject result = request.executeOperations(context, handler, listener, false, body, cached, false);
            handler.post(() -> listener.onNetworkResults(result));
        }).start();
    }
}
