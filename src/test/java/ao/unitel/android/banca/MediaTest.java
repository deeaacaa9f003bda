/*
 * Runs the multimedia screens end to end in Robolectric with native graphics: the app starts at
 * the covers screen, its options menu opens the media list, and rows lead to the player, the photo
 * grid and the photo viewer. serve copies the media data into a new temporary folder for each test
 * and serves the copy, so a test may rewrite a file without touching the source data or other
 * tests. The static helpers are shared with MediaRulesTest: touch sends one multi-pointer event
 * and idles the main looper 20 ms after it, and tap, press and swipe are built from it.
 */
package ao.unitel.android.banca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.nio.file.Files;
import ao.unitel.android.banca.activity.MediaActivity;
import ao.unitel.android.banca.activity.PhotoDetailActivity;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import pt.sapo.android.sapokit.mediaplayer.ui.legacy.MediaPlayerFragmentActivity;

/** Multimedia from the app's start (galleries and videos, the player, the photo grid, the viewer, sharing) on src/test/data/media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File data;
    NewsServer server;

    @Before
    public void serve() throws Exception {
        data = tmp.newFolder();
        for (File f : new File("src/test/data/media").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        server = AppStart.serve(data);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The options menu of the screen, as the user opens it. */
    static void menu(Activity a, int item) {
        // Goes through the window's options panel as a user's choice would; false means no one
        // handled the item, and that fails the test.
        assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0));
    }

    static MediaActivity openMedia() throws Exception {
        Activity covers = AppStart.launch();
        menu(covers, R.id.menu_item_multimedia);
        Activity media = AppStart.follow(covers);
        AppStart.settle(1500);
        return (MediaActivity) media;
    }

    static void tab(Activity media, int index) throws Exception {
        ((ViewGroup) media.findViewById(R.id.horizontal_gallery_container)).getChildAt(index + 1).performClick();
        AppStart.settle(1500);
    }

    /** Taps the list or grid item at position (scrolled into view) and returns the screen it starts. */
    static Activity tap(Activity from, AdapterView<?> list, int position) throws Exception {
        // setSelection scrolls the position into view first, because only visible rows exist as
        // children; the child index is position minus the first visible one, so position 5 with 3
        // first visible is child 2.
        list.setSelection(position);
        AppStart.settle(300);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Activity screen = AppStart.follow(from);
        AppStart.settle(1500);
        return screen;
    }

    /** The shown texts of a list row, each followed by "|". */
    static String row(ListView list, int position) {
        // The position must be on screen, or getChildAt returns null and text fails.
        return text(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    static String text(View v) {
        // Hidden or gone views add nothing, and neither do their children; an empty text view adds
        // no separator, so an empty date drops out of the row.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).length() > 0) b.append(((TextView) v).getText()).append('|');
        // Children are visited depth-first in child order, so the texts come in layout order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static PhotoDetailActivity openViewer(int photo) throws Exception {
        MediaActivity media = openMedia();
        Activity grid = tap(media, media.getListView(), 0);
        return (PhotoDetailActivity) tap(grid, (GridView) grid.findViewById(R.id.photosGridView), photo);
    }

    /** One touch event of fingers at points {x, y, ...}, through the activity as the screen delivers it. */
    static void touch(Activity a, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Both down time and event time are the current uptime; the 20 ms idle after each event is
        // what moves the clock on between events, unlike CoversTest.touch, which spaces them
        // itself.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /** A finger's tap at x, y; then the screen settles and draws. */
    static void tap(Activity a, float x, float y) throws Exception {
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_UP, x, y);
        // drawn settles the screen and draws a frame, so the assertions read the state left after
        // the tap.
        drawn(a);
    }

    static void drawn(Activity a) throws Exception {
        AppStart.settle(500);
        AppStart.frame(a);
    }

    static void press(Activity a, int button) throws Exception {
        View b = a.findViewById(button);
        // Taps the button's centre in window coordinates through real touch dispatch instead of
        // performClick; a button 48 px wide at x 100 is tapped at x 124.
        int[] at = new int[2];
        b.getLocationInWindow(at);
        tap(a, at[0] + b.getWidth() / 2f, at[1] + b.getHeight() / 2f);
    }

    static void swipe(Activity a, int fromX, int toX) {
        touch(a, MotionEvent.ACTION_DOWN, fromX, 300);
        // Eight equal steps from fromX to toX at y 300; swipe(40, 280) moves 30 px right per step.
        for (int i = 1; i <= 8; i++) touch(a, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 8f, 300);
        touch(a, MotionEvent.ACTION_UP, toX, 300);
    }

    @Test
    public void galleriesAndVideosListNewestFirstAndRefreshDownloadsAgain() throws Exception {
        MediaActivity media = openMedia();
        ListView list = media.getListView();
        // A gallery row shows exactly two texts, the title and a non-empty date, which the regex
        // requires.
        assertTrue(row(list, 0), row(list, 0).matches("Galeria Um\\|[^|]+\\|"));
        assertTrue(row(list, 1).startsWith("Galeria Vazia|"));
        assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.mediaHighlightImage)).getDrawable() instanceof BitmapDrawable);

        tab(media, 1);
        // Video rows add the summary after the date.
        assertTrue(row(list, 0), row(list, 0).matches("Vídeo 01\\|[^|]+\\|Resumo 01\\|"));
        assertTrue(row(list, 1).startsWith("Vídeo 02|"));

        File videos = new File(data, "videos.json");
        // replaceFirst swaps the first '[' for an opening bracket plus a video half an hour old,
        // so after the refresh the new video is newest and comes first.
        String added = "[{\"id\": \"v00\", \"title\": \"Vídeo novo\", \"hoursAgo\": 0.5},";
        Files.write(videos.toPath(), new String(Files.readAllBytes(videos.toPath()), "UTF-8").replaceFirst("\\[", added).getBytes("UTF-8"));
        menu(media, R.id.refresh);
        AppStart.settle(1500);
        assertTrue(row(list, 0), row(list, 0).startsWith("Vídeo novo|"));
    }

    @Test
    public void aVideoRowPlaysItsLinkInThePlayer() throws Exception {
        MediaActivity media = openMedia();
        tab(media, 1);
        Activity player = tap(media, media.getListView(), 1);
        assertTrue(player instanceof MediaPlayerFragmentActivity);
        // The player's first content child is its VideoView; the URI shows the row's link is
        // played as given.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:18089/videos/v02/mov/1", shadowOf(video).getVideoURIString());
    }

    @Test
    public void aGalleryRowOpensItsPhotoGridOrTheEmptyView() throws Exception {
        MediaActivity media = openMedia();
        Activity grid = tap(media, media.getListView(), 0);
        GridView cells = grid.findViewById(R.id.photosGridView);
        assertEquals("Galeria Um", ((TextView) grid.findViewById(R.id.photoGalleryTitle)).getText().toString());
        assertEquals(3, cells.getCount());
        assertTrue(((ImageView) cells.getChildAt(2)).getDrawable() instanceof BitmapDrawable);

        Activity empty = tap(media, media.getListView(), 1);
        // A gallery with no photos hides the grid and shows its title above the no-photos text.
        assertEquals(View.GONE, empty.findViewById(R.id.photosGridView).getVisibility());
        assertTrue(AppStart.screenText(empty).contains("Galeria Vazia\nSem fotografias."));
    }

    @Test
    public void theViewerWalksZoomsAndDescribesThePhotos() throws Exception {
        PhotoDetailActivity viewer = openViewer(2);
        TextView counter = viewer.findViewById(R.id.photoCounter);
        View toolbar = viewer.findViewById(R.id.toolbar), pane = viewer.findViewById(R.id.photoDescriptionPane);
        // Photo index 2 is counted one-based against the total, so the counter reads 3 of 3.
        assertEquals("3 de 3", counter.getText().toString());
        assertTrue(((ImageView) viewer.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        press(viewer, R.id.toolbarPrev);
        assertEquals("2 de 3", counter.getText().toString());
        // A rightward swipe goes back one photo.
        swipe(viewer, 40, 280);
        assertEquals("1 de 3", counter.getText().toString());
        press(viewer, R.id.toolbarNext);
        assertEquals("2 de 3", counter.getText().toString());

        tap(viewer, 160, 300);
        assertEquals(View.GONE, toolbar.getVisibility());
        tap(viewer, 160, 300);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Details opens the description pane, ending with the photo's name and caption.
        press(viewer, R.id.toolbarDetails);
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertTrue(AppStart.screenText(viewer).endsWith("Foto B\nLegenda B\n"));

        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Two fingers 200 px apart vertically spread in 10 px steps until they are 400 apart (50
        // and 450); zooming hides both the toolbar and the description pane.
        touch(viewer, MotionEvent.ACTION_DOWN, 160, 150);
        touch(viewer, MotionEvent.ACTION_POINTER_DOWN | 1 << second, 160, 150, 160, 350);
        for (int d = 0; d <= 100; d += 10) touch(viewer, MotionEvent.ACTION_MOVE, 160, 150 - d, 160, 350 + d);
        touch(viewer, MotionEvent.ACTION_POINTER_UP | 1 << second, 160, 50, 160, 450);
        touch(viewer, MotionEvent.ACTION_UP, 160, 50);
        drawn(viewer);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, pane.getVisibility());
    }

    @Test
    public void sharingAPhotoSendsTheShortGalleryLinkAndTheImage() throws Exception {
        PhotoDetailActivity viewer = openViewer(0);
        press(viewer, R.id.toolbarShare);
        AppStart.settle(1000);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must carry the short gallery link, not the gallery's own address.
        assertTrue(text, text.matches("Veja esta galeria: http://localhost:18089/p/\\w+"));
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
