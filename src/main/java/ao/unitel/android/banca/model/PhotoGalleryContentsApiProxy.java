/*
 * Downloads the item list of one photo gallery from the news service, turns each item of the
 * RSS-shaped JSON response into a PhotoGalleryContents record and optionally saves it. The request
 * URL is the service endpoint plus a formatted resource that holds the credit and the gallery id.
 * get fetches on the caller's thread, while asyncGet hands the same URL to AsyncGetTask. Both skip
 * the download unless forceGet is set or shouldDownload allows it. After saving, both prune stored
 * contents by gallery id.
 */
package ao.unitel.android.banca.model;

import android.content.Context;

import ao.unitel.android.banca.R;

import com.google.gson.JsonParseException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

public class PhotoGalleryContentsApiProxy extends ApiProxy<PhotoGalleryContents, PhotoGalleryContentsApiProxy> {
	private static final int DEFAULT_PHOTO_GALLERY_CONTENT_LIMIT = 200;
	private static final String [] PHOTO_GALLERY_CONTENT_REQUESTED_FIELDS = new String[] {
		"_id",  
		"GalleryID",
		"DateTime", 
		"Type", 
		"Thumbnail", 
		"Media" ,
		"URL", 
		"Title", 
		"Description", 
		"SetPosition", 
		"Author", 
		"Category"
	};
	private static final String TAG = "PhotoGalleryContentsApiProxy";
	/**
	 * Used in the URL, stamped on every parsed item and passed to the pruning call after a save.
	 */
	private String galleryId;
	/**
	 * First format argument of the multimedia list URL, placed before the gallery id.
	 */
	private String galleryCredit;
	
	public PhotoGalleryContentsApiProxy(Context context, String galleryId, String galleryCredit) {
		super(context, context.getString(R.string.news_service_endpoint));
		this.galleryId = galleryId;
		this.galleryCredit = galleryCredit;
	}

	@Override
	protected int getDefaultItemLimit() {
		return DEFAULT_PHOTO_GALLERY_CONTENT_LIMIT;
	}

	@Override
	protected String[] getDefaultRequestedFields() {
		return PHOTO_GALLERY_CONTENT_REQUESTED_FIELDS;
	}
	
	/**
	 * Overridden just to return this proxy type from the inherited clear.
	 */
	@Override
	public PhotoGalleryContentsApiProxy clear() {
		return super.clear();
	}

	@Override
	public String buildRequestUrl() {
		// The resource string receives galleryCredit as its first argument and galleryId as its
		// second, and the result is appended directly after the service endpoint.
		String request = getContext().getString(R.string.news_service_multimedia_item_list, galleryCredit, galleryId);
		return new StringBuilder(getServiceEndpoint()).append(request).toString();
	}

	@Override
	protected PhotoGalleryContents[] fetchItems(Object... params) {
		// params[0] must be the request URL; get and AsyncGetTask both pass it that way.
		String requestUrl = (String)params[0];
		try {
			String response = getWebContentManager().downloadUrl(requestUrl);
			// Expects rss.channel.item to be an array; a missing key or wrong type throws, and the
			// whole batch becomes null rather than a partial array.
			JSONArray responseArray = new JSONObject(response)
				.getJSONObject("rss")
				.getJSONObject("channel")
				.getJSONArray("item");
			
			PhotoGalleryContents[] contents = new PhotoGalleryContents[responseArray.length()];
			
			for(int i=0; i<responseArray.length(); i++) {
				JSONObject photoObject = responseArray.getJSONObject(i);
				PhotoGalleryContents photoGalleryContents = new PhotoGalleryContents();

				// The remote id comes from guid.value; type is fixed to photo, and category and
				// author are set to empty strings instead of being read from the item.
				photoGalleryContents.setRemoteId(photoObject.getJSONObject("guid").getString("value"));
				photoGalleryContents.setGalleryId(galleryId);
				photoGalleryContents.setDateTime(photoObject.getString("pubDate"));
				photoGalleryContents.setType("photo");
				photoGalleryContents.setUrl(photoObject.getString("link"));
				photoGalleryContents.setCategory("");
				photoGalleryContents.setTitle(photoObject.getString("title"));
				photoGalleryContents.setDescription(photoObject.getJSONObject("description").getString("cdata"));
				// The index in the feed array becomes the set position, so the first item gets 0.
				photoGalleryContents.setSetPosition(i);
				photoGalleryContents.setMediaUrl(photoObject.getJSONObject("media:content").getString("url"));
				// Only the first entry of the media:thumbnail array is used.
				photoGalleryContents.setThumbnailUrl(photoObject.getJSONArray("media:thumbnail").getJSONObject(0).getString("url"));
				photoGalleryContents.setAuthorName("");

				contents[i] = photoGalleryContents;
			}
			return contents;
		} catch (JsonParseException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public PhotoGalleryContents[] get(boolean forceGet, boolean persist) {
		String requestUrl = buildRequestUrl();
		clear();
		PhotoGalleryContents[] photoGalleriesContents = null;
		// forceGet bypasses the interval check done by shouldDownload.
		if (forceGet || shouldDownload(requestUrl)) {
			photoGalleriesContents = fetchItems(requestUrl);
			if (photoGalleriesContents != null && persist) {
				// The saved list replaces the parsed array, so the caller receives the stored
				// records; pruning by gallery id runs only after a successful save.
				List<PhotoGalleryContents> savedPhotoGalleriesContents = PhotoGalleryContents.save(photoGalleriesContents);
				photoGalleriesContents = savedPhotoGalleriesContents.toArray(new PhotoGalleryContents[savedPhotoGalleriesContents.size()]);
				
				//delete old data
				PhotoGalleryContents.deletePhotoGalleryContentDifferentThanGalleryId(galleryId);
			}
			// The download time is recorded whenever a result exists, even when persist was false.
			if (photoGalleriesContents != null) {
				touchLastDownloadTime(requestUrl);
			}
		} else {
			Log.i(TAG, "get(" + forceGet + ", " + persist + ") - Repeated download before minimum interval. Will skip.");
		}
		return photoGalleriesContents;
	}

	@Override
	public boolean asyncGet(boolean forceGet, boolean persist, ApiProxy.AsyncGetListener<PhotoGalleryContents> listener) {
		// True means a task was started, false means the download was skipped; the fetched items
		// are not returned here.
		boolean result = false;
		String requestUrl = buildRequestUrl();
		clear();
		if (forceGet || shouldDownload(requestUrl)) {
			PhotoGalleryContentsApiProxy.AsyncGetTask task = new PhotoGalleryContentsApiProxy.AsyncGetTask(persist, listener);
			task.execute(requestUrl);
			result = true;
		} else {
			Log.i(TAG, "asyncGet(" + forceGet + ", " + persist + ") - Repeated download before minimum interval. Will skip.");
		}
		return result;
	}

	/**
	 * Background counterpart of get: it runs the same fetch, save, prune and touch sequence, with
	 * mPersist supplied by the base task.
	 */
	private class AsyncGetTask extends ApiProxy<PhotoGalleryContents, PhotoGalleryContentsApiProxy>.AsyncGetTask {

		public AsyncGetTask(boolean persist, AsyncGetListener<PhotoGalleryContents> callback) {
			super(persist, callback);
		}

		@Override
		protected PhotoGalleryContents[] doInBackground(Object... params) {
			PhotoGalleryContents[] photoGalleriesContents = fetchItems(params);
			if (photoGalleriesContents != null && mPersist) {
				List<PhotoGalleryContents> savedPhotoGalleriesContents = PhotoGalleryContents.save(photoGalleriesContents);
				photoGalleriesContents = savedPhotoGalleriesContents.toArray(new PhotoGalleryContents[savedPhotoGalleriesContents.size()]);
				
				//delete old data
				PhotoGalleryContents.deletePhotoGalleryContentDifferentThanGalleryId(galleryId);
			}
			if (photoGalleriesContents != null) {
				touchLastDownloadTime((String)params[0]);
			}
			return photoGalleriesContents;
		}
	}

}
