/*
 * Fetches one page of photo items from the news service and builds PhotoGallery records from it.
 * skip sets the page offset and clear resets it to 0. buildRequestUrl places ?skip=N into a string
 * resource template after the endpoint. fetchItems reads the JSON form of a feed under
 * rss.channel.item and makes one record per item.
 */
package ao.unitel.android.banca.model;

import android.content.Context;

import ao.unitel.android.banca.R;

import com.google.gson.JsonParseException;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

public class PhotoGalleryApiProxy extends ApiProxy<PhotoGallery, PhotoGalleryApiProxy> {

	private static final String TAG = "PhotoGalleryApiProxy";
	private static final int DEFAULT_PHOTO_GALLERY_LIMIT = 10;

	private static final String[] PHOTO_GALLERY_REQUESTED_FIELDS = { "_id", "Type", "Category", "Title", "URL", "InternalRefs", "LastItem", "ItemCount" };

	private int mSkip;

	public PhotoGalleryApiProxy(Context context) {
		super(context, context.getString(R.string.news_service_endpoint));
	}

	@Override
	protected int getDefaultItemLimit() {
		return DEFAULT_PHOTO_GALLERY_LIMIT;
	}

	@Override
	protected String[] getDefaultRequestedFields() {
		return PHOTO_GALLERY_REQUESTED_FIELDS;
	}

	@Override
	public PhotoGalleryApiProxy clear() {
		mSkip = 0;
		return super.clear();
	}

	public PhotoGalleryApiProxy skip(int skip) {
		mSkip = skip;
		return this;
	}

	@Override
	public String buildRequestUrl() {
		// The page offset is the request's only parameter.
		final StringBuilder serviceParams = new StringBuilder("?skip=").append(mSkip);

		// With skip 20 the format argument is ?skip=20.
		final String template = getContext().getString(R.string.news_service_multimedia_photo_gallery, serviceParams.toString());
		final StringBuilder url = new StringBuilder(getServiceEndpoint());
		return url.append(template).toString();
	}

	@Override
	protected PhotoGallery[] fetchItems(Object... params) {
		final String requestUrl = (String) params[0];

		try {
			String response = getWebContentManager().downloadUrl(requestUrl);

			JSONObject json = new JSONObject(response);
			// If rss, channel or item is missing, this throws and the whole page comes back null.
			JSONArray items = json.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");

			JSONObject item;
			PhotoGallery photoGallery;
			JSONObject mediaGroup;

			PhotoGallery photoGalleryList[] = new PhotoGallery[items.length()];

			for (int i = 0; i < items.length(); i++) {

				item = items.getJSONObject(i);
				photoGallery = new PhotoGallery();

				photoGallery.setRemoteId(item.getJSONObject("guid").getString("value"));
				// Type is always photos and item count always 1: each record is a single photo
				// whose url and original media url are the same.
				photoGallery.setType("photos");
				photoGallery.setCategory(item.getString("category"));
				photoGallery.setTitle(item.getString("title"));

				// The media URL comes from content, otherwise from enclosure; with neither, the
				// item throws and the whole page is lost.
				mediaGroup = item.optJSONObject("content");
				if (mediaGroup == null) {
					mediaGroup = item.getJSONObject("enclosure");
				}

				photoGallery.setUrl(mediaGroup.getString("url"));
				photoGallery.setItemCount(1);
				photoGallery.setOriginalMediaUrl(mediaGroup.getString("url"));

				mediaGroup = item.optJSONObject("thumbnail");
				if (mediaGroup == null) {
					// Thumbnail, photo id and credit are optional and default to empty text.
					photoGallery.setThumbnailUrl("");
				} else {
					photoGallery.setThumbnailUrl(mediaGroup.optString("url", ""));
				}

				// pubDate must be present, but text that does not parse leaves dateTime null
				// without failing the item.
				photoGallery.setDateTime(item.getString("pubDate"));
				photoGallery.setPhotoId(item.optString("id", ""));

				mediaGroup = item.optJSONObject("credit");
				if (mediaGroup == null) {
					photoGallery.setCredit("");
				} else {
					photoGallery.setCredit(item.getJSONObject("credit").optString("value", ""));
				}

				photoGalleryList[i] = photoGallery;
			}

			return photoGalleryList;
		} catch (JsonParseException e) {
			Log.i(TAG, "fetchItems() - Unreadable answer from " + requestUrl + ": " + e);
		} catch (Exception e) {
			Log.i(TAG, "fetchItems() - Request " + requestUrl + " failed: " + e);
		}

		return null;
	}
}
