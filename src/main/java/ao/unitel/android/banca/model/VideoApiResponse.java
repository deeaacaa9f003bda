/*
 * Plain field holders whose capitalised names mirror a JSON video record, with nested types for
 * internal refs, media, source and thumbnails.
 */
package ao.unitel.android.banca.model;

@SuppressWarnings("unused")
class VideoApiResponse{
	String Category;
	String Description;
	String GalleryID;
	InternalRef InternalRefs;
	Media Media;
	Source Source;
	Thumbnail[] Thumbnail;
	String Title;
	String Type;
	String URL;
	String _id;
	
	static class InternalRef {
		String RegisterDate;
	}
	
	static class Media {
		String URL;
	}
	
	static class Source {
		String ItemID;
	}
	
	static class Thumbnail {
		String URL;
	}
}
