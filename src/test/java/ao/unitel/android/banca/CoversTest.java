/*
 * Runs the covers screens end to end in Robolectric with native graphics. Each test starts the app
 * from its launcher against a server that AppStart starts on the covers data. The static helpers
 * are shared with CoversRulesTest. open launches the app and waits for the first tab, tab and
 * openCover click through the UI, refresh goes through the options menu, and drag, tap and pinch
 * build raw multi-pointer MotionEvents. Actions end with AppStart.settle, and shows polls the
 * screen text instead of asserting at once, because covers appear only after their downloads.
 */
package ao.unitel.android.banca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import ao.unitel.android.banca.activity.CoversGalleryActivity;
import ao.unitel.android.banca.activity.FavCoversGalleryActivity;
import ao.unitel.android.banca.adapters.CoversViewHolder;
import ao.unitel.android.banca.model.Publication;
import ao.unitel.android.banca.ui.MyTouchAsyncImageView;
import com.android.internal.view.menu.MenuBuilder;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.widget.AwesomeGallery;

/** The covers jobs, each from the app's start, against the stand-in server on src/test/data/covers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoversTest {
    /**
     * A relative path, so the tests must run with the project directory as the working directory.
     */
    static final File DATA = new File("src/test/data/covers");
    /**
     * The four tap targets of a shown row, in order; openCover's slot 0 to 3 is a cover's place
     * within the current row.
     */
    static final int[] SLOTS = { R.id.click_area0, R.id.click_area1, R.id.click_area2, R.id.click_area3 };
    /**
     * Reassigned in the refresh test when the data changes, so stop stops whichever server was
     * started last.
     */
    NewsServer server;

    @Before
    public void serve() throws Exception {
        server = AppStart.serve(DATA);
    }

    @After
    public void stop() {
        AppStart.closeAll();
        server.stop();
    }

    static Activity open() throws Exception {
        // Fails the test early unless the default tab's first publication appears, so every caller
        // starts from a loaded screen.
        Activity covers = AppStart.launch();
        assertTrue(shows(covers, "Jornal Alfa"));
        return covers;
    }

    /**
     * Clicks the tab strip child at index + 1, so tab 0 is child 1; in these tests index 1 is
     * favourites, and 3 and 12 are other categories.
     */
    static void tab(Activity covers, int index) throws Exception {
        ((ViewGroup) covers.findViewById(R.id.horizontal_gallery_container)).getChildAt(index + 1).performClick();
        AppStart.settle(1500);
    }

    static Activity openCover(Activity covers, int slot) throws Exception {
        covers.findViewById(SLOTS[slot]).performClick();
        // follow returns the activity the click started, so the slot must hold a cover for a
        // gallery to open.
        Activity gallery = AppStart.follow(covers);
        AppStart.settle(1500);
        return gallery;
    }

    static void refresh(Activity covers) throws Exception {
        // Builds the menu by hand and calls onCreateOptionsMenu directly, then fires refresh by
        // id; the visibility check fails the test if the screen hides refresh.
        Menu menu = new MenuBuilder(covers);
        covers.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.refresh).isVisible());
        menu.performIdentifierAction(R.id.refresh, 0);
        AppStart.settle(1500);
    }

    static String text(Activity a) {
        return AppStart.screenText(a);
    }

    /** Waits up to 6 s for all the texts to be on screen. */
    static boolean shows(Activity a, String... texts) throws Exception {
        // Tries 30 times with a 200 ms settle after each try, which makes the 6 s; on failure the
        // final screen text goes to stderr to show what was there instead.
        for (int i = 0; i < 30; i++, AppStart.settle(200)) {
            String screen = text(a);
            // Every text must appear in the same snapshot, not across different polls.
            if (java.util.Arrays.stream(texts).allMatch(screen::contains)) return true;
        }
        System.err.println(text(a));
        return false;
    }

    /** Remote ids of the rows stored from search and by-id answers. */
    static List<String> searchRows() {
        List<String> ids = new ArrayList<>();
        // Only rows stored with mainSubject SEARCH count, so an empty list means no search or
        // by-id answer was saved.
        for (Publication p : ActiveRecord.cursorToEntities(Publication.class,
                ActiveRecord.findCursorBySelection(Publication.class, "mainSubject='SEARCH'"), true)) ids.add(p.getRemoteId());
        return ids;
    }

    static void touch(Activity a, long t, int action, float... xy) {
        // xy holds x, y pairs, so n is the pointer count and an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0 to n-1 in array order; pinch's POINTER_DOWN and POINTER_UP with
            // index 1 act on the second pair.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        // Down time and event time are both t; the event goes through the activity's
        // dispatchTouchEvent, so its own routing and the views' gesture handling both see it.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void drag(Activity a, float from, float to) throws Exception {
        long t = SystemClock.uptimeMillis();
        // A down at from, five moves each a fifth of the way 10 ms apart, and an up at 60 ms, all
        // at y 250; drag(250, 50) passes 210, 170, 130, 90 and 50, a leftward swipe.
        touch(a, t, MotionEvent.ACTION_DOWN, from, 250);
        for (int i = 1; i <= 5; i++) touch(a, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 250);
        touch(a, t + 60, MotionEvent.ACTION_UP, to, 250);
        AppStart.settle(500);
    }

    static void tap(Activity a) throws Exception {
        long t = SystemClock.uptimeMillis();
        // A 50 ms press with no movement at 160, 300, well within the platform's long-press
        // timeout, so it reads as a tap.
        touch(a, t, MotionEvent.ACTION_DOWN, 160, 300);
        touch(a, t + 50, MotionEvent.ACTION_UP, 160, 300);
        AppStart.settle(1000);
    }

    static void pinch(Activity a) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Two fingers start 120 px apart at y 300; eight moves push each 10 px further out, ending
        // at 20 and 300, 280 px apart, which spreads them and zooms in.
        touch(a, t, MotionEvent.ACTION_DOWN, 100, 300);
        // Index 1 shifted into the action marks the second pointer as the one going down; the
        // second pointer is also lifted before the first.
        touch(a, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 220, 300);
        for (int i = 1; i <= 8; i++) touch(a, t + 20 * i, MotionEvent.ACTION_MOVE, 100 - 10 * i, 300, 220 + 10 * i, 300);
        touch(a, t + 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 300, 300, 300);
        touch(a, t + 220, MotionEvent.ACTION_UP, 20, 300);
        AppStart.settle(1000);
    }

    /** The search key: Android asks the screen with onSearchRequested (Robolectric has no key policy to route it). */
    static void searchKey(Activity a) throws Exception {
        a.onSearchRequested();
        AppStart.settle(500);
    }

    static int favIcon(Activity gallery) {
        // Reads which drawable resource the fav button was last given, so tests can compare it
        // with btn_fav_on and btn_fav_off.
        return shadowOf(((ImageButton) gallery.findViewById(R.id.btn_fav)).getDrawable()).getCreatedFromResId();
    }

    static int toolbar(Activity gallery) {
        return gallery.findViewById(R.id.toolbar).getVisibility();
    }

    @Test
    public void categoryTabsShowTheirCoversAndSwipingPagesTheRows() throws Exception {
        Activity covers = open();
        AwesomeGallery rows = covers.findViewById(R.id.gallery);
        assertEquals("5 covers, 4 a row", 2, rows.getCount());
        assertTrue(shows(covers, "< Generalista >", "Gazeta Eco"));
        // A leftward drag moves the gallery to the second row; the pager's private page field is
        // then read by reflection to check it moved too.
        drag(covers, 250, 50);
        assertEquals(1, rows.getSelectedItemPosition());
        java.lang.reflect.Field page = covers.findViewById(R.id.pager).getClass().getDeclaredField("page");
        page.setAccessible(true);
        assertEquals("the pager follows", 1, page.getInt(covers.findViewById(R.id.pager)));

        // Each tab switch must replace the covers rather than add to them, hence the checks that
        // the previous tab's text is gone.
        tab(covers, 3);
        assertTrue(shows(covers, "Bola Viva"));
        assertFalse(text(covers).contains("Jornal Alfa"));
        tab(covers, 12);
        assertTrue(shows(covers, "< Brasil >", "Folha do Rio"));
        assertFalse(text(covers).contains("Bola Viva"));
    }

    @Test
    public void favouritesTabShowsTheMarkedCoversAskedForByTheirIds() throws Exception {
        Activity covers = open();
        // Marks the second cover of the first tab from its gallery before the favourites tab is
        // opened.
        openCover(covers, 1).findViewById(R.id.btn_fav).performClick();
        tab(covers, 1);
        assertTrue(shows(covers, "Jornal Beta"));
        assertFalse(text(covers).contains("Jornal Alfa"));
        // The favourites tab asks the server for the marked ids, and the answer is stored as
        // SEARCH rows, one here for the one marked cover.
        assertEquals(List.of("j-beta"), searchRows());
        Activity gallery = openCover(covers, 0);
        // A cover opened from favourites starts the favourites gallery class, not the ordinary
        // one.
        assertTrue(gallery instanceof FavCoversGalleryActivity);
        assertTrue(shows(gallery, "Jornal Beta - Semanário"));
    }

    @Test
    public void searchAsksTheServerAndShowsTheCoversFound() throws Exception {
        Activity covers = open();
        // The first search-key press opens the search box; the second at the end closes it and
        // brings back the category tab.
        searchKey(covers);
        assertEquals(View.VISIBLE, covers.findViewById(R.id.search_box).getVisibility());
        EditText box = covers.findViewById(R.id.search_text_box);
        box.setText("jornal");
        covers.findViewById(R.id.search_submit).performClick();
        AppStart.settle(1500);
        assertTrue(shows(covers, "Jornal Alfa", "Jornal Beta"));
        assertFalse(text(covers).contains("Folha Gama"));

        box.setText("FOLHA");
        // Enter in the box submits like the button, and the upper-case FOLHA still finds the Folha
        // titles.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppStart.settle(1500);
        assertTrue(shows(covers, "Folha do Rio", "Folha Gama"));
        assertFalse(text(covers).contains("Jornal Alfa"));
        Activity gallery = openCover(covers, 0);
        // A gallery opened from results pages only through the results.
        assertEquals("the covers found", 3, ((AwesomeGallery) gallery.findViewById(R.id.gallery)).getCount());

        searchKey(covers);
        assertEquals(View.GONE, covers.findViewById(R.id.search_box).getVisibility());
        assertTrue(shows(covers, "< Generalista >", "Jornal Alfa"));
    }

    @Test
    public void refreshDownloadsTheTabAgainAndRetriesAfterAnError() throws Exception {
        Activity covers = open();
        // Serves the later data while the screen stays open, so refresh must download the tab
        // again instead of reusing stored covers.
        server.stop();
        server = AppStart.serve(new File(DATA, "later"));
        refresh(covers);
        assertTrue(shows(covers, "Jornal Novo"));
        assertFalse(text(covers).contains("Jornal Beta"));

        server.stop();
        // With no server running, refresh fails and shows the error dialog; the server is
        // restarted before the positive button is pressed, and that press retries the download.
        refresh(covers);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(covers.getString(R.string.loading_error_dialog_title), shadowOf(error).getTitle().toString());
        assertEquals(covers.getString(R.string.service_error), shadowOf(error).getMessage().toString());
        server = AppStart.serve(DATA);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(1500);
        assertTrue(shows(covers, "Jornal Beta"));
    }

    @Test
    public void coverGalleryPagesZoomsAndSlidesItsToolbar() throws Exception {
        // Opening slot 1 starts the gallery on that cover and pages it through all five covers of
        // the tab.
        Activity gallery = openCover(open(), 1);
        assertTrue(gallery instanceof CoversGalleryActivity);
        assertTrue(shows(gallery, "Jornal Beta - Semanário"));
        assertTrue(((TextView) gallery.findViewById(R.id.pub_date)).getText().length() > 0);
        AwesomeGallery pages = gallery.findViewById(R.id.gallery);
        assertEquals(5, pages.getCount());
        // Each tap toggles the toolbar: gone after the first, visible again after the second.
        tap(gallery);
        assertEquals(View.GONE, toolbar(gallery));
        tap(gallery);
        assertEquals(View.VISIBLE, toolbar(gallery));
        gallery.findViewById(R.id.btn_next).performClick();
        assertTrue(shows(gallery, "Folha Gama - Diário"));
        // A rightward drag goes back one cover; btn_prev then goes back to the first.
        drag(gallery, 50, 250);
        assertTrue(shows(gallery, "Jornal Beta - Semanário"));
        gallery.findViewById(R.id.btn_prev).performClick();
        AppStart.settle(1000);
        assertTrue(shows(gallery, "Jornal Alfa - Diário"));
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Only the child whose left edge is at 0 is the cover on screen; its image must be the
            // zoomable view holding a loaded bitmap.
            if (pages.getChildAt(i).getLeft() != 0) continue;
            Object image = ((CoversViewHolder) pages.getChildAt(i).getTag()).image;
            assertTrue(image instanceof MyTouchAsyncImageView);
            assertTrue("the full cover", ((MyTouchAsyncImageView) image).getDrawable() instanceof BitmapDrawable);
        }

        // Once zoomed, the toolbar hides and a leftward drag no longer pages, so the position
        // stays at 0.
        pinch(gallery);
        assertEquals("zoomed: the toolbar slides away", View.GONE, toolbar(gallery));
        drag(gallery, 250, 50);
        assertEquals("zoomed: no paging", 0, pages.getSelectedItemPosition());
    }

    @Test
    public void favouriteToggleIsStoredAndOutlivesANewDownload() throws Exception {
        Activity covers = open();
        // Slot 2 starts unmarked; the toggle changes the icon at once, and the mark outlives the
        // refresh that downloads and stores the covers again.
        Activity gallery = openCover(covers, 2);
        assertEquals(R.drawable.btn_fav_off, favIcon(gallery));
        gallery.findViewById(R.id.btn_fav).performClick();
        assertEquals(R.drawable.btn_fav_on, favIcon(gallery));
        refresh(covers);
        assertEquals(R.drawable.btn_fav_on, favIcon(openCover(covers, 2)));

        // The favourites tab then holds only that cover; after it is unmarked, switching to tab 2
        // and back reloads favourites and shows the no-favourites notice.
        tab(covers, 1);
        Activity favourites = openCover(covers, 0);
        assertTrue(shows(favourites, "Folha Gama"));
        favourites.findViewById(R.id.btn_fav).performClick();
        assertEquals(R.drawable.btn_fav_off, favIcon(favourites));
        tab(covers, 2);
        tab(covers, 1);
        assertTrue(shows(covers, covers.getString(R.string.covers_preview_no_favorites)));
    }

    @Test
    public void shareSendsTheCoverImageAndLinkOpensTheSite() throws Exception {
        Activity gallery = openCover(open(), 0);
        gallery.findViewById(R.id.btn_share).performClick();
        // Share wraps the send intent in a chooser titled covers_sharing_dialog_title; the send
        // intent carries the JPEG as a content URI that must open, a body formatted with the
        // remote id, and the cover's title as subject.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(gallery.getString(R.string.covers_sharing_dialog_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(gallery.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(gallery.getString(R.string.covers_sharing_body, "j-alfa"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Jornal Alfa - Diário", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // The link button opens the cover's site address in an ACTION_VIEW intent.
        gallery.findViewById(R.id.btn_link).performClick();
        Intent site = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://localhost:18089/jornal/j-alfa", site.getDataString());
    }
}
