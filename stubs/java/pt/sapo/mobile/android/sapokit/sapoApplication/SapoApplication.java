// Stand-in for SapoKit's SapoApplication: honours @UserAgentGlobal on the app's onCreate by setting "http.agent".
package pt.sapo.mobile.android.sapokit.sapoApplication;

import android.app.Application;

import pt.sapo.mobile.android.sapokit.annotation.UserAgentGlobal;
import pt.sapo.mobile.android.sapokit.http.Utils;

public class SapoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            if (getClass().getMethod("onCreate").isAnnotationPresent(UserAgentGlobal.class))
                System.setProperty("http.agent", Utils.getUserAgent(this, getPackageName()));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
