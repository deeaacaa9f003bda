// Stand-in for SapoKit's WebContentManager: HTTP GET of text, and blocking downloads into a cache folder.
package pt.sapo.mobile.android.sapokit.http;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class WebContentManager {

    protected Context mContext;
    private final File mCacheDir;

    public WebContentManager(Context c, String cacheFolder) {
        mContext = c;
        mCacheDir = new File(c.getCacheDir(), cacheFolder);
    }

    protected HttpClient getHttpClient() {
        return MyHttpClient.getInstance(null).getHttpClient(true);
    }

    private static HttpEntity ok(HttpResponse r, String url) throws IOException {
        int code = r.getStatusLine().getStatusCode();
        if (code / 100 != 2 || r.getEntity() == null) throw new HttpResponseException(code, "GET " + url);
        return r.getEntity();
    }

    /** GET url and return the body (UTF-8 unless the response says otherwise); throws on non-2xx. */
    public String downloadUrl(String url) throws IOException {
        return getHttpClient().execute(new HttpGet(url), r -> EntityUtils.toString(ok(r, url), StandardCharsets.UTF_8));
    }

    /** Downloads url to a cache file named after it; on failure the previous copy (if any) or null. */
    public File syncGet(String url) {
        File f = new File(mCacheDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
        File tmp = new File(f.getPath() + ".part");
        try {
            mCacheDir.mkdirs();
            getHttpClient().execute(new HttpGet(url), r -> {
                try (OutputStream o = new FileOutputStream(tmp)) {
                    ok(r, url).writeTo(o);
                }
                return null;
            });
            if (tmp.renameTo(f)) return f;
        } catch (Exception e) {
            android.util.Log.w("WebContentManager", "syncGet(" + url + ") failed: " + e);
        }
        tmp.delete();
        return f.exists() ? f : null;
    }
}
