// Stand-in for SapoKit's ad configuration contract (implemented by the app's AdConfiguration).
package pt.sapo.mobile.android.sapokit.ads;

import java.io.Serializable;

import pt.sapo.mobile.android.sapokit.http.IHttpClientConfiguration;

public interface IAdConfiguration extends Serializable {
    IHttpClientConfiguration getHttpClientConfiguration();
    String getNotificationURI();
    String getURL();
    int uniqueId();
    int getBannerWidth();
    int getBannerHeight();
    boolean enableTrafficStatsIfPossible();
}
