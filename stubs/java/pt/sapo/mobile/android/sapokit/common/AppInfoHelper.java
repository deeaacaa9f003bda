// Stand-in for SapoKit's AppInfoHelper: facts about the installed app.
package pt.sapo.mobile.android.sapokit.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppInfoHelper {

    public static boolean isSystem(Context c) {
        return (c.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
