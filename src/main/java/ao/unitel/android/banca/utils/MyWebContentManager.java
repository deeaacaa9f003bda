package ao.unitel.android.banca.utils;

import android.content.Context;

import org.apache.http.client.HttpClient;

import pt.sapo.mobile.android.sapokit.http.MyHttpClient;
import pt.sapo.mobile.android.sapokit.http.WebContentManager;

public class MyWebContentManager extends WebContentManager {

    protected MyWebContentManager(Context c, String cacheFolder) {
        super(c, cacheFolder);
    }

    @Override
    protected HttpClient getHttpClient() {
        // Each call goes through the one-argument getInstance, which sets the shared timeout back
        // to CONNECTION_TIMEOUT_LONG.
        return MyHttpClient.getInstance(MyHttpClientConfiguration.getInstance(mContext)).getHttpClient(true);
    }
}
