/*
 * Keeps one shared HTTP configuration whose user agent is built once, from the first caller's
 * context and ApplicationVersion.USER_AGENT. It also holds a single timeout that serves as both
 * the connection and the socket timeout. That timeout is a static field rewritten by every
 * getInstance call, so every holder of the instance sees whatever value the latest caller chose.
 */
package ao.unitel.android.banca.utils;

import android.content.Context;

import ao.unitel.android.banca.ApplicationVersion;

import pt.sapo.mobile.android.sapokit.http.IHttpClientConfiguration;
import pt.sapo.mobile.android.sapokit.http.Utils;

public class MyHttpClientConfiguration implements IHttpClientConfiguration {

    private static final long serialVersionUID = 1L;
    public static final int CONNECTION_TIMEOUT_SHORT = 3000;
    public static final int CONNECTION_TIMEOUT_LONG = 6000;

    private static MyHttpClientConfiguration instance;
    private String webBrowserUserAgent;
    private static Integer customConnectionTimeout;

    private MyHttpClientConfiguration(Context ctx) {
        webBrowserUserAgent = Utils.getUserAgent(ctx, ApplicationVersion.USER_AGENT);

    }

    /**
     * Later calls ignore ctx. costumTimeout must be non-null, because the int getters unbox it.
     */
    public static MyHttpClientConfiguration getInstance(Context ctx, Integer costumTimeout) {
        customConnectionTimeout = costumTimeout;
        if (instance == null) {
            instance = new MyHttpClientConfiguration(ctx);
        }
        return instance;
    }

    public static MyHttpClientConfiguration getInstance(Context ctx) {
        customConnectionTimeout = MyHttpClientConfiguration.CONNECTION_TIMEOUT_LONG;
        if (instance == null) {
            instance = new MyHttpClientConfiguration(ctx);
        }
        return instance;
    }

    /**
     * Returns the value set by the last getInstance call, e.g. 3000 after getInstance(ctx,
     * CONNECTION_TIMEOUT_SHORT), or 6000 after the one-argument form.
     */
    public int getConnectionTimeout() {
        return customConnectionTimeout;
    }

    public int getSocketTimeout() {
        return customConnectionTimeout;
    }

    public void setUserAgent(String userAgent) {
    }

    public String getUserAgent() {
        return webBrowserUserAgent;
    }

    public void setConnectionTimeout(int connectionTimeout) {
    }

    public void setSocketTimeout(int socketTimeout) {
    }

}
