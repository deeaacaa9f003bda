/*
 * Runs the app's launch against a local news server fed from the start data folder, then checks
 * the first screen and a category download. serve starts a server before each test and stop shuts
 * it afterwards, so no test sees another's server. The first test follows the launcher path to the
 * covers screen. The second calls NewspapersApiProxy directly and checks that downloading the same
 * category again leaves stored favourites in place.
 */
package ao.unitel.android.banca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import java.io.File;
import java.util.List;
import ao.unitel.android.banca.activity.CoversPreviewActivity;
import ao.unitel.android.banca.model.NewspapersApiProxy;
import ao.unitel.android.banca.model.Publication;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;

/** The app's start (NewsApp, the splash, the covers screen) against the stand-in server on test data. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private NewsServer server;

    @Before
    public void serve() throws Exception {
        server = AppStart.serve(new File("src/test/data/start"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void launcherOpensTheCoversOfTheDefaultCategory() throws Exception {
        Activity screen = AppStart.launch();
        // Gives the splash and its download two seconds to run before the current screen is
        // checked.
        AppStart.settle(2000);
        assertTrue(screen instanceof CoversPreviewActivity);
        assertNotNull(NewsApp.daxCondensedBd);
        String text = AppStart.screenText(screen);
        assertTrue(text, text.contains("Folha Alfa") && text.contains("Folha Beta"));
        assertFalse("another category's paper", text.contains("Folha Gama"));
        // Only papers of the default category are listed, and a record that fails validate is left
        // out.
        assertFalse("a record that fails validate() is not stored", text.contains("Folha Sem Capa"));
    }

    @Test
    public void downloadingACategoryAgainKeepsTheFavourites() {
        NewspapersApiProxy proxy = new NewspapersApiProxy(RuntimeEnvironment.getApplication());
        Publication[] first = proxy.category("generalista").get(true, true);
        assertEquals(2, first.length);
        first[0].setFavorite(true);
        // save returns a value above zero once the row is written; the flag must be stored before
        // the second download for the check to mean anything.
        assertTrue(first[0].save() > 0);

        // The result is ignored; only the download's effect on the stored rows matters.
        proxy.category("generalista").get(true, true);
        Cursor favourites = Publication.getCursorForFavorites();
        List<Publication> marked = ActiveRecord.cursorToEntities(Publication.class, favourites, false);
        assertEquals(1, marked.size());
        // Exactly one favourite remains and it is the same remote record, so the new download
        // neither reset the flag nor added a copy.
        assertEquals(first[0].getRemoteId(), marked.get(0).getRemoteId());
    }
}
