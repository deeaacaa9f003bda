/*
 * Checks the edge rules under the multimedia screens with Robolectric, against a server that
 * AppStart starts on the media test data. The rules are paging of the video list, undated entries,
 * the proxies' skip and id queries, state across recreation, screens that finish when their extras
 * are wrong, and the share text when the short link cannot be made. The wildcard import brings in
 * MediaTest's static helpers, so tab, row, tap, menu, openMedia, openViewer, drawn and press here
 * are those. stop only stops the server; tests that build their own controllers destroy them.
 */
package ao.unitel.android.banca;

import static ao.unitel.android.banca.MediaTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import java.io.File;
import java.net.ServerSocket;
import ao.unitel.android.banca.activity.MediaActivity;
import ao.unitel.android.banca.activity.PhotoDetailActivity;
import ao.unitel.android.banca.activity.PhotoGalleryActivity;
import ao.unitel.android.banca.model.PhotoGalleryApiProxy;
import ao.unitel.android.banca.model.Video;
import ao.unitel.android.banca.model.VideoApiProxy;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The rules under the multimedia jobs: paging and dates of the video list, rotation, screens that close, the share fallback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaRulesTest {
    NewsServer server;

    @Before
    public void serve() throws Exception {
        // Serves the media folder in place, since these tests only read it; MediaTest copies it
        // because one of its tests rewrites a file.
        server = AppStart.serve(new File("src/test/data/media"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theEndOfTheVideoListLoadsMoreWithTheUndatedVideoLastAndWithoutADate() throws Exception {
        MediaActivity media = openMedia();
        tab(media, 1);
        ListView list = media.getListView();
        assertEquals(11, list.getCount()); // a page of 10 and the loading row
        // Selecting the loading row at 10 fetches the next page; selecting past the end then gives
        // a further load its chance, and the count must stay at 10 + 3 with no loading row.
        list.setSelection(10);
        AppStart.settle(1500);
        list.setSelection(13);
        AppStart.settle(1500);
        assertEquals("all 13, and no more loading", 13, list.getCount());
        assertTrue(row(list, 11).startsWith("Vídeo 12|"));
        // The undated video sorts after every dated one; its empty date text drops out of the row,
        // leaving two texts.
        assertEquals("Vídeo sem data|Data ilegível|", row(list, 12));
    }

    @Test
    public void anUndatedGalleryIsListedLastWithoutADate() throws Exception {
        // Row 3, the last of the four galleries, shows only its title: the undated gallery goes
        // last and has no date text.
        assertEquals("Galeria Sem Data|", row(openMedia().getListView(), 3));
    }

    @Test
    public void videoAndGalleryRequestsAskForTheirPageAndIds() {
        Context ctx = RuntimeEnvironment.getApplication();
        // skip(10) over 13 videos returns the last three; the proxy's get is called directly, with
        // no screen involved.
        assertEquals("13 videos, from the 11th on", 3, new VideoApiProxy(ctx, Video.VideoType.LAST_VIDEOS).skip(10).get(true, false).length);
        // remoteIds narrows the request to the listed ids, so v02 comes back alone even under the
        // highlights type.
        Video[] byId = new VideoApiProxy(ctx, Video.VideoType.HIGHLIGHTS).remoteIds("v02").get(true, false);
        assertEquals(1, byId.length);
        assertEquals("v02", byId[0].getRemoteId());
        assertEquals("4 galleries, from the 4th on", 1, new PhotoGalleryApiProxy(ctx).skip(3).get(true, false).length);
    }

    @Test
    public void theListKeepsItsTabAndPlaceAcrossARotation() throws Exception {
        Activity covers = AppStart.launch();
        menu(covers, R.id.menu_item_multimedia);
        // Builds the media screen by hand from the intent the covers menu started, so that
        // recreate can be called on its controller.
        ActivityController<MediaActivity> screen = Robolectric.buildActivity(MediaActivity.class, shadowOf(covers).getNextStartedActivity()).setup();
        AppStart.settle(1500);
        tab(screen.get(), 1);
        screen.get().getListView().setSelection(5);
        AppStart.settle(300);
        // Switching to landscape and then recreating rebuilds the activity as a rotation would;
        // the list must come back on the videos tab at position 5.
        RuntimeEnvironment.setQualifiers("+land");
        ListView list = screen.recreate().get().getListView();
        AppStart.settle(1500);
        assertEquals(5, list.getFirstVisiblePosition());
        assertTrue(row(list, 5).startsWith("Vídeo 06|"));
    }

    @Test
    public void theGridAndTheViewerCloseWithoutTheirGalleryOrPhoto() throws Exception {
        MediaActivity media = openMedia();
        // The third gallery row has no id, so the grid it starts finishes at once.
        assertTrue("a gallery without an id", tap(media, media.getListView(), 2).isFinishing());

        Activity grid = tap(media, media.getListView(), 0);
        GridView cells = grid.findViewById(R.id.photosGridView);
        // Clicks the second photo, then replays the viewer intent three ways: unchanged it stays
        // open, with gallerySetPosition 7 past the three photos it finishes, and without
        // galleryUrl it finishes.
        cells.performItemClick(cells.getChildAt(1), 1, cells.getItemIdAtPosition(1));
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertFalse(AppStart.start(open).isFinishing());
        assertTrue("no such photo", finishes(new Intent(open).putExtra("gallerySetPosition", 7)));
        open.removeExtra("galleryUrl");
        assertTrue("no gallery url", finishes(open));

        // A grid created with no extras at all must also finish in onCreate; destroy then releases
        // it.
        ActivityController<PhotoGalleryActivity> bare = Robolectric.buildActivity(PhotoGalleryActivity.class).create();
        assertTrue("a grid started without extras", bare.get().isFinishing());
        bare.destroy();
    }

    @Test
    public void theViewersToolbarStillHidesAfterTheScreenIsRecreated() throws Exception {
        MediaActivity media = openMedia();
        Activity grid = tap(media, media.getListView(), 0);
        GridView cells = grid.findViewById(R.id.photosGridView);
        cells.performItemClick(cells.getChildAt(1), 1, cells.getItemIdAtPosition(1));
        // Builds the viewer through a controller so it can be recreated; drawn settles it and
        // draws a frame before the tap.
        ActivityController<PhotoDetailActivity> viewer = Robolectric.buildActivity(PhotoDetailActivity.class, shadowOf(grid).getNextStartedActivity()).setup();
        drawn(viewer.get());
        tap(viewer.get(), 160, 300);
        assertEquals(View.GONE, viewer.get().findViewById(R.id.toolbar).getVisibility());
        // After recreation the toolbar starts visible, and a tap must still hide it, so the tap
        // handling works on the new screen too.
        PhotoDetailActivity again = viewer.recreate().get();
        drawn(again);
        assertEquals(View.VISIBLE, again.findViewById(R.id.toolbar).getVisibility());
        tap(again, 160, 300);
        assertEquals(View.GONE, again.findViewById(R.id.toolbar).getVisibility());
        // Pause, stop and destroy end the recreated viewer so it does not outlive the test.
        viewer.pause().stop().destroy();
    }

    /** Whether the viewer finishes in onCreate (Android then only destroys it). */
    static boolean finishes(Intent intent) {
        // create alone runs onCreate; an activity that calls finish there reports isFinishing, and
        // destroy then ends it.
        ActivityController<PhotoDetailActivity> viewer = Robolectric.buildActivity(PhotoDetailActivity.class, intent).create();
        boolean finishing = viewer.get().isFinishing();
        viewer.destroy();
        return finishing;
    }

    @Test
    public void sharingSendsTheGalleryUrlItselfWhenPunyUrlFailsAndTextAloneWithoutTheImage() throws Exception {
        PhotoDetailActivity viewer = openViewer(0);
        // Binds a free port and closes it at once, then sets http.proxyPort to that port, where
        // nothing is listening; the expected text shows the short-link request then fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Deleting the cached images removes the photo the share would attach, so the send intent
        // falls back to plain text with no stream.
        for (File cached : new File(viewer.getCacheDir(), "images").listFiles()) cached.delete();
        press(viewer, R.id.toolbarShare);
        AppStart.settle(1000);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Veja esta galeria: http://localhost:18089/galeria/71", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
