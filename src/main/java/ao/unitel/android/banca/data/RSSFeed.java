/*
 * Holds one RSS channel: header values that the constructor stores once as final fields, and a
 * list of items that stays replaceable. Most header values stay raw text; only the publication
 * date arrives as a Date and the time-to-live as a long, so parsing happens before construction. A
 * feed is built from its channel data first and gets its items afterwards.
 */
package ao.unitel.android.banca.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * An RSS &lt;channel&gt; and its items.
 */
public class RSSFeed {

	public final String title, description, link, author, language, copyright, managingEditor, webMaster, lastBuildDate,
			generator, docs, image, rating, textInput, skipHours, skipDays;
	public final Date pubDate;
	public final ArrayList<Category> categories;
	public final Cloud cloud;
	public final long ttl;
	/**
	 * Starts as an empty list so a feed with no items can be walked without a null check; it is
	 * not final, so setElements can swap it.
	 */
	public ArrayList<RSSItem> elements = new ArrayList<RSSItem>();

	public RSSFeed(String title, String description, String link, String author, String language, String copyright,
			String managingEditor, String webMaster, Date pubDate, String lastBuildDate, ArrayList<Category> categories,
			String generator, String docs, Cloud cloud, long ttl, String image, String rating, String textInput,
			String skipHours, String skipDays) {
		this.title = title;
		this.description = description;
		this.link = link;
		this.author = author;
		this.language = language;
		this.copyright = copyright;
		this.managingEditor = managingEditor;
		this.webMaster = webMaster;
		this.pubDate = pubDate;
		this.lastBuildDate = lastBuildDate;
		this.categories = categories;
		this.generator = generator;
		this.docs = docs;
		this.cloud = cloud;
		this.ttl = ttl;
		this.image = image;
		this.rating = rating;
		this.textInput = textInput;
		this.skipHours = skipHours;
		this.skipDays = skipDays;
	}

	/**
	 * Replaces the list by reference without copying it, so the caller and the feed share the same
	 * list afterwards.
	 */
	public void setElements(ArrayList<RSSItem> elements) {
		this.elements = elements;
	}
}
