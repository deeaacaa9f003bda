/*
 * Maps each section's internal category names to the labels reported to analytics, and forwards
 * every event to the matching AnalyticsFacade method as named attributes. Events that carry a
 * category first pass through categoryTranslator. A null result, from a null name or a search or
 * favourites tab, drops the event without sending anything. The section attribute is always the
 * enum constant name, such as "News". sendViewDuration and sendSearch skip translation, and
 * sendSearch drops empty queries and shortens and lowercases the rest.
 */
package ao.unitel.android.banca;

import android.text.TextUtils;

import pt.sapo.android.sapokit.analytics.AnalyticsFacade;
import pt.sapo.android.sapokit.analytics.Tracker;

/**
 * Responsável pela tradução de categorias, redirecionando 
 * para os respetivos métodos de {@link AnalyticsFacade}.
 * 
 */
public class BancaAnalyticsFacade extends AnalyticsFacade {
	
	@SuppressWarnings("unused")
	private static final String TAG = "SapoAnalytics_BancaAnalyticsFacade";
	
	/**
	 * Constant names are sent as the section attribute value, so renaming a constant changes the
	 * reported data.
	 */
	public enum Section { Covers, News, Multimedia }
	
	/**
	 * Returns null for a null name or a tab that must not be tracked, a display label for known
	 * internal names, and the name unchanged otherwise; callers treat null as "send nothing".
	 */
	private static String categoryTranslator(Section section, String categoryName) {
		
		String categoryWithSpaces = null;
		
		// A null name returns before the switch, so every sender that translates ignores a null
		// category.
		if(categoryName == null) {
			categoryWithSpaces = null;
		} else {
			
			switch (section) {
				case Covers:
					// Covers matching ignores case, so "pesquisa" and "PESQUISA" are both
					// suppressed and "regionais" becomes "Local".
					if(categoryName.equalsIgnoreCase("Pesquisa")) {
						categoryWithSpaces = null;
					} else if(categoryName.equalsIgnoreCase("Favoritos")) {
						categoryWithSpaces = null;
					} else if(categoryName.equalsIgnoreCase("Generalista")) {
						categoryWithSpaces = "Nacional";
					} else if(categoryName.equalsIgnoreCase("Regionais")) {
						categoryWithSpaces = "Local";
					} else {
						// Unknown cover categories pass through as given, keeping their original
						// case.
						categoryWithSpaces = categoryName;
					}
					break;
					
				case News:
					// Only "Pesquisar" is matched ignoring case here; the other News names use
					// equals, so "hoje" is sent unchanged while "Hoje" becomes "As + recentes".
					if(categoryName.equalsIgnoreCase("Pesquisar")) {
						categoryWithSpaces = null;
					} else if(categoryName.equals("%")) {
						categoryWithSpaces = "Geral";
					} else if(categoryName.equals("Ciencia||Tecnologia")) {
						categoryWithSpaces = "Tec & Ciência";
					} else if(categoryName.equals("Webanalytics Top News")) {
						categoryWithSpaces = "As + vistas";
					} else if(categoryName.equals("Hoje")) {
						categoryWithSpaces = "As + recentes";
					} else if(categoryName.equals("DoisDias")) {
						categoryWithSpaces = "Há 2 dias";
					} else {
						categoryWithSpaces = categoryName;
					}
					break;
					
				case Multimedia:
					// Multimedia names are type codes matched ignoring case, so "video" also maps
					// to "últimos vídeos".
					if(categoryName.equalsIgnoreCase("HIGHLIGHT")) {
						categoryWithSpaces = "Arquivo";
					} else if(categoryName.equalsIgnoreCase("PHOTO_GALLERY")) {
						categoryWithSpaces = "últimas fotos";
					} else if(categoryName.equalsIgnoreCase("VIDEO")) {
						categoryWithSpaces = "últimos vídeos";
					} else {
						categoryWithSpaces = categoryName;
					}
					break;
			}		
		}
		
		return categoryWithSpaces;
	}
	
	/**
	 * The page_name value joins pageName and the translated label with a space: pageName "Capas"
	 * with Covers "Generalista" sends "Capas Nacional".
	 */
	public static void sendView(Tracker tracker, Section section, String categoryName, String pageName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			// Attributes are built only after translation has produced a label.
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsAttribute pageNameAttr = new AnalyticsAttribute("page_name", pageName + " " + categoryCode);
			AnalyticsFacade.sendView(tracker, sectionAttr, categoryAttr, pageNameAttr);
		}
	}
	
	/**
	 * Has no category, so it is never filtered; elapsedMillis is passed to the facade as given.
	 */
	public static void sendViewDuration(Tracker tracker, Section section, String pageName, long elapsedMillis) {
		AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
		AnalyticsAttribute pageNameAttr = new AnalyticsAttribute("page_name", pageName);
		AnalyticsFacade.sendViewDuration(tracker, elapsedMillis, sectionAttr, pageNameAttr);
	}
	
	public static void sendSearch(Tracker tracker, Section section, String searchQuery) {
		// os valores de search_query ficam limitados a 256 carateres e são em lower case
		if(TextUtils.isEmpty(searchQuery)) return;
		// Truncation runs before lowercasing: a 300-character query keeps its first 256
		// characters, indices 0 to 255.
		if(searchQuery.length() > 256) searchQuery = searchQuery.substring(0, 256);
		searchQuery = searchQuery.toLowerCase();
		AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
		AnalyticsAttribute searchAttr = new AnalyticsAttribute("search_query", searchQuery);
		AnalyticsFacade.sendSearch(tracker, sectionAttr, searchAttr);
	}
	
	/**
	 * Shares are reported only when the category translates to a non-null label.
	 */
	public static void sendShare(Tracker tracker, Section section, String categoryName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendShare(tracker, sectionAttr, categoryAttr);
		}
	}
	
	/**
	 * producer is sent verbatim as its own attribute next to the translated category.
	 */
	public static void sendOpenBrowser(Tracker tracker, Section section, String categoryName, String producer) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsAttribute producerAttr = new AnalyticsAttribute("producer", producer);
			AnalyticsFacade.sendOpenBrowser(tracker, sectionAttr, categoryAttr, producerAttr);
		}
	}
	
	/**
	 * pageNumber goes to the facade as a separate argument, not as an attribute.
	 */
	public static void sendPageLoad(Tracker tracker, Section section, String categoryName, int pageNumber) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendPageLoad(tracker, pageNumber, sectionAttr, categoryAttr);
		}
	}
	
	/**
	 * Highlight views carry only section and category.
	 */
	public static void sendHighlightViews(Tracker tracker, Section section, String categoryName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendHighlightViews(tracker, sectionAttr, categoryAttr);
		}
	}
	
	/**
	 * Same attributes as sendOpenBrowser, routed to the cover-click event.
	 */
	public static void sendClickCover(Tracker tracker, Section section, String categoryName, String producer) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsAttribute producerAttr = new AnalyticsAttribute("producer", producer);
			AnalyticsFacade.sendClickCover(tracker, sectionAttr, categoryAttr, producerAttr);
		}
	}
	
	/**
	 * The highlight attribute is the string "highlight" when highlightNewsType is true and "list"
	 * otherwise.
	 */
	public static void sendClickNews(Tracker tracker, Section section, String categoryName, boolean highlightNewsType) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsAttribute typeAttr = new AnalyticsAttribute("highlight", highlightNewsType ? "highlight" : "list");
			AnalyticsFacade.sendClickNews(tracker, sectionAttr, categoryAttr, typeAttr);
		}
	}
	
	/**
	 * The photo, video and gallery clicks differ only in which facade method receives the two
	 * attributes.
	 */
	public static void sendClickPhoto(Tracker tracker, Section section, String categoryName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendClickPhoto(tracker, sectionAttr, categoryAttr);
		}
	}
	
	public static void sendClickVideo(Tracker tracker, Section section, String categoryName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendClickVideo(tracker, sectionAttr, categoryAttr);
		}
	}
	
	public static void sendClickPhotoGallery(Tracker tracker, Section section, String categoryName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendClickPhotoGallery(tracker, sectionAttr, categoryAttr);
		}
	}
	
	/**
	 * Cover opens add the untranslated producer, as cover clicks do.
	 */
	public static void sendOpenCover(Tracker tracker, Section section, String categoryName, String producer) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsAttribute producerAttr = new AnalyticsAttribute("producer", producer);
			AnalyticsFacade.sendOpenCover(tracker, sectionAttr, categoryAttr, producerAttr);
		}
	}
	
	/**
	 * Sends four attributes in the order section, category, producer, highlight; a suppressed
	 * category drops the event even when producer is set.
	 */
	public static void sendOpenNews(Tracker tracker, Section section, String categoryName, String producer, boolean highlightNewsType) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsAttribute producerAttr = new AnalyticsAttribute("producer", producer);
			AnalyticsAttribute typeAttr = new AnalyticsAttribute("highlight", highlightNewsType ? "highlight" : "list");
			AnalyticsFacade.sendOpenNews(tracker, sectionAttr, categoryAttr, producerAttr, typeAttr);
		}
	}
	
	/**
	 * With Section.Multimedia, a category "PHOTO_GALLERY" is sent as "últimas fotos"; other
	 * sections pass such names unchanged.
	 */
	public static void sendOpenPhoto(Tracker tracker, Section section, String categoryName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendOpenPhoto(tracker, sectionAttr, categoryAttr);
		}
	}
	
	/**
	 * Video opens report the translated category; for Multimedia, "VIDEO" maps to "últimos
	 * vídeos".
	 */
	public static void sendOpenVideo(Tracker tracker, Section section, String categoryName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendOpenVideo(tracker, sectionAttr, categoryAttr);
		}
	}
	
	/**
	 * Like the other open events, it sends nothing when categoryTranslator returns null.
	 */
	public static void sendOpenPhotoGallery(Tracker tracker, Section section, String categoryName) {
		String categoryCode = categoryTranslator(section, categoryName);
		if(categoryCode != null) {
			AnalyticsAttribute sectionAttr = new AnalyticsAttribute("section", section.name());
			AnalyticsAttribute categoryAttr = new AnalyticsAttribute("category", categoryCode);
			AnalyticsFacade.sendOpenPhotoGallery(tracker, sectionAttr, categoryAttr);
		}
	}
	
}
