/*
 * Turns an RSS XML string into an RSSFeed in one streaming pass of an XmlPullParser. parseDocument
 * keeps one set of local variables for the channel and one for the current item, and a boolean
 * flag picks which set a start tag fills. The flag turns off at each item start tag and back on at
 * each item end tag. Each item end tag builds an RSSItem and resets the item variables, and the
 * channel end tag builds the RSSFeed from the channel variables and all collected items. A parse
 * or read error, or a document with no channel end tag, gives null.
 */
package ao.unitel.android.banca;

import ao.unitel.android.banca.data.Category;
import ao.unitel.android.banca.data.Cloud;
import ao.unitel.android.banca.data.Enclosure;
import ao.unitel.android.banca.data.RSSFeed;
import ao.unitel.android.banca.data.RSSItem;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Parser {
	/**
	 * The whole document is held as text and read afresh on each parseDocument call, so every call
	 * builds a new feed.
	 */
	private String xmlDocument;

	/**
	 * These are compared, ignoring case, with local element and attribute names; the two "domain"
	 * names never clash because each is checked only in its own element's attribute loop.
	 */
	static final String CHANNEL = "channel";
	static final String TITLE = "title";
	static final String DESCRIPTION = "description";
	static final String IMAGE = "image";
	static final String LINK = "link";
	static final String AUTHOR = "author";
	static final String ITEM = "item";
	static final String PUB_DATE = "pubDate";
	static final String GUID = "guid";
	static final String MARKET_ID = "marketID";
	static final String ENCLOSURE = "enclosure";
	static final String CATEGORY = "category";
	static final String CATEGORY_DOMAIN = "domain";
	static final String ENCLOSURE_URL = "url";
	static final String ENCLOSURE_LENGTH = "length";
	static final String ENCLOSURE_TYPE = "type";
	static final String LANGUAGE = "language";
	static final String COMMENTS_URL = "comments";
	static final String COPYRIGHT = "copyright";
	static final String MANAGING_EDITOR = "managingEditor";
	static final String WEB_MASTER = "webMaster";
	static final String LAST_BUILD_DATE = "lastBuildDate";
	static final String GENERATOR = "generator";
	static final String DOCS = "docs";
	static final String CLOUD = "cloud";
	static final String CLOUD_DOMAIN = "domain";
	static final String CLOUD_PORT = "port";
	static final String CLOUD_PATH = "path";
	static final String CLOUD_REGISTER_PROCEDURE = "registerProcedure";
	static final String CLOUD_PROTOCOL = "protocol";
	static final String TTL = "ttl";
	static final String RATING = "rating";
	static final String TEXT_INPUT = "textInput";
	static final String SKIP_HOURS = "skipHours";
	static final String SKIP_DAYS = "skipDays";
	static final String SOURCE = "source";
	
	
	/**
	 * 
	 * @param xmlDocument XML document to parse.
	 */
	public Parser(String xmlDocument){
		// Only stores the text; nothing is parsed until parseDocument.
		this.xmlDocument = xmlDocument;
	}
	
	/**
	 * 
	 * @return RSS parsed object from XML document.
	 */
	public RSSFeed parseDocument(){
		// Declare basic feed variables.
		String feedTitle = "";
		// Empty strings are the values for channel elements the feed lacks; the publication date
		// and cloud stay null and the ttl stays 0.
		String feedDescription = "";
		String feedLink = "";
		String feedAuthor = "";
		String feedLanguage = "";
		String feedCopyright = "";
		String feedManagingEditor = "";
		String feedWebMaster = "";
		Date feedPubDate = null;
		String feedLastBuildDate = "";
		ArrayList<Category> categories = new ArrayList<Category>();
		String feedGenerator = "";
		String feedDocs = "";
		Cloud feedCloud = null;
		long feedTtl = 0;
		String feedImage = "";
		String feedRating = "";
		String feedTextInput = "";
		String feedSkipHours = "";
		String feedSkipDays = "";
		// Collects each finished item in document order; it is handed to the feed only when the
		// channel closes.
		ArrayList<RSSItem> elements = new ArrayList<RSSItem>();
		
		// Declare RSS Item variables.
		String itemTitle = "";
		// Item values last until the item's end tag resets them, so a value never leaks into the
		// next item.
		String itemDescription = "";
		String itemLink = ""; 
		String itemAuthor = "";
		ArrayList<Category> itemCategories = new ArrayList<Category>();
		String itemCommentsUrl = "";
		Enclosure itemEnclosure = null;
		String itemGuid = "";
		Date itemPubDate = null;
		String itemSource = "";
		String itemMarketID = "";
		
		// Stays null unless a channel end tag is reached, and that null is what the caller gets.
		RSSFeed returnRSS = null;
		
		// Going up to RSS element and dig feed info and items.
		String tempValue = "";
		String tempName = "";
		String tempDomain = "";
		// Starts true, so every element before the first item tag is treated as channel data.
		boolean insideChannel = true; // this guy says if while parsing RSS channel stuff or its items.
		try {
			// get a factory
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName gives the local name without its prefix, so a prefixed
			// element such as atom:link matches LINK.
			factory.setNamespaceAware(true);
			
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlDocument));
			int eventType = xpp.getEventType();
			// Branches that call nextText leave the parser on that element's end tag, and the
			// next() at the bottom of the loop then steps past it.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tempValue = xpp.getName();
					if(insideChannel){
						// The item start tag only switches mode; the item's fields come from the
						// child tags that follow.
						if(tempValue.equalsIgnoreCase(ITEM)){
							// The end of channel part
							if(insideChannel){
								insideChannel = false;
							}
						}else if(tempValue.equalsIgnoreCase(TITLE)){
							feedTitle = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(DESCRIPTION)){
							feedDescription = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(LINK)){
							// A namespaced link such as atom:link has the same local name but no text
							// (its address is in href), so it keeps the link read before.
							String link = xpp.nextText();
							if(link.length() > 0) feedLink = link;
						}else if(tempValue.equalsIgnoreCase(LANGUAGE)){
							feedLanguage = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(AUTHOR)){
							feedAuthor = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(PUB_DATE)){
							String date = xpp.nextText();
							// The pattern wants English day and month abbreviations, a two-digit
							// day, a four-digit year, 24-hour time and a zone; text that does not
							// parse leaves the date null and parsing goes on.
							SimpleDateFormat format = new SimpleDateFormat(
									"EEE, dd MMM yyyy HH:mm:ss Z",
									Locale.ENGLISH);
							try {
								Date d = format.parse(date);
								feedPubDate = d;
							} catch (ParseException e) {
								e.printStackTrace();
								feedPubDate = null;
							}
						}else if(tempValue.equalsIgnoreCase(COPYRIGHT)){
							feedCopyright = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(MANAGING_EDITOR)){
							feedManagingEditor = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(WEB_MASTER)){
							feedWebMaster = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(LAST_BUILD_DATE)){
							feedLastBuildDate = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(GENERATOR)){
							feedGenerator = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(DOCS)){
							feedDocs = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(IMAGE)){
							// The standard image element holds url, title and link children: its url is
							// the feed image, and the children are read here so that they do not
							// replace the channel's own title and link. A text-only image is its url.
							if(xpp.next() == XmlPullParser.TEXT) feedImage = xpp.getText();
							// The loop stops on the image end tag, so the outer next() moves past
							// the whole element.
							while(xpp.getEventType() != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase(IMAGE)){
								if(xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase(ENCLOSURE_URL)){
									feedImage = xpp.nextText();
								}
								xpp.next();
							}
						}else if(tempValue.equalsIgnoreCase(RATING)){
							feedRating = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(TEXT_INPUT)){
							feedTextInput = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(SKIP_DAYS)){
							feedSkipDays = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(SKIP_HOURS)){
							feedSkipHours = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(TTL)){
							// Long.parseLong accepts only an optional sign and decimal digits, so
							// "60" gives 60 but " 60" with a space does not parse.
							feedTtl = Long.parseLong(xpp.nextText());
						}else if(tempValue.equalsIgnoreCase(CATEGORY)){
							// Attributes can only be read while the parser sits on the start tag,
							// so the domain is taken before nextText moves on; a missing domain
							// gives an empty string.
							int attributeCount = xpp.getAttributeCount();
							// to have a default value
							tempDomain = "";
							tempName = "";
							for(int i=0; i<attributeCount; i++){
								tempName = xpp.getAttributeName(i);
								tempValue = xpp.getAttributeValue(i);
								if(tempName.equalsIgnoreCase(CATEGORY_DOMAIN)){
									tempDomain = tempValue;
								}
							}
							// tempValue is reused to hold the category's text, which becomes its
							// name.
							tempValue = xpp.nextText();
							categories.add(new Category(tempDomain, tempValue));
						}else if(tempValue.equalsIgnoreCase(CLOUD)){
							// Get the tree of attributes of this Cloud.
							int attributeCount = xpp.getAttributeCount();
							tempDomain = "";
							String path = "";
							int port = 0;
							// temporary attributes.
							String registerProcedure = "";
							String protocol = "";
							for(int i=0; i<attributeCount; i++){
								tempName = xpp.getAttributeName(i);
								tempValue = xpp.getAttributeValue(i);
								if(tempName.equalsIgnoreCase(CLOUD_DOMAIN)){
									tempDomain = tempValue;
								}else if(tempName.equalsIgnoreCase(CLOUD_PORT)){
									// The port attribute must be a decimal int, for example "80"
									// gives 80.
									port = Integer.parseInt(tempValue);
								}else if(tempName.equalsIgnoreCase(CLOUD_PATH)){
									path = tempValue;
								}else if(tempName.equalsIgnoreCase(CLOUD_REGISTER_PROCEDURE)){
									registerProcedure = tempValue;
								}else if(tempName.equalsIgnoreCase(CLOUD_PROTOCOL)){
									protocol = tempValue;
								}
							}
							feedCloud = new Cloud(tempDomain, port, path, registerProcedure, protocol);
						}
					}else{
						// Parsing individual Item
						if(tempValue.equalsIgnoreCase(TITLE)){
							itemTitle = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(DESCRIPTION)){
							itemDescription = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(LINK)){
							// Unlike the channel link, an item link takes its text even when
							// empty.
							itemLink = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(GUID)){
							itemGuid = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(AUTHOR)){
							itemAuthor = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(PUB_DATE)){
							String date = xpp.nextText();
							SimpleDateFormat format = new SimpleDateFormat(
									"EEE, dd MMM yyyy HH:mm:ss Z",
									Locale.ENGLISH);
							try {
								Date d = format.parse(date);
								itemPubDate = d;
							} catch (ParseException e) {
								e.printStackTrace();
								itemPubDate = null;
							}
						}else if(tempValue.equalsIgnoreCase(CATEGORY)){
							int attributeCount = xpp.getAttributeCount();
							// to have a default value
							tempDomain = "";
							tempName = "";
							for(int i=0; i<attributeCount; i++){
								tempName = xpp.getAttributeName(i);
								tempValue = xpp.getAttributeValue(i);
								if(tempName.equalsIgnoreCase(CATEGORY_DOMAIN)){
									tempDomain = tempValue;
								}
							}
							tempValue = xpp.nextText();
							// Each item has its own category list, so channel categories and item
							// categories never mix.
							itemCategories.add(new Category(tempDomain, tempValue));
						}else if(tempValue.equalsIgnoreCase(COMMENTS_URL)){
							itemCommentsUrl = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(ENCLOSURE)){
							// Enclosure data is all in attributes, so no text is read; if an item
							// has several enclosures, only the last one is kept.
							int attributeCount = xpp.getAttributeCount();
							String encUrl = "";
							String encType = "";
							long encLength = 0;
							tempName = "";
							for(int i=0; i<attributeCount; i++){
								tempName = xpp.getAttributeName(i);
								tempValue = xpp.getAttributeValue(i);
								 // A length of "2048" gives 2048, while "" or "abc" gives 0.
								 if(tempName.equalsIgnoreCase(ENCLOSURE_LENGTH)){
									// An empty or non-numeric length leaves 0, and parsing goes on.
									try {
										encLength = Long.parseLong(tempValue);
									} catch (NumberFormatException e) {
										encLength = 0;
									}
								}else if(tempName.equalsIgnoreCase(ENCLOSURE_TYPE)){
									encType = tempValue;
								}else if(tempName.equalsIgnoreCase(ENCLOSURE_URL)){
									encUrl = tempValue;
								}
							}
							// The Enclosure is built even if the url or type attribute was
							// missing, in which case those fields stay empty strings.
							itemEnclosure = new Enclosure(encUrl, encLength, encType);
						}else if(tempValue.equalsIgnoreCase(SOURCE)){
							itemSource = xpp.nextText();
						}else if(tempValue.equalsIgnoreCase(MARKET_ID)){
							// The marketID element is read like any other text element, and an
							// empty value stays "".
							itemMarketID = xpp.nextText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tempValue = xpp.getName();
					// An item end tag builds the RSSItem from whatever item values were seen; a
					// channel end tag (handled below) instead builds the feed and attaches all
					// items gathered so far.
					if(tempValue.equalsIgnoreCase(ITEM)){
						RSSItem rssItem = new RSSItem(itemTitle, itemDescription,
								itemEnclosure, itemLink, itemPubDate, itemCategories,
								itemMarketID, itemAuthor, itemCommentsUrl, itemGuid, itemSource);
						elements.add(rssItem);
						// clear temporary variables
						itemTitle = "";
						itemDescription = "";
						itemLink = "";
						itemPubDate = null;
						itemMarketID = "";
						itemAuthor = "";
						itemCommentsUrl = "";
						itemGuid = "";
						itemSource = "";
						itemEnclosure = null;
						// A new list is made instead of clearing the old one, so the list given to
						// the finished RSSItem is not changed by later items.
						itemCategories = new ArrayList<Category>();
						// Back in channel mode, so channel elements placed after items are still
						// read as feed fields.
						insideChannel = true;
					}else if(tempValue.equalsIgnoreCase(CHANNEL)){
						// Closing tag of the channel.
						returnRSS = new RSSFeed(feedTitle, feedDescription, feedLink, feedAuthor,
								feedLanguage, feedCopyright, feedManagingEditor, feedWebMaster, 
								feedPubDate, feedLastBuildDate, categories, feedGenerator, feedDocs, 
								feedCloud, feedTtl, feedImage, feedRating, feedTextInput, 
								feedSkipHours, feedSkipDays);
						// add elements to the feed.
						returnRSS.setElements(elements);
					}
					break;
				}
				// next() followed by getEventType keeps eventType in step with the parser,
				// including after branches that moved it themselves.
				xpp.next();
				eventType = xpp.getEventType();
			}

		} catch (XmlPullParserException e) {
			// Malformed XML anywhere throws away the partly built feed and gives null.
			return null;
		} catch (IOException ie) {
			return null;
		}
		// Now return the object itself
		return returnRSS;
	}
}
