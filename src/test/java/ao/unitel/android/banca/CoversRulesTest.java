/*
 * Checks edge rules of the covers screen under Robolectric, each test against a server that
 * AppStart starts on the covers test data. The tests drive real activities through CoversTest's
 * static helpers, then inspect toasts, started intents and stored rows. stop closes the app's
 * activities and then the server, so each test begins with a fresh app and server.
 */
package ao.unitel.android.banca;

import static ao.unitel.android.banca.CoversTest.open;
import static ao.unitel.android.banca.CoversTest.openCover;
import static ao.unitel.android.banca.CoversTest.searchRows;
import static ao.unitel.android.banca.CoversTest.tab;
import static ao.unitel.android.banca.CoversTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import ao.unitel.android.banca.activity.CoversPreviewActivity;
import ao.unitel.android.banca.adapters.CoversAdapter;
import ao.unitel.android.banca.model.Publication;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.widget.AwesomeGallery;

/** The rules the covers jobs rest on: the search guard, the empty favourites tab, the start tab. */
@RunWith(RobolectricTestRunner.class)
public class CoversRulesTest {
    private NewsServer server;

    @Before
    public void serve() throws Exception {
        server = AppStart.serve(CoversTest.DATA);
    }

    @After
    public void stop() {
        AppStart.closeAll();
        server.stop();
    }

    @Test
    public void aOneCharacterQueryIsRefusedAndAsksNothing() throws Exception {
        Activity covers = open();
        tab(covers, 0);
        ((EditText) covers.findViewById(R.id.search_text_box)).setText("j");
        // A one-letter query must be turned away before any request: the toast appears, the
        // gallery stays empty and no SEARCH row is stored.
        covers.findViewById(R.id.search_submit).performClick();
        // The settle gives a request time to happen if the guard let it through, so the empty
        // checks below mean none was made.
        AppStart.settle(1000);
        assertTrue(ShadowToast.showedToast(covers.getString(R.string.message_invalid_search)));
        assertEquals(0, ((AwesomeGallery) covers.findViewById(R.id.gallery)).getCount());
        assertTrue(searchRows().isEmpty());
    }

    @Test
    public void theFavouritesTabWithNoneMarkedSaysSoAndAsksNothing() throws Exception {
        Activity covers = open();
        // With nothing marked, the favourites tab shows its notice and stores no by-id answer.
        tab(covers, 1);
        assertTrue(shows(covers, covers.getString(R.string.covers_preview_no_favorites)));
        assertTrue(searchRows().isEmpty());
    }

    @Test
    public void anUnknownOrMissingCategoryExtraOpensTheDefaultTab() throws Exception {
        // Tries an unknown name, a capitalised name, no extra and the exact lower-case key; only
        // the exact match opens Desporto, and everything else falls back to Generalista.
        for (String category : new String[] { "nada", "Desporto", null, "desporto" }) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoversPreviewActivity.class).putExtra("Other", 1);
            if (category != null) intent.putExtra("Category", category);
            Activity covers = AppStart.start(intent);
            boolean known = "desporto".equals(category);
            assertTrue(category, known ? shows(covers, "< Desporto >", "Bola Viva") : shows(covers, "< Generalista >", "Jornal Alfa"));
        }
    }

    @Test
    public void aCoverWithoutItsImageIsSharedAsTextAndItsHttpsSiteOpens() throws Exception {
        Activity covers = open();
        // Rewrites the stored row for j-alfa so its image points at a file the test expects the
        // server to lack and its site uses https; save stores it before the gallery reads it.
        for (Publication p : ActiveRecord.cursorToEntities(Publication.class, ActiveRecord.findCursorBySelection(Publication.class, "remoteId='j-alfa'"), true)) {
            p.setImageUrl("http://localhost:18089/sem-capa.png");
            p.setSiteUrl("https://localhost:18089/jornal/j-alfa");
            p.save();
        }
        Activity gallery = openCover(covers, 0);
        gallery.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser whose EXTRA_INTENT holds the send intent; with no image it must
        // be plain text with no stream attached.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        gallery.findViewById(R.id.btn_link).performClick();
        assertEquals("https://localhost:18089/jornal/j-alfa", shadowOf(gallery).getNextStartedActivity().getDataString());
    }

    @Test
    public void rowsOfAReleasedCursorCountNone() throws Exception {
        CoversAdapter rows = (CoversAdapter) ((AwesomeGallery) open().findViewById(R.id.gallery)).getAdapter();
        // A released cursor must not make getCount fail; the adapter counts zero rows instead.
        rows.changeCursor(null);
        assertEquals(0, rows.getCount());
    }
}
