// Stand-in for SapoKit's MyHttpClient: one shared thread-safe Apache HttpClient 4.5 (pooled connections).
package pt.sapo.mobile.android.sapokit.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class MyHttpClient {

    private static MyHttpClient sInstance;
    private final HttpClient mClient;

    private MyHttpClient(IHttpClientConfiguration c) {
        int connect = c == null ? 30000 : c.getConnectionTimeout(), socket = c == null ? 30000 : c.getSocketTimeout();
        // Plain http only: the Android jar's old org.apache.http.conn.ssl classes break httpclient's SSL factory.
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        pool.setDefaultMaxPerRoute(8);
        // A pooled connection is checked before reuse, so one that a restarted server closed is not sent a request.
        pool.setValidateAfterInactivity(1);
        // useSystemProperties: the JVM proxy settings (http.proxyHost...)
        mClient = HttpClientBuilder.create().useSystemProperties().setConnectionManager(pool).setUserAgent(c == null ? null : c.getUserAgent())
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connect)
                        .setConnectionRequestTimeout(connect).setSocketTimeout(socket).build()).build();
    }

    /** The client is built from the first configuration passed (null = defaults). */
    public static synchronized MyHttpClient getInstance(IHttpClientConfiguration c) {
        if (sInstance == null) sInstance = new MyHttpClient(c);
        return sInstance;
    }

    public HttpClient getHttpClient() {
        return mClient;
    }

    public HttpClient getHttpClient(boolean threadSafe) {
        return mClient;
    }
}
