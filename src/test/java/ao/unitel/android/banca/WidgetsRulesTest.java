/*
 * Checks the rules behind the widgets on the widgets data set. Stepping past either end wraps
 * around. A rotation alarm right after a tap is skipped until the covers service's minimum wait
 * has passed. A widget whose setup was cancelled loses its settings and gets neither updates nor
 * alarms, and news are downloaded again only after the stored interval. The covers widget shows
 * its own messages for an empty category and for no favourites. Each test calls newProcess first,
 * so static clocks and the network flag of an earlier test do not change the outcome.
 */
package ao.unitel.android.banca;

import static ao.unitel.android.banca.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import java.io.File;
import ao.unitel.android.banca.activity.FavCoversGalleryActivity;
import ao.unitel.android.banca.appwidget.CoversWidgetService;
import ao.unitel.android.banca.covers.widget.CoversWidgetConfiguration;
import ao.unitel.android.banca.covers.widget.CoversWidgetProvider;
import ao.unitel.android.banca.covers.widget.CoversWidgetProviderGeral;
import ao.unitel.android.banca.latest.widget.LatestGeneralNewsWidgetProvider;
import ao.unitel.android.banca.model.NewspapersApiProxy;
import ao.unitel.android.banca.model.Publication;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The rules under the widgets: wrap-around, the rotation skip, deleted widgets, the news interval, the messages. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsRulesTest {
    private NewsServer server;

    @Before
    public void serve() throws Exception {
        newProcess();
        server = AppStart.serve(new File("src/test/data/widgets"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void nextAndPreviousWrapAround() throws Exception {
        int covers = place(CoversWidgetProviderGeral.class, 1);
        // From the first cover, previous goes to the last one, Folha Gama, and next from there
        // returns to the first.
        click(covers, R.id.ib_previous);
        assertEquals("Folha Gama", WidgetsTest.cover(covers));
        click(covers, R.id.ib_next);
        assertEquals("Folha Alfa", WidgetsTest.cover(covers));

        int news = place(LatestGeneralNewsWidgetProvider.class, 2);
        click(news, R.id.ib_next);
        assertEquals("Clube vence a taça", text(news, R.id.title));
        click(news, R.id.ib_next);
        assertEquals("Ponte nova abre ao trânsito", text(news, R.id.title));
        click(news, R.id.ib_previous);
        assertEquals("Clube vence a taça", text(news, R.id.title));
    }

    @Test
    public void rotationWaitsTheMinimumTimeAfterATap() throws Exception {
        int id = place(CoversWidgetProviderGeral.class, 3);
        click(id, R.id.ib_next);
        // Turning the screen on schedules the rotation alarm that the fire below uses.
        broadcast(Intent.ACTION_SCREEN_ON);
        fire(alarms().get(0));
        // The tap has just set the service's last-update clock, so an alarm fired at once leaves
        // Beta on screen.
        assertEquals("a rotation right after a tap is skipped", "Folha Beta", WidgetsTest.cover(id));
        long min = app().getResources().getInteger(R.attr.prf_covers_min_update_time);
        // Moving mLastUpdateTime back by the minimum plus one second makes the next alarm count as
        // late enough, so it steps to Gama.
        ReflectionHelpers.setStaticField(CoversWidgetService.class, "mLastUpdateTime", System.currentTimeMillis() - min - 1000);
        fire(alarms().get(0));
        assertEquals("Folha Gama", WidgetsTest.cover(id));
    }

    @Test
    public void aWidgetWhoseSetUpWasCancelledGetsNoUpdates() throws Exception {
        int id = place(CoversWidgetProvider.class, 4);
        ActivityController<? extends Activity> screen = configure(CoversWidgetConfiguration.class, id);
        // The negative button cancels the setup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runServices();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        // Taking the screen through pause, stop and destroy lets its closing work run; runServices
        // then drains anything that work started.
        screen.pause().stop().destroy();
        runServices();
        // An empty preferences file shows the widget's settings were removed.
        assertTrue("the widget's settings are gone", prefs(CoversWidgetProvider.class, id).getAll().isEmpty());
        update(CoversWidgetProvider.class, id);
        // A fresh APPWIDGET_UPDATE for the id must leave the file empty, showing the provider
        // skipped the id.
        assertTrue("no update ran", prefs(CoversWidgetProvider.class, id).getAll().isEmpty());
        broadcast(Intent.ACTION_SCREEN_ON);
        // With its only widget cancelled, turning the screen on schedules no rotation.
        assertTrue("no rotation alarm", alarms().isEmpty());
    }

    @Test
    public void newsAreDownloadedAgainAfterTheStoredInterval() throws Exception {
        int id = place(LatestGeneralNewsWidgetProvider.class, 5);
        SharedPreferences settings = app().getSharedPreferences(Settings.PREFS_NAME, 0);
        // The stored last run is set 120000 ms, two minutes, in the past.
        long twoMinutesAgo = System.currentTimeMillis() - 120000;
        settings.edit().putInt("prf_news_update_frequency", 5).putLong("prf_news_lastrun_time", twoMinutesAgo).commit();
        click(id, R.id.ib_next);
        // Two minutes is under the five-minute interval, so the tap downloads nothing and the
        // last-run time is unchanged.
        assertEquals("within 5 minutes", twoMinutesAgo, settings.getLong("prf_news_lastrun_time", 0));
        settings.edit().putInt("prf_news_update_frequency", 1).commit();
        // With a one-minute interval the same two minutes suffice, so the tap downloads and moves
        // the last-run time forward.
        click(id, R.id.ib_next);
        assertTrue("after 1 minute", settings.getLong("prf_news_lastrun_time", 0) > twoMinutesAgo);
    }

    @Test
    public void coversWidgetMessagesAndFavourites() throws Exception {
        int none = place(CoversWidgetProvider.class, 6);
        // With economia the refresh finds no covers, so the notes show the no-data message.
        prefs(CoversWidgetProvider.class, none).edit().putString("prf_pub_category", "economia").commit();
        click(none, R.id.ib_refresh);
        assertEquals(app().getString(R.string.covers_widget_no_data), text(none, R.id.tv_cover_notes));

        prefs(CoversWidgetProvider.class, none).edit().putString("prf_pub_category", "favoritos").commit();
        // With no favourite stored, the favourites category shows its own message.
        click(none, R.id.ib_next);
        assertEquals(app().getString(R.string.covers_widget_no_favorites), text(none, R.id.tv_cover_notes));

        // get(true, true) downloads generalista; index 1, Folha Beta, is marked and saved as the
        // only favourite.
        Publication beta = new NewspapersApiProxy(app()).category("generalista").get(true, true)[1];
        beta.setFavorite(true);
        beta.save();
        click(none, R.id.ib_next);
        // A tap on a favourites cover opens the favourites gallery rather than the plain one, and
        // passes the paper's name.
        Intent gallery = open(none, R.id.iv_cover);
        assertEquals(FavCoversGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("Folha Beta", gallery.getStringExtra("pubName"));
    }
}
