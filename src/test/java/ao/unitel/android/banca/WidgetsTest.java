/*
 * Drives the covers and news widgets end to end on the widgets data set through WidgetHost. It
 * covers placing and stepping, pausing, setup through the category dialog, rotation alarms tied to
 * the screen, and the daily covers update. cover taps the image and takes the paper name from the
 * gallery intent the tap starts. image takes the bitmap from the cover view. WidgetsRulesTest also
 * uses cover. Each test resets static state with newProcess and gets its own server.
 */
package ao.unitel.android.banca;

import static ao.unitel.android.banca.WidgetHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import ao.unitel.android.banca.activity.CoversGalleryActivity;
import ao.unitel.android.banca.activity.NewsDetailActivity;
import ao.unitel.android.banca.covers.widget.CoversWidgetConfiguration;
import ao.unitel.android.banca.covers.widget.CoversWidgetProvider;
import ao.unitel.android.banca.covers.widget.CoversWidgetProviderGeral;
import ao.unitel.android.banca.latest.widget.LatestGeneralNewsWidgetProvider;
import ao.unitel.android.banca.latest.widget.LatestNewsWidgetConfigure;
import ao.unitel.android.banca.latest.widget.LatestNewsWidgetProvider;
import ao.unitel.android.banca.model.NewsNormalGeneral;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;

/** The home-screen widgets, placed and run by Robolectric's widget host against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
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

    static String cover(int id) {
        // Each call takes the next started activity, so it must directly follow the state to be
        // read; starting any other activity fails the assert.
        Intent gallery = open(id, R.id.iv_cover);
        assertEquals(CoversGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        return gallery.getStringExtra("pubName");
    }

    static Bitmap image(int id) {
        // The cover view must hold a BitmapDrawable; any other drawable makes the cast throw.
        return ((BitmapDrawable) ((ImageView) view(id).findViewById(R.id.iv_cover)).getDrawable()).getBitmap();
    }

    @Test
    public void coversWidgetShowsStepsPausesAndOpensTheCover() throws Exception {
        int id = place(CoversWidgetProviderGeral.class, 1);
        assertEquals("Folha Alfa", cover(id));
        Bitmap alfa = image(id);
        // The shown bitmap is scaled to the portrait width dimension, truncated to whole pixels.
        assertEquals((int) app().getResources().getDimension(R.dimen.covers_widget_portrait_width), alfa.getWidth());
        // The pixel at (5, 5) is sampled; high red with low green identifies the first cover's
        // image.
        assertTrue("red cover a.png", Color.red(alfa.getPixel(5, 5)) > 150 && Color.green(alfa.getPixel(5, 5)) < 90);

        click(id, R.id.ib_next);
        assertEquals("Folha Beta", cover(id));
        assertTrue("green cover b.png", Color.green(image(id).getPixel(5, 5)) > 120);

        // The first sync tap pauses the widget: the paused layout shows and the active one is
        // gone. The second tap resumes it. Refresh then brings the active layout back on the same
        // cover, Beta, without restarting at Alfa.
        click(id, R.id.ib_sync);
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.covers_widget_paused_layout).getVisibility());
        assertEquals(View.GONE, view(id).findViewById(R.id.covers_widget_active_layout).getVisibility());
        click(id, R.id.ib_sync);
        click(id, R.id.ib_refresh);
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.covers_widget_active_layout).getVisibility());
        assertEquals("Folha Beta", cover(id));
    }

    @Test
    public void coversSetUpStoresThePickedCategoryAndShowsIt() throws Exception {
        int id = place(CoversWidgetProvider.class, 2);
        ActivityController<? extends Activity> screen = configure(CoversWidgetConfiguration.class, id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists exactly the covers category names, in resource order.
        assertArrayEquals(app().getResources().getStringArray(R.array.covers_categories_names), shadowOf(dialog).getItems());
        // Item 2 is the third entry, and below it must be stored as the key desporto.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        screen.pause().stop().destroy();
        runServices();
        assertEquals("desporto", prefs(CoversWidgetProvider.class, id).getString("prf_pub_category", null));
        // Delta has no image, so the notes show the no-image message, two line breaks and the
        // quoted paper name.
        assertEquals(app().getString(R.string.covers_widget_no_image) + "\n\n'Folha Delta'", text(id, R.id.tv_cover_notes));
    }

    @Test
    public void newsWidgetShowsStepsAndOpensTheArticle() throws Exception {
        int id = place(LatestGeneralNewsWidgetProvider.class, 3);
        // The general widget shows the label Geral and its first article, whose details end with
        // the paper's name.
        assertEquals("Geral", text(id, R.id.category));
        assertEquals("Cimeira debate portos", text(id, R.id.title));
        assertTrue(text(id, R.id.details), text(id, R.id.details).endsWith("Folha Beta"));
        click(id, R.id.ib_next);
        assertEquals("Clube vence a taça", text(id, R.id.title));
        click(id, R.id.ib_previous);
        // Next then previous returns to the first article, so the tap opens that one.
        Intent article = open(id, R.id.news_text);
        assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
        // The general widget sends "%" as categoryKey; newsId must find the stored
        // NewsNormalGeneral row with the shown title.
        assertEquals("%", article.getStringExtra("categoryKey"));
        long newsId = article.getLongExtra("newsId", -1);
        assertEquals("Cimeira debate portos", ActiveRecord.findById(NewsNormalGeneral.class, newsId).getTitle());
    }

    @Test
    public void newsSetUpStoresThePickedCategoryAndShowsItsNews() throws Exception {
        int id = place(LatestNewsWidgetProvider.class, 4);
        ActivityController<? extends Activity> screen = configure(LatestNewsWidgetConfigure.class, id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(app().getResources().getStringArray(R.array.news_categories_names_widgets), shadowOf(dialog).getItems());
        // Item 2 of the news list is stored as Mundo, and its first article is the same one the
        // general widget starts with.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        screen.pause().stop().destroy();
        runServices();
        assertEquals("Mundo", prefs(LatestNewsWidgetProvider.class, id).getString("prf_pub_category", null));
        assertEquals("Mundo", text(id, R.id.category));
        assertEquals("Cimeira debate portos", text(id, R.id.title));
    }

    @Test
    public void rotationAlarmsFollowTheScreenAndStepTheWidgets() throws Exception {
        int covers = place(CoversWidgetProviderGeral.class, 5);
        int news = place(LatestGeneralNewsWidgetProvider.class, 6);
        // The covers rotation time is stored before the screen broadcasts so the new alarm picks
        // it up.
        app().getSharedPreferences(Settings.PREFS_NAME, 0).edit().putLong("prf_covers_rotation_time", 45000).commit();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // After screen off no rotation alarm is scheduled.
        assertTrue(alarms().isEmpty());
        broadcast(Intent.ACTION_SCREEN_ON);
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            // The covers alarm is told apart by its target class name containing Covers. It must
            // repeat at the stored 45000 ms and the news alarm at 20000 ms. Each alarm is fired
            // once, so each widget steps one place.
            assertEquals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().contains("Covers") ? 45000 : 20000, alarm.interval);
            fire(alarm);
        }
        assertEquals("Folha Beta", cover(covers));
        assertEquals("Clube vence a taça", text(news, R.id.title));
    }

    @Test
    public void dailyUpdateDownloadsEveryCoversWidgetsCategory() throws Exception {
        int geral = 7, sports = 8;
        // Ids are bound without an update, so neither widget has a view until the daily run.
        shadowOf(manager()).bindAppWidgetId(geral, new ComponentName(app(), CoversWidgetProviderGeral.class));
        shadowOf(manager()).bindAppWidgetId(sports, new ComponentName(app(), CoversWidgetProvider.class));
        prefs(CoversWidgetProvider.class, sports).edit().putString("prf_pub_category", "desporto").commit();
        // 9 * 60 + 30 is 570 minutes after midnight, 09:30; the trigger time below is read back as
        // hour * 60 + minute to compare.
        app().getSharedPreferences(Settings.PREFS_NAME, 0).edit().putInt("prf_covers_update_time", 9 * 60 + 30).commit();
        // A connectivity change is what schedules the daily alarm in this test.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        ScheduledAlarm daily = alarms().get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        assertEquals(9 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // 24 * 3600000 ms is one day.
        assertEquals(24 * 3600000L, daily.interval);
        assertNull(view(geral));
        // Firing it downloads each bound covers widget's category. Geral then shows Alfa, sports
        // shows Delta in its notes, and a last-run time is stored.
        fire(daily);
        assertEquals("Folha Alfa", cover(geral));
        assertTrue(text(sports, R.id.tv_cover_notes).contains("Folha Delta"));
        assertTrue(app().getSharedPreferences(Settings.PREFS_NAME, 0).contains("prf_covers_lastrun_time"));
    }
}
