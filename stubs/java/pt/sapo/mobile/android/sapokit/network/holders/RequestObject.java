// Stand-in for SapoKit's RequestObject: a web-service request that NetworkOperations runs.
package pt.sapo.mobile.android.sapokit.network.holders;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;

public abstract class RequestObject {

    /** Service base URL; the operation name (the class's simple name) is appended to it. */
    public abstract String getBaseUrl();

    /** The query string, without the leading "?". */
    public abstract String toUrlParamaters();

    /** Turns the downloaded payload (null when the download failed) into the result. */
    public abstract NetworkObject executeOperations(Context context, Handler handler, OnNetworkResultsListener listener,
            boolean forceUpdate, String xmlPlayload, Cursor cachedResult, boolean paging);
}
