/*
 * Drives the options menu, the About page, Settings, the loading and error dialogs, analytics
 * logging and ad placeholders as a user would, from the launched app against a local news server.
 * Its static helpers (pick, menuOf, tap, press, find, searchCovers) are shared with MenuRulesTest.
 * Each one performs a real UI action and then runs the main looper or lets AppStart settle, so the
 * caller sees its effects right away. Every test starts from AppStart.launch(), so screens are
 * always reached in the order a user would reach them.
 */
package ao.unitel.android.banca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import ao.unitel.android.banca.activity.AboutCustom;
import ao.unitel.android.banca.activity.CoversPreviewActivity;
import ao.unitel.android.banca.activity.MediaActivity;
import ao.unitel.android.banca.activity.NewsActivity;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Options menu, About, Settings, the loading and error dialogs, analytics and ads, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private NewsServer server;

    @Before
    public void serve() throws Exception {
        server = AppStart.serve(new File("src/test/data/menu"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Presses an options menu item as the window does and returns the screen it started. */
    static Activity pick(Activity screen, int itemId) throws Exception {
        // performPanelIdentifierAction is what the window calls when an options item is chosen; it
        // returns true only if the activity handled the id. AppStart.follow then returns the
        // activity that was started.
        assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0));
        return AppStart.follow(screen);
    }

    static Menu menuOf(Activity screen) {
        // A new menu is filled by the activity's own onCreateOptionsMenu, so it shows exactly the
        // items the screen adds, without opening the panel.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps row i of a list (a preference, a news item). */
    static void tap(ListView list, int i) {
        // getView with a null convertView builds a fresh row for the click, and the adapter's id
        // is passed as a real tap would pass it. Idling the main looper runs the posted work, such
        // as showing a dialog or saving a preference, before the caller asserts.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given string.
     * contentEquals also matches styled CharSequence text, and the method returns null when
     * nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // The instanceof check in the loop condition stops the search at views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static Activity searchCovers(String query) throws Exception {
        Activity covers = AppStart.launch();
        // This opens the search box; the settle lets it appear before the text is typed.
        covers.onSearchRequested();
        AppStart.settle(1000);
        ((EditText) covers.findViewById(R.id.search_text_box)).setText(query);
        covers.findViewById(R.id.search_submit).performClick();
        // The method returns right after submitting, while the download is still running, so
        // callers can still see the progress dialog.
        return covers;
    }

    @Test
    public void optionsMenuOpensEachSection() throws Exception {
        // Each section is opened from the previous one's menu, so every screen's menu is shown to
        // reach every other section.
        Activity news = pick(AppStart.launch(), R.id.menu_item_news);
        assertTrue(news instanceof NewsActivity);
        Activity media = pick(news, R.id.menu_item_multimedia);
        assertTrue(media instanceof MediaActivity);
        Activity settings = pick(media, R.id.menu_item_settings);
        assertTrue(settings instanceof Settings);
        assertTrue(pick(settings, R.id.menu_item_covers) instanceof CoversPreviewActivity);
    }

    @Test
    public void aboutShowsTheAboutPageWithTheSpinnerWhileItLoads() throws Exception {
        Activity about = pick(AppStart.launch(), R.id.sapokit_menu_item_about);
        assertTrue(about instanceof AboutCustom);
        WebView web = (WebView) about.findViewById(R.id.webviewAbout);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(about.getString(R.string.sapokit_about_url), url);
        // The spinner is the window's built-in indeterminate progress view, looked up by name in
        // the android package.
        View spinner = about.getWindow().getDecorView()
                .findViewById(about.getResources().getIdentifier("progress_circular", "id", "android"));
        // Robolectric's web view loads nothing: its client gets the page's start and end as a browser would give them.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Only "not visible" is required, so either GONE or INVISIBLE passes.
        assertFalse(spinner.getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsStoreTheirValuesAndScheduleTheCoversUpdate() throws Exception {
        PreferenceActivity settings = (PreferenceActivity) pick(AppStart.launch(), R.id.menu_item_settings);
        SharedPreferences prefs = settings.getSharedPreferences(Settings.PREFS_NAME, 0);
        ListView list = settings.getListView();
        // Not a system app: the box starts ticked, as the covers widget sees it.
        assertTrue(AppStart.screenText(settings).contains(settings.getString(R.string.settings_widget_activation_yes)));
        tap(list, 1);
        // The default passed to getBoolean is true, so only a stored false passes, i.e. the tap
        // really turned the widget off.
        assertFalse(prefs.getBoolean(Settings.PRF_COVER_WIDGET_IS_ACTIVE, true));

        tap(list, 2);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:15 is stored as minutes after midnight: 9 × 60 + 15 = 555.
        time.updateTime(9, 15);
        press(time, Dialog.BUTTON_POSITIVE);
        assertEquals(555, prefs.getInt("prf_covers_update_time", 0));
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // Saving the time also schedules a repeating alarm at the default update frequency; only
        // the first scheduled alarm is read.
        assertEquals(Settings.PRF_COVER_UPDATE_FREQUENCY_DEFAULT, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());

        tap(list, 3);
        Dialog rotation = ShadowDialog.getLatestDialog();
        // The increment button of the minutes picker, one step up; the result is stored as a long
        // in milliseconds.
        rotation.findViewById(R.id.min_picker).findViewById(R.id.increment).performClick();
        press(rotation, Dialog.BUTTON_POSITIVE);
        assertEquals(90000, prefs.getLong(Settings.PRF_COVER_ROTATION_TIME, 0));

        tap(list, 5);
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time picker serves as a duration here: 1 h 45 becomes 1 × 60 + 45 = 105 minutes.
        time.updateTime(1, 45);
        press(time, Dialog.BUTTON_POSITIVE);
        assertEquals(105, prefs.getInt("prf_news_update_frequency", 0));

        tap(list, 6);
        rotation = ShadowDialog.getLatestDialog();
        // One step down on the seconds picker, read back as milliseconds.
        rotation.findViewById(R.id.sec_picker).findViewById(R.id.decrement).performClick();
        press(rotation, Dialog.BUTTON_POSITIVE);
        assertEquals(19000, prefs.getLong(Settings.PRF_NEWS_ROTATION_FREQUENCY, 0));
    }

    @Test
    public void failedDownloadOffersRetryAndIgnore() throws Exception {
        searchCovers("nada");
        Dialog progress = ShadowDialog.getLatestDialog();
        // While the download runs, a progress dialog is the latest dialog and is showing.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AppStart.settle(1500);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The progress dialog must be dismissed before the error appears.
        assertFalse(progress.isShowing());
        // With the network still up, the failure is reported as service_error.
        assertEquals(error.getContext().getString(R.string.service_error), shadowOf(error).getMessage());

        // The positive button retries: the new request fails again and must raise a new dialog,
        // not reuse the old one.
        press(error, Dialog.BUTTON_POSITIVE);
        AppStart.settle(1500);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(error, again);
        // The negative button ignores the failure and only dismisses the dialog.
        press(again, Dialog.BUTTON_NEGATIVE);
        assertFalse(again.isShowing());
    }

    @Test
    public void analyticsReachTheLogThroughTheBancaFacade() throws Exception {
        Activity covers = AppStart.launch();
        covers.findViewById(R.id.click_area0).performClick();
        Activity gallery = AppStart.follow(covers);
        // Stopping a screen is what sends its view duration event, so each screen is stopped after
        // the next one is reached.
        new Instrumentation().callActivityOnStop(covers);
        Activity media = pick(gallery, R.id.menu_item_multimedia);
        new Instrumentation().callActivityOnStop(gallery);
        new Instrumentation().callActivityOnStop(media);
        StringBuilder log = new StringBuilder();
        // All messages logged under the analytics tag are joined one per line, so the assertions
        // can search the whole sequence.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SapoAnalytics")) log.append(item.msg).append('\n');
        String events = log.toString();
        assertTrue(events, events.contains("sendView [section=Covers, category=Nacional, page_name=Covers Nacional]"));
        assertTrue(events, events.contains("sendClickCover [section=Covers, category=Nacional, producer=Folha Alfa]"));
        // The covers detail duration varies from run to run, so only the event name and its
        // parameters are checked.
        assertTrue(events, events.contains("sendViewDuration") && events.contains("[section=Covers, page_name=Covers Detail]"));
        // MediaActivity never starts its tracker's timer.
        assertTrue(events, events.contains("sendViewDuration 0 [section=Multimedia, page_name=Multimedia]"));
    }

    @Test
    public void annotatedScreensShowTheAdPlaceholder() throws Exception {
        Activity covers = AppStart.launch();
        // Annotated screens show an ad placeholder reading "Ad: " followed by the ad service
        // string; the covers screen uses the general one.
        assertTrue(AppStart.screenText(covers).contains("Ad: " + covers.getString(R.string.serviceAdsGeneral)));
        // Choosing the Desporto category makes the next gallery's ad placeholder use the sports
        // string; the settle lets the category load first.
        find(covers.getWindow().getDecorView(), "Desporto").performClick();
        AppStart.settle(2000);
        covers.findViewById(R.id.click_area0).performClick();
        Activity gallery = AppStart.follow(covers);
        assertTrue(AppStart.screenText(gallery).contains("Ad: " + covers.getString(R.string.serviceAdsSports)));
    }
}
