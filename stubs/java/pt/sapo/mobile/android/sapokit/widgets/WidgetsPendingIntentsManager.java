// Stand-in for SapoKit's WidgetsPendingIntentsManager: one repeating ACTION_APPWIDGET_UPDATE alarm per provider with live widgets.
package pt.sapo.mobile.android.sapokit.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetsPendingIntentsManager {

    private final WidgetConfiguration config;

    private WidgetsPendingIntentsManager(WidgetConfiguration config) {
        this.config = config;
    }

    public static WidgetsPendingIntentsManager getInstance(WidgetConfiguration config) {
        return new WidgetsPendingIntentsManager(config);
    }

    public void startAllWidgets(Context context) {
        for (int i = 0; i < config.getAppWidgetProviders().length; i++) {
            schedule(context, i);
        }
    }

    public void stopAllWidgets(Context context) {
        for (Class<?> provider : config.getAppWidgetProviders()) {
            alarms(context).cancel(updateIntent(context, provider, new int[0]));
        }
    }

    /** Cancels and schedules again the alarm of one provider, e.g. after a new period or a deleted widget. */
    public void resetAllWidget(Context context, Class<?> providerClass) {
        Class<?>[] providers = config.getAppWidgetProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i] == providerClass) {
                schedule(context, i);
            }
        }
    }

    private void schedule(Context context, int i) {
        Class<?> provider = config.getAppWidgetProviders()[i];
        int[] ids = DeletedWidgets.getLiveWidgetIds(context, provider);
        PendingIntent update = updateIntent(context, provider, ids);
        AlarmManager alarms = alarms(context);
        alarms.cancel(update);
        if (ids.length > 0) {
            long period = context.getSharedPreferences(config.getSharedPreferencesName(), Context.MODE_PRIVATE)
                    .getLong(config.getAppWidgetProvidersPreferences()[i], config.getAppWidgetProvidersPreferencesDefaults()[i]);
            alarms.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + period, period, update);
        }
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent updateIntent(Context context, Class<?> provider, int[] ids) {
        Intent intent = new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        return PendingIntent.getBroadcast(context, provider.getName().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
