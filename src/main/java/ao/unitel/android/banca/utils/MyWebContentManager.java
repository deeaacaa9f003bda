/*
 * Builds a new WebContentManager on each getInstance call, with the cache folder defaulting to
 * "WebContentManager". Its HTTP client is taken from MyHttpClient, set up through
 * MyHttpClientConfiguration.
 */
package ao.unitel.android.banca.utils;

import android.content.Context;

import org.apache.http.client.HttpClient;

import pt.sapo.mobile.android.sapokit.http.MyHttpClient;
import pt.sapo.mobile.android.sapokit.http.WebContentManager;

public class MyWebContentManager extends WebContentManager {

    protected MyWebContentManager(Context c, String cacheFolder) {
        super(c, cacheFolder);
    }

    public static WebContentManager getInstance(Context c, String cacheFolder) {
        return new MyWebContentManager(c, cacheFolder);
    }

    public static WebContentManager getInstance(Context c) {
        return getInstance(c, "WebContentManager");
    }

    /**
     * Using the one-argument getInstance resets the shared timeout to CONNECTION_TIMEOUT_LONG for
     * every user of that configuration.
     */
    @Override
    protected HttpClient getHttpClient() {
        return MyHttpClient.getInstance(MyHttpClientConfiguration.getInstance(mContext)).getHttpClient(true);
    }
}
