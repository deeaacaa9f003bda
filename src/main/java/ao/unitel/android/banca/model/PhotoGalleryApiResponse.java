/*
 * Holder whose fields mirror, by exact name, the keys listed in PHOTO_GALLERY_REQUESTED_FIELDS;
 * the nested classes hold the nested objects.
 */
package ao.unitel.android.banca.model;

class PhotoGalleryApiResponse {
	String _id;
	String Type;
	String Category;
	String Title;
	String URL;
	Integer ItemCount;

	InternalRef InternalRefs;
	LastItem LastItem;

	static class InternalRef {
		String RegisterDate;
	};

	static class LastItem {
		Thumbnail[] Thumbnail;
		OriginalMedia OriginalMedia;
	};

	static class Thumbnail {
		String URL;
	};

	static class OriginalMedia {
		String URL;
	};
}
