/*
 * Checks the storage, paging, search and sharing rules behind the news screens, reusing NewsTest's
 * helpers and calling the news API proxy directly against a local server built from the news test
 * data. Each fetch through NewsApiProxy writes rows that News.getCursorForCategory or
 * getCursorFromSearch must then read back, so the tests tie each news type to the table its tab
 * reads. Several tests stop the server partway through to check what the app keeps or falls back
 * to when requests fail.
 */
package ao.unitel.android.banca;

import static ao.unitel.android.banca.model.News.ArchiveType.ARCHIVE_TODAY;
import static ao.unitel.android.banca.model.News.ArchiveType.ARCHIVE_YESTERDAY;
import static ao.unitel.android.banca.model.News.ArchiveType.NON_ARCHIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import ao.unitel.android.banca.model.News;
import ao.unitel.android.banca.model.News.NewsType;
import ao.unitel.android.banca.model.NewsApiProxy;
import ao.unitel.android.banca.model.NewsNormalGeneral;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;

/** The rules the news jobs rest on, against the stand-in server on src/test/data/news. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NewsRulesTest {
    /**
     * Tests that need the server gone stop it and set this to null, which is why stop() checks for
     * null.
     */
    NewsServer server;

    @Before
    public void serve() throws Exception {
        server = AppStart.serve(new File("src/test/data/news"));
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Reads the title column in cursor order and closes the cursor, so callers can pass a query
     * straight in.
     */
    static List<String> titles(Cursor c) {
        List<String> r = new ArrayList<>();
        while (c.moveToNext()) r.add(c.getString(c.getColumnIndex("title")));
        c.close();
        return r;
    }

    @Test
    public void eachNewsTypeIsStoredInTheTableItsTabReads() {
        Context ctx = RuntimeEnvironment.getApplication();
        new NewsApiProxy(ctx, 5).type(NewsType.NORMAL).archiveType(NON_ARCHIVE).get(true, true);
        // The category is one "||"-joined string, the same one the science||technology tab reads.
        assertEquals(List.of("Laboratórios nas escolas", "Rede chega ao interior"),
                titles(News.getCursorForCategory("Ciencia||Tecnologia", 10, NewsType.NORMAL, NON_ARCHIVE, null)));
        // NORMAL items must not appear in the NORMAL_GENERAL table.
        assertEquals(List.of(), titles(News.getCursorForCategory("%", 10, NewsType.NORMAL_GENERAL, NON_ARCHIVE, null)));

        // Positions give each remote id its rank: n7 at 0 and n1 at 1. So although ids are asked
        // for as n1, n7, the list reads n7's "Exportações crescem" before n1's "Ponte nova abre".
        HashMap<String, Integer> positions = new HashMap<>();
        positions.put("n7", 0);
        positions.put("n1", 1);
        new NewsApiProxy(ctx, -10).type(NewsType.MOST_VIEWED).archiveType(NON_ARCHIVE).itemPositions(positions).remoteIds("n1", "n7").get(true, true);
        assertEquals(List.of("Exportações crescem", "Ponte nova abre"), titles(News.getCursorForCategory("*", 10, NewsType.MOST_VIEWED, NON_ARCHIVE, null)));

        new NewsApiProxy(ctx, -10).type(NewsType.ARCHIVE).archiveType(ARCHIVE_YESTERDAY).remoteIds("n8").get(true, true);
        assertEquals(List.of("Vacinação nas aldeias"), titles(News.getCursorForCategory("*", 10, NewsType.ARCHIVE, ARCHIVE_YESTERDAY, null)));
        // Yesterday's archive item must not show under today's archive, so archive days are kept
        // apart.
        assertEquals(List.of(), titles(News.getCursorForCategory("*", 10, NewsType.ARCHIVE, ARCHIVE_TODAY, null)));

        new NewsApiProxy(ctx, 0).type(NewsType.SEARCH).archiveType(NON_ARCHIVE).search("escolas").get(true, true);
        // Search results are stored where getCursorFromSearch reads them, with only the matching
        // title.
        assertEquals(List.of("Laboratórios nas escolas"), titles(News.getCursorFromSearch(10)));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void pagingStopsWhenAPageAddsNothing() throws Exception {
        Activity news = NewsTest.openNews();
        ListView lv = NewsTest.list(news);
        // Unwrapping the header adapter counts only the endless list's rows. An item id of -1
        // marks the trailing loading row, so the loop keeps scrolling while it is last, at most
        // five times.
        ListAdapter endless = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 5 && endless.getItemId(endless.getCount() - 1) == -1; i++) {
            NewsTest.scroll(lv, 10);
        }
        // The carousel row and the 14 news of the general tab, and no loading row after them.
        assertEquals(15, endless.getCount());
        // Row 14 is the last row and must be a real item, not a loading row.
        assertTrue(endless.getItemId(14) != -1);
    }

    @Test
    public void aOneLetterSearchIsRefused() throws Exception {
        Activity news = NewsTest.openNews();
        news.onSearchRequested();
        ((EditText) news.findViewById(R.id.search_text_box)).setText("e");
        news.findViewById(R.id.search_submit).performClick();
        // The settle lets the refusal toast appear; nothing may be stored as a search result.
        AppStart.settle(1000);
        assertEquals(news.getString(R.string.message_invalid_search), ShadowToast.getTextOfLatestToast());
        assertEquals(0, titles(News.getCursorFromSearch(10)).size());
    }

    @Test
    public void shareFallsBackToTheOriginalUrlWhenShorteningFails() throws Exception {
        Activity det = NewsTest.open(NewsTest.openNews(), "Laboratórios nas escolas");
        // With the server gone, shortening fails; nulling the field keeps the @After step from
        // stopping the server a second time.
        server.stop();
        server = null;
        // The shared text falls back to the title, a space, then the article's own URL.
        assertEquals("Laboratórios nas escolas http://localhost:18089/noticia/n3", NewsTest.sharedText(det));
    }

    @Test
    public void aRefreshThatFailsKeepsTheStoredNews() throws Exception {
        Activity news = NewsTest.openNews();
        NewsTest.tab(news, NewsTest.YESTERDAY);
        server.stop();
        server = null;
        // Each refresh fails; open throws if the stored title is no longer listed, so no further
        // assertion is needed.
        pull(news);
        NewsTest.open(news, "Vacinação nas aldeias");
        NewsTest.tab(news, NewsTest.GENERAL);
        pull(news);
        NewsTest.open(news, "Laboratórios nas escolas");
    }

    /**
     * Scrolls three screens up to reach the top, then drags downward from y 20 to 420 to trigger a
     * pull-to-refresh; the settle lets the request fail or finish.
     */
    static void pull(Activity news) throws Exception {
        NewsTest.scroll(NewsTest.list(news), -3);
        NewsTest.touch(NewsTest.list(news), 20, 20, 100, 120, 420, 420);
        AppStart.settle(2500);
    }

    @Test
    public void theShortUrlLeadsToTheWholeAddressWithItsOwnQuery() throws Exception {
        Activity news = NewsTest.openNews();
        // Rewrites n3's stored URL to carry a query of two parameters, so the short link must keep
        // the whole query.
        for (NewsNormalGeneral n : ActiveRecord.cursorToEntities(NewsNormalGeneral.class, ActiveRecord.findCursorBySelection(NewsNormalGeneral.class, "remoteId='n3'"), true)) {
            n.setUrl("http://localhost:18089/noticia/n3?a=1&b=2");
            n.save();
        }
        String shared = NewsTest.sharedText(NewsTest.open(news, "Laboratórios nas escolas"));
        // The short URL is the last space-separated token. Redirects are not followed, so the
        // Location header can be read as sent.
        HttpURLConnection c = (HttpURLConnection) new URL(shared.substring(shared.lastIndexOf(' ') + 1)).openConnection(Proxy.NO_PROXY);
        c.setInstanceFollowRedirects(false);
        assertEquals("http://localhost:18089/noticia/n3?a=1&b=2", c.getHeaderField("Location"));
    }
}
