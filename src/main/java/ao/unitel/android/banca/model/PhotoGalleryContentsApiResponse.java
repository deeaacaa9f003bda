/*
 * Plain holder whose field names match the gallery item keys requested by the proxy, with nested
 * types for media, author and thumbnail URLs.
 */
package ao.unitel.android.banca.model;

class PhotoGalleryContentsApiResponse {
		String _id;
		String GalleryID;
		String DateTime;
		String Type;
		String URL;
		String Title;
		String Description;
		String Category;
		Integer SetPosition;
		Media Media;
		Author Author;
		Thumbnails[] Thumbnail;
		
		static class Media {
			String URL;
		}
		static class Author {
			String Name;
		}
		static class Thumbnails {
			String URL;
		}
	}
