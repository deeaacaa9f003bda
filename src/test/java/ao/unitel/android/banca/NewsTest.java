/*
 * Runs the news screens end to end: opening them from the covers menu, switching tabs,
 * pull-to-refresh and paging, search, the article page, related news, sharing and link opening,
 * against a local server fed from a per-test copy of the news data. The helpers act as UI input
 * would, by clicks, item clicks, scrolls and raw touch events, then let AppStart settle queued
 * work. Text is read back only from visible views. Because the web view loads nothing, the article
 * page's load is reported by hand, and the javascript: URL the screen last sent is read as the
 * page's content. Some helpers are public or package-visible for reuse by NewsRulesTest.
 */
package ao.unitel.android.banca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import ao.unitel.android.banca.activity.NewsDetailActivity;
import ao.unitel.android.banca.model.NewsMostSeen;
import host.AppStart;
import newsserver.NewsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowInstrumentation;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;

/** The news jobs, from the app's start, against the stand-in server on src/test/data/news (a tall screen shows whole lists). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NewsTest {
    /**
     * The asset page the article screen shows; tests report its load themselves, and a "#related"
     * suffix marks the related news view.
     */
    static final String PAGE = "file:///android_asset/news_detail/index.html";
    // Tabs: 0 search, 1 general, 2-7 categories (5 science||technology, 6 sports), 8 most viewed, 9-12 archive days.
    static final int GENERAL = 1, SCIENCE = 5, SPORTS = 6, MOST_VIEWED = 8, YESTERDAY = 10;

    /**
     * Each test gets its own copy of the data, so a test that rewrites news.json leaves the source
     * files untouched.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    NewsServer server;
    File data;

    @Before
    public void serve() throws Exception {
        data = tmp.newFolder();
        // Four files are copied; mkdirs creates the images folder for p.png.
        for (String f : new String[] {"news.json", "highlights.json", "newspapers.json", "images/p.png"}) {
            new File(data, f).getParentFile().mkdirs();
            Files.copy(new File("src/test/data/news", f).toPath(), new File(data, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = AppStart.serve(data);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The news screen as the covers screen's options menu item menu_item_news opens it. */
    public static Activity openNews() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone's touch screen
        Activity covers = AppStart.launch();
        // The menu is built from covers' onCreateOptionsMenu and its news item's intent is started
        // directly, rather than chosen through the window as MenuTest.pick does.
        RoboMenu menu = new RoboMenu(covers);
        covers.onCreateOptionsMenu(menu);
        covers.startActivity(menu.findItem(R.id.menu_item_news).getIntent());
        Activity news = AppStart.follow(covers);
        // The settle lets the first download fill the list before tests read it.
        AppStart.settle(2500);
        return news;
    }

    static void tab(Activity news, int index) throws Exception {
        ((ViewGroup) news.findViewById(R.id.horizontal_gallery_container)).getChildAt(index + 1).performClick();
        AppStart.settle(2500);
    }

    static String text(View v) {
        // A hidden view contributes nothing, even through its children, so assertions see only
        // what is shown.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each visible TextView gives its text plus a newline, depth-first, e.g. an archive row
        // reads "Nacional\nVacinação nas aldeias\n<date> - Diário Um\n".
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static String screen(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    static ListView list(Activity news) {
        return news.findViewById(android.R.id.list);
    }

    /** The news row (not the carousel) showing title. */
    static View row(Activity news, String title) {
        ListView lv = list(news);
        // Only rows currently laid out are searched, so a title further down is not found; the
        // tall-screen qualifier keeps whole lists laid out.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // The carousel row is skipped by its id, so a highlight with the same title does not
            // match.
            if (row.getId() != R.id.news_list_highlight_item && text(row).contains(title)) return row;
        }
        throw new AssertionError(title + " is not listed");
    }

    /** Taps the news row showing title and returns the article screen it opens, its page loaded. */
    static Activity open(Activity news, String title) throws Exception {
        ListView lv = list(news);
        // The row's list position and the adapter's id are passed as a real tap would pass them.
        int pos = lv.getPositionForView(row(news, title));
        lv.performItemClick(row(news, title), pos, lv.getItemIdAtPosition(pos));
        return article(news);
    }

    static Activity article(Activity from) throws Exception {
        // The started screen must be the article screen and still alive; reporting PAGE loaded
        // makes it send its item script.
        Activity det = AppStart.follow(from);
        assertTrue(det instanceof NewsDetailActivity);
        assertFalse(det.isFinishing());
        loaded(det, PAGE);
        return det;
    }

    /** What the web view does when it has loaded url; returns the last script the screen sent it. */
    static String loaded(Activity det, String url) throws Exception {
        WebView web = det.findViewById(R.id.web_news_detail);
        // Reports the page as finished as a browser would; the settle lets the screen send its
        // scripts, and the last one is returned.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        AppStart.settle(1000);
        return js(det);
    }

    static String js(Activity det) {
        return shadowOf((WebView) det.findViewById(R.id.web_news_detail)).getLastLoadedUrl();
    }

    /** Scrolls the list by that many screens (down if positive), as a fling would. */
    public static void scroll(ListView lv, int screens) throws Exception {
        // Each step moves one list height and the sign sets the direction, e.g. -3 scrolls up
        // three heights; the settle lets paging or refresh react.
        for (int i = 0; i < Math.abs(screens); i++) lv.scrollListBy(Integer.signum(screens) * lv.getHeight());
        AppStart.settle(1500);
    }

    public static void touch(View v, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? 0 : i == ys.length - 1 ? 1 : 2, v.getWidth() / 2f, ys[i], 0));
    }

    static String sharedText(Activity det) throws Exception {
        det.findViewById(R.id.btn_share).performClick();
        AppStart.settle(1500);
        // Share starts a chooser; the wrapped intent in EXTRA_INTENT carries the text offered.
        Intent chooser = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachTabListsItsNews() throws Exception {
        Activity news = openNews();
        String general = text(list(news));
        // General rows show title, lead, relative time and source, and the newer "Ponte nova abre"
        // comes before "Laboratórios nas escolas".
        assertTrue(general, general.indexOf("Ponte nova abre\nLiga dois bairros.\n30 minutes ago - Diário Um") < general.indexOf("Laboratórios nas escolas"));
        tab(news, SCIENCE);
        String science = text(list(news));
        assertTrue(science, science.contains("Laboratórios nas escolas") && science.contains("Rede chega ao interior") && !science.contains("Ponte"));
        tab(news, MOST_VIEWED);
        String mostViewed = text(list(news));
        // Most viewed rows start with the category, and n7 ranks above n1.
        assertTrue(mostViewed, mostViewed.indexOf("Economia\nExportações crescem") < mostViewed.indexOf("Nacional\nPonte nova abre"));
        tab(news, YESTERDAY);
        View row = row(news, "Vacinação nas aldeias");
        // Archive rows show an absolute date instead of a relative time, and their image is
        // visible.
        assertTrue(text(row), text(row).matches("(?s)Nacional\nVacinação nas aldeias\n\\d+ \\w+ \\d{4}, \\d\\d:\\d\\d - Diário Um\n"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void carouselShowsTheTabsHighlightsAndOpensTheirArticle() throws Exception {
        Activity news = openNews();
        tab(news, SPORTS);
        View carousel = news.findViewById(R.id.highlight_gallery);
        assertTrue(text(carousel), text(carousel).matches("(?s)Desporto\nEquipa vence em casa\n.* - Desporto\n"));
        tab(news, GENERAL);
        carousel = news.findViewById(R.id.highlight_gallery);
        assertTrue(text(carousel), text(carousel).startsWith("Mundo: Cimeira regional\n"));
        // A tap on the carousel opens the current highlight, here n2.
        touch(carousel, 50, 50);
        Activity det = article(news);
        assertTrue(js(det), js(det).startsWith("javascript:setNewsItem({\"news\":{\"remoteId\":\"n2\""));
        tab(news, YESTERDAY);
        touch(news.findViewById(R.id.highlight_gallery), 50, 50);
        // On yesterday's tab the highlight opens n8; article follows the newly started screen.
        assertTrue(js(det), js(article(news)).startsWith("javascript:setNewsItem({\"news\":{\"remoteId\":\"n8\""));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void pullRefreshesTheTabAndTheEndLoadsTheNextPage() throws Exception {
        Activity news = openNews();
        ListView lv = list(news);
        // Adds item n0 to the served file after the list has loaded, so only a refresh can show
        // it.
        Files.writeString(new File(data, "news.json").toPath(), Files.readString(new File(data, "news.json").toPath())
                .replace("[\n", "[\n{\"id\": \"n0\", \"source\": \"dia\", \"categories\": \"Nacional\", \"title\": \"Última hora\", \"lead\": \"Agora.\", \"body\": \"\"},\n"));
        scroll(lv, -3);
        touch(lv, 20, 20, 100, 120, 420, 420);
        AppStart.settle(2500);
        assertTrue(screen(news), screen(news).contains("Última hora\nAgora.\n"));
        String header = text(lv.getAdapter().getView(0, null, lv));
        // The first adapter row is the header, showing the refresh time as dd/mm/yy hh:mm.
        assertTrue(header, header.matches("(?s).*Actualizado em \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d\n"));
        // The oldest item is on the second page.
        assertFalse(text(lv).contains("Porto abre terminal"));
        // Two long scrolls reach the list's end and let the next page load.
        scroll(lv, 10);
        scroll(lv, 10);
        assertTrue(screen(news), screen(news).contains("Porto abre terminal"));
    }

    @Test
    public void searchListsTheMatchingNewsAndOpensThem() throws Exception {
        Activity news = openNews();
        news.onSearchRequested(); // what the search key calls
        AppStart.settle(500);
        assertEquals(View.VISIBLE, news.findViewById(R.id.search_box).getVisibility());
        ((EditText) news.findViewById(R.id.search_text_box)).setText("escolas");
        news.findViewById(R.id.search_submit).performClick();
        AppStart.settle(2000);
        String found = text(list(news));
        assertTrue(found, found.contains("Laboratórios nas escolas\nTrinta escolas.\n") && !found.contains("Ponte"));
        Activity det = open(news, "Laboratórios nas escolas");
        // A search-opened article's title shows the query in quotes.
        assertEquals("Pesquisar: \"escolas\"", det.getTitle().toString());
        assertTrue(js(det), js(det).contains("\"title\":\"Laboratórios nas escolas\""));
    }

    @Test
    public void articlePageShowsTheItemWalksTheListAndOpensTheLink() throws Exception {
        Activity det = open(openNews(), "Laboratórios nas escolas");
        assertTrue(js(det), js(det).matches("javascript:setNewsItem\\(\\{\"news\":\\{\"remoteId\":\"n3\".*\"title\":\"Laboratórios nas escolas\",.*"
                + "\"lead\":\"Trinta escolas.\",\"body\":\"\\\\u003cp\\\\u003eCom internet.\\\\u003c/p\\\\u003e\",.*\"details\":\"\\d+ \\w+ \\d{4}, \\d\\d:\\d\\d - Diário Um\".*"));
        det.findViewById(R.id.btn_next).performClick();
        // Next moves to the following row's item, whose script is sent once the page is reported
        // loaded again.
        assertTrue(loaded(det, PAGE), js(det).contains("\"title\":\"Rede chega ao interior\""));
        View toolbar = det.findViewById(R.id.toolbar);
        // A tap on the page hides the toolbar and a second tap shows it again.
        touch(det.findViewById(R.id.web_news_detail), 300, 300);
        AppStart.settle(1000);
        assertEquals(View.GONE, toolbar.getVisibility());
        touch(det.findViewById(R.id.web_news_detail), 300, 300);
        AppStart.settle(1000);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        det.findViewById(R.id.btn_link).performClick();
        Intent browser = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link button opens the current article's own URL with ACTION_VIEW.
        assertEquals("http://localhost:18089/noticia/n4", browser.getDataString());
    }

    @Test
    public void shareOffersTheTitleWithTheShortUrl() throws Exception {
        Activity det = open(openNews(), "Laboratórios nas escolas");
        // The title is shared with the short URL the server returns.
        assertEquals("Laboratórios nas escolas http://localhost:18089/p/1", sharedText(det));
    }

    @Test
    public void relatedNewsAreListedAndBackReturnsToTheArticle() throws Exception {
        Activity det = open(openNews(), "Ponte nova abre");
        String related = js(det);
        // Opening "Ponte nova abre" (n1) ends with a related news script listing n3 and others.
        assertTrue(related, related.startsWith("javascript:setRelatedNews([{\"remoteId\":\"n3\"") && related.contains("\"title\":\"Chuvas acima da média\""));
        loaded(det, PAGE + "#related");
        // On the related view, next is disabled.
        assertFalse(det.findViewById(R.id.btn_next).isEnabled());
        det.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the related view reloads the article page instead of finishing the screen,
        // then sends n1 again.
        assertEquals(PAGE, js(det));
        assertFalse(det.isFinishing());
        assertTrue(loaded(det, PAGE), js(det).startsWith("javascript:setNewsItem({\"news\":{\"remoteId\":\"n1\""));
    }

    @Test
    public void aListArticleComesBackAsItWasLeftAndItsHttpsLinkOpens() throws Exception {
        Activity news = openNews();
        tab(news, MOST_VIEWED);
        ListView lv = list(news);
        int pos = lv.getPositionForView(row(news, "Ponte nova abre"));
        lv.performItemClick(row(news, "Ponte nova abre"), pos, lv.getItemIdAtPosition(pos));
        // The screen is built from the started intent through a controller, so the test can pause,
        // resume and destroy it.
        ActivityController<NewsDetailActivity> screen = Robolectric.buildActivity(NewsDetailActivity.class, shadowOf(news).getNextStartedActivity()).setup();
        NewsDetailActivity det = screen.get();
        loaded(det, PAGE);
        // Previous moves to n7, the item ranked above it in most viewed.
        det.findViewById(R.id.btn_prev).performClick();
        assertTrue(loaded(det, PAGE), js(det).contains("\"title\":\"Exportações crescem\""));
        // Switches n7's stored URL to https to check that such links open unchanged.
        for (NewsMostSeen n : ActiveRecord.cursorToEntities(NewsMostSeen.class, ActiveRecord.findCursorBySelection(NewsMostSeen.class, "remoteId='n7'"), true)) {
            n.setUrl("https://localhost:18089/noticia/n7");
            n.save();
        }
        screen.pause().resume(); // the share chooser, or another screen, came and went
        // After resuming, the screen still shows the item it was left on (n7), not the one first
        // opened.
        assertTrue(loaded(det, PAGE), js(det).contains("\"title\":\"Exportações crescem\""));
        det.findViewById(R.id.btn_link).performClick();
        assertEquals("https://localhost:18089/noticia/n7", shadowOf(det).getNextStartedActivity().getDataString());
        // The controller-built screen is torn down in lifecycle order.
        screen.pause().stop().destroy();
    }
}
