// Stand-in for SapoKit's IHttpClientConfiguration: timeouts (ms) and user agent for MyHttpClient.
package pt.sapo.mobile.android.sapokit.http;

import java.io.Serializable;

public interface IHttpClientConfiguration extends Serializable {
    int getConnectionTimeout();
    int getSocketTimeout();
    String getUserAgent();
    void setUserAgent(String userAgent);
    void setConnectionTimeout(int connectionTimeout);
    void setSocketTimeout(int socketTimeout);
}
