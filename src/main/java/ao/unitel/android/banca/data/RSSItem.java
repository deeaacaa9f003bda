/*
 * Holds one RSS item as final fields set once by the constructor; the enclosure, categories and
 * publication date arrive already converted into their own types, and every other value stays raw
 * text.
 */
package ao.unitel.android.banca.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * One RSS &lt;item&gt;.
 */
public class RSSItem {

	public final String title, description, link, marketID, author, commentsUrl, guid, source;
	public final Enclosure enclosure;
	public final Date pubDate;
	/**
	 * Stored by reference, so a caller that keeps this list can still change the item's
	 * categories.
	 */
	public final ArrayList<Category> categories;

	public RSSItem(String title, String description, Enclosure enclosure, String link, Date pubDate, ArrayList<Category> categories,
			String marketID, String author, String commentsUrl, String guid, String source) {
		this.title = title;
		this.description = description;
		this.enclosure = enclosure;
		this.link = link;
		this.pubDate = pubDate;
		this.categories = categories;
		this.marketID = marketID;
		this.author = author;
		this.commentsUrl = commentsUrl;
		this.guid = guid;
		this.source = source;
	}
}
