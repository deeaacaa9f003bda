/*
 * Helpers that let a Robolectric test act as the home screen for the app's widgets. place binds an
 * id and sends the first update. update, broadcast, fire and click all end in runServices, so
 * every service the app starts has finished before the call returns. view and text read the views
 * the manager holds for an id, open returns the activity a tap starts, and configure drives a
 * setup screen. newProcess resets static fields that would otherwise carry over between tests in
 * one JVM, so each test calls it first.
 */
package ao.unitel.android.banca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import ao.unitel.android.banca.appwidget.CoversWidgetService;
import ao.unitel.android.banca.appwidget.NewsWidgetService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the home screen: binds widget ids to providers, hands the host's broadcasts to the
 * provider they name, runs the services the app starts and fires its alarms.
 */
final class WidgetHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app());
    }

    /** A widget dropped on the home screen: the id bound to the provider, and the host's first update. */
    static int place(Class<?> provider, int id) throws Exception {
        // Binding before the update lets the manager keep the views the provider sets for this id.
        shadowOf(manager()).bindAppWidgetId(id, new ComponentName(app(), provider));
        update(provider, id);
        return id;
    }

    /** The host's APPWIDGET_UPDATE for these ids of the provider, and the services it starts. */
    static void update(Class<?> provider, int... ids) throws Exception {
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /**
     * An explicit broadcast reaches only the receiver it names (Robolectric would also hand it to every
     * other receiver of the action), then the started services run.
     */
    static void deliver(Intent intent) throws Exception {
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(app(), intent);
        // Runs the services the receiver started, so their effects are visible when deliver
        // returns.
        runServices();
    }

    /** Runs every started service intent to its end on the service's own worker thread. */
    static void runServices() throws Exception {
        // Android's widget service drops updates for an id it never gave out (the daily update's intent
        // names none); Robolectric's throws, unless the id has an entry, here one of no provider.
        shadowOf(manager()).bindAppWidgetId(AppWidgetManager.INVALID_APPWIDGET_ID, null);
        // Work already posted to the main thread runs first, since it can start more services.
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes one started service. A service started while another runs joins the
        // queue for a later pass, so the loop ends only when nothing is left.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            // The class comes from the intent's component, so every started service intent must be
            // explicit.
            Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes no flags and start id 1, which drives the service's
            // onStartCommand.
            ServiceController<? extends Service> service = Robolectric.buildService(cls, i).create().startCommand(0, 1);
            // The service keeps its worker looper in mServiceLooper; idling that looper runs the
            // queued intent to completion before the service is destroyed.
            shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            // After the service is destroyed, the main looper is idled again for anything it
            // posted.
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A system broadcast (screen on/off, network change) to the receivers the app registered. */
    static void broadcast(String action) throws Exception {
        // An implicit intent, so it reaches every receiver registered for the action.
        app().sendBroadcast(new Intent(action));
        runServices();
    }

    static List<ScheduledAlarm> alarms() {
        // Tests take get(0) as the alarm they want, so they rely on this list's order.
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Fires the alarm as AlarmManager does: its broadcast to the receiver it names, or its service. */
    static void fire(ScheduledAlarm alarm) throws Exception {
        PendingIntent operation = alarm.operation;
        // A copy of the saved intent, so delivering it leaves the one the alarm holds unchanged.
        Intent intent = new Intent(shadowOf(operation).getSavedIntent());
        // A broadcast alarm goes only to the receiver its intent names, through deliver; any other
        // alarm is treated as a service start.
        if (shadowOf(operation).isBroadcast()) deliver(intent);
        else {
            app().startService(intent);
            runServices();
        }
    }

    static View view(int widgetId) {
        // Null while nothing has been set for the id, which the daily update test relies on.
        return shadowOf(manager()).getViewFor(widgetId);
    }

    static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Taps a view of the widget and returns the screen the tap opens. */
    static Intent open(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        // Each call takes the next started activity from the queue, so one tap must precede each
        // call; it is null if the tap started none.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The launcher's APPWIDGET_CONFIGURE screen for a new widget, shown with its category dialog. */
    static ActivityController<? extends Activity> configure(Class<? extends Activity> screen, int widgetId) {
        // setup takes the activity through create, start and resume, so its category dialog is
        // already shown on return.
        return Robolectric.buildActivity(screen, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
    }

    /** A widget's own preferences file. */
    static SharedPreferences prefs(Class<?> provider, int widgetId) {
        // The name is the provider's class name followed by the id, so tests read and write the
        // file the widget's settings live in.
        return app().getSharedPreferences(provider.getName() + widgetId, 0);
    }

    /** Static state lives as long as the process (the services' clocks, the network flag): each test starts a new one. */
    static void newProcess() {
        // Fields are named by string, so a renamed field fails here only at run time.
        ReflectionHelpers.setStaticField(BroadcastReceiverRouter.class, "CONNECTED_PREVIOUSLY", false);
        ReflectionHelpers.setStaticField(CoversWidgetService.class, "mLastUpdateTime", 0L);
        ReflectionHelpers.setStaticField(NewsWidgetService.class, "mLastUpdateTime", 0L);
    }

    /** Taps a view of the widget and runs what the tap started. */
    static void click(int widgetId, int viewId) throws Exception {
        // The same tap as open, but it runs the started services instead of returning a screen.
        view(widgetId).findViewById(viewId).performClick();
        runServices();
    }
}
