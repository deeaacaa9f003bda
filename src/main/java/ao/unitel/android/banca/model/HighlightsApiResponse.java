/*
 * Gson fills these package-private fields from each element of the highlights JSON array by
 * matching field names, nested objects included.
 */
package ao.unitel.android.banca.model;

class HighlightsApiResponse {
	String _id;
	String Pretitle;
	String Title;
	String Description;
	Photo Photos[];
	Producer Producer;
	Set Set;
	LinkedContent LinkedContent;
	/**
	 * When non-empty, the item is marked hacked and placed in the requested set at its response
	 * index.
	 */
	String _HackedArticleBy;

	static class Photo {
		String URL;
		String ContentType;
	}

	static class Producer {
		String Name;
		String URL;
	}

	static class Set {
		Integer ItemPosition;
		String Name;
	}

	static class LinkedContent {
		String Entity;
		String ID;
		String DateTime;
	}
}
