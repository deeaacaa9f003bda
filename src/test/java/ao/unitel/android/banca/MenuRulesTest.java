/*
 * Exercises the rules behind the options menu under Robolectric, each test against a local news
 * server built from the menu test data. The tests drive screens with MenuTest's helpers (pick,
 * tap, press, menuOf, searchCovers) and use AppStart to launch the app, follow started activities
 * and let queued work run. Some tests inspect menus built straight from MenuUtil or
 * onCreateOptionsMenu. Others go through dialogs, preferences and the database, so each test
 * relies on the fresh server and data set up before it.
 */
package ao.unitel.android.banca;

import static ao.unitel.android.banca.MenuTest.menuOf;
import static ao.unitel.android.banca.MenuTest.pick;
import static ao.unitel.android.banca.MenuTest.press;
import static ao.unitel.android.banca.MenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import java.io.File;
import ao.unitel.android.banca.activity.CoversGalleryActivity;
import ao.unitel.android.banca.activity.CoversPreviewActivity;
import ao.unitel.android.banca.activity.FavCoversGalleryActivity;
import ao.unitel.android.banca.activity.MediaActivity;
import ao.unitel.android.banca.activity.NewsActivity;
import ao.unitel.android.banca.activity.NewsDetailActivity;
import ao.unitel.android.banca.activity.PhotoDetailActivity;
import ao.unitel.android.banca.activity.PhotoGalleryActivity;
import ao.unitel.android.banca.model.Publication;
import ao.unitel.android.banca.utils.MenuUtil;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules under the menu, the error dialog, factory defaults and the About item. */
@RunWith(RobolectricTestRunner.class)
public class MenuRulesTest {
    private NewsServer server;

    @Before
    public void serve() throws Exception {
        // A fresh server per test means every test sees the same data; stop() releases it
        // afterwards so the next test can serve again.
        server = AppStart.serve(new File("src/test/data/menu"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void eachScreenDisablesItsOwnSectionAndLinksTheOthers() {
        // Each row pairs a screen class with the menu item of its own section; several screens
        // share one section, e.g. all three covers screens point at menu_item_covers.
        Object[][] screens = {
            {CoversPreviewActivity.class, R.id.menu_item_covers}, {CoversGalleryActivity.class, R.id.menu_item_covers},
            {FavCoversGalleryActivity.class, R.id.menu_item_covers}, {NewsActivity.class, R.id.menu_item_news},
            {NewsDetailActivity.class, R.id.menu_item_news}, {MediaActivity.class, R.id.menu_item_multimedia},
            {PhotoGalleryActivity.class, R.id.menu_item_multimedia}, {PhotoDetailActivity.class, R.id.menu_item_multimedia},
            {Settings.class, R.id.menu_item_settings}};
        int[] items = {R.id.menu_item_covers, R.id.menu_item_news, R.id.menu_item_multimedia, R.id.menu_item_settings};
        for (Object[] screen : screens) {
            // Only get() is called, so the activity is constructed but its lifecycle is not run;
            // the menu is then filled by MenuUtil.buildMenu directly, not through the activity's
            // own onCreateOptionsMenu.
            Activity activity = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)).get();
            // PopupMenu supplies a working Menu whose items keep their enabled state and intent,
            // which is all the assertions read.
            Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
            MenuUtil.buildMenu(menu, activity);
            for (int id : items) {
                MenuItem item = menu.findItem(id);
                String where = activity.getClass().getSimpleName() + " " + item.getTitle();
                // The own section is expected disabled and every other item enabled, e.g. for
                // NewsActivity: news false, covers, multimedia and settings true.
                assertEquals(where, id != (Integer) screen[1], item.isEnabled());
                // Every other item must carry an intent with FLAG_ACTIVITY_CLEAR_TOP; the own
                // section's item must have no intent or lack the flag.
                assertEquals(where, id != (Integer) screen[1], item.getIntent() != null
                        && (item.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            }
        }
    }

    @Test
    public void errorDialogSaysNetworkErrorWhenTheNetworkIsGoneAtTheEnd() throws Exception {
        // A search for "nada" ends in a failed download (see failedDownloadOffersRetryAndIgnore),
        // and the network is removed before that failure is reported.
        Activity covers = MenuTest.searchCovers("nada");
        ConnectivityManager connectivity = (ConnectivityManager) covers.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the failure must be reported as network_error rather than the
        // service_error shown while the network is up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The settle lets the pending request finish and its dialog appear after the network is
        // gone.
        AppStart.settle(1500);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(covers.getString(R.string.network_error), shadowOf(error).getMessage());
    }

    @Test
    public void factoryDefaultsClearRecordsCacheAndBothStoresOnlyWhenConfirmed() throws Exception {
        PreferenceActivity settings = (PreferenceActivity) pick(AppStart.launch(), R.id.menu_item_settings);
        // Row 1 is the widget checkbox; tapping it stores a preference, so the stores are not
        // empty before the reset.
        tap(settings.getListView(), 1);
        // A file in the cache directory makes the cache wipe observable.
        File cached = new File(settings.getCacheDir(), "cover.jpg");
        assertTrue(cached.createNewFile());
        // Row 7 asks for factory defaults and shows a confirmation dialog.
        tap(settings.getListView(), 7);
        // Declining must change nothing: the one "generalista" publication and the cache file both
        // stay.
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertEquals(1, Publication.getCursorForCategory("generalista").getCount());
        assertTrue(cached.exists());

        tap(settings.getListView(), 7);
        // Confirming removes the stored publications, the cache file, and the contents of both the
        // named preferences file and the default preferences.
        press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(0, Publication.getCursorForCategory("generalista").getCount());
        assertFalse(cached.exists());
        assertTrue(settings.getSharedPreferences(Settings.PREFS_NAME, 0).getAll().isEmpty());
        assertTrue(settings.getPreferenceManager().getSharedPreferences().getAll().isEmpty());
    }

    @Test
    public void aboutItemAppearsOnceAlsoWhereTheAdviceIsWoven() throws Exception {
        Activity covers = AppStart.launch();
        // Tapping the first cover area opens that cover's gallery, the second screen checked.
        covers.findViewById(R.id.click_area0).performClick();
        Activity gallery = AppStart.follow(covers);
        for (Activity screen : new Activity[] {covers, gallery}) {
            Menu menu = menuOf(screen);
            int about = 0;
            // The item is counted by id, so a menu that added About twice gives 2 and fails for
            // that screen.
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getItemId() == R.id.sapokit_menu_item_about) about++;
            assertEquals(screen.getClass().getSimpleName(), 1, about);
        }
    }
}
