// Stand-in for SapoKit's DeletedWidgets: remembers deleted widget ids per provider so no update alarm is kept for them.
package pt.sapo.mobile.android.sapokit.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

public class DeletedWidgets {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sapokit_deleted_widgets", Context.MODE_PRIVATE);
    }

    public static void addWidgetId(Context context, Class<?> providerClass, int appWidgetId) {
        prefs(context).edit().putBoolean(providerClass.getName() + '#' + appWidgetId, true).commit();
    }

    /** The provider's placed widget ids, less the deleted ones. */
    public static int[] getLiveWidgetIds(Context context, Class<?> providerClass) {
        SharedPreferences prefs = prefs(context);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
        return Arrays.stream(ids).filter(id -> !prefs.contains(providerClass.getName() + '#' + id)).toArray();
    }
}
