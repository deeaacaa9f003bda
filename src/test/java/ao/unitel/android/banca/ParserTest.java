/*
 * Checks that Parser turns an RSS string into an RSSFeed tree, and that it gives null for XML that
 * is not well formed. The feed carries the channel title, link, image and categories. Items come
 * in document order with their own fields. Both tests build the document inline, so no network or
 * file is read.
 */
package ao.unitel.android.banca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ao.unitel.android.banca.data.RSSFeed;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Test
    public void parsesAFeedWithItsItemsAndRefusesMalformedXml() {
        // The channel's category and the first item's category must land in separate lists. The
        // second item has a guid but no link or enclosure, so absent children must leave fields
        // unset without stopping the parse.
        RSSFeed feed = new Parser("<rss version=\"2.0\"><channel><title>Banca</title><link>http://localhost/</link>"
                + "<category domain=\"d\">Geral</category>"
                + "<item><title>Um</title><link>http://localhost/1</link><category>Desporto</category>"
                + "<enclosure url=\"http://localhost/1.jpg\" length=\"10\" type=\"image/jpeg\"/></item>"
                + "<item><title>Dois</title><guid>g2</guid></item></channel></rss>").parseDocument();
        assertEquals("Banca", feed.title);
        assertEquals("Geral", feed.categories.get(0).name);
        assertEquals(2, feed.elements.size());
        assertEquals("Um", feed.elements.get(0).title);
        assertEquals("http://localhost/1.jpg", feed.elements.get(0).enclosure.url);
        assertEquals("Desporto", feed.elements.get(0).categories.get(0).name);
        assertEquals("g2", feed.elements.get(1).guid);

        // The title element is never closed, so the parse fails and parseDocument gives null
        // rather than a partial feed.
        assertNull(new Parser("<rss><channel><title>x</channel>").parseDocument());
    }

    @Test
    public void keepsTheFeedThroughAnImageElementAnAtomSelfLinkAndAnUnreadableLength() {
        // The image block has its own title and link, and the atom:link points elsewhere. The
        // asserts below check that neither replaces the channel's title or link.
        RSSFeed feed = new Parser("<rss version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>Banca</title>"
                + "<link>http://localhost/</link><atom:link href=\"http://localhost/rss\" rel=\"self\"/>"
                + "<image><url>http://localhost/logo.png</url><title>Logo</title><link>http://localhost/x</link></image>"
                + "<item><title>Um</title><enclosure url=\"http://localhost/1.jpg\" length=\"\" type=\"image/jpeg\"/></item>"
                + "</channel></rss>").parseDocument();
        assertEquals("Banca", feed.title);
        assertEquals("http://localhost/", feed.link);
        assertEquals("http://localhost/logo.png", feed.image);
        assertEquals("http://localhost/1.jpg", feed.elements.get(0).enclosure.url);
        // An empty length attribute cannot be read as a number, so the enclosure keeps 0 and the
        // item is still kept.
        assertEquals(0, feed.elements.get(0).enclosure.length);
    }
}
