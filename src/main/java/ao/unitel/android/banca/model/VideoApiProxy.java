/*
 * Builds paged request URLs for a video feed and turns the JSON answer into an array of Video
 * objects. A caller configures the proxy with skip() and remoteIds(), takes the URL from
 * buildRequestUrl(), and hands it to fetchItems() as the first argument. buildRequestUrl() puts
 * the offset and the optional id filter into a query string, fills a string resource with it, and
 * prepends the service endpoint. fetchItems() downloads the answer and walks rss.channel.item,
 * building one Video per entry. Every Video is tagged with the VideoType given to the constructor.
 */
package ao.unitel.android.banca.model;

import android.content.Context;
import android.text.TextUtils;

import ao.unitel.android.banca.R;

import com.google.gson.JsonParseException;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.common.Log;

public class VideoApiProxy extends ApiProxy<Video,VideoApiProxy>{
	private static final String TAG = "VideoApiProxy";
	private static final int DEFAULT_VIDEO_LIMIT = 10;
	/**
	 * Returned as the default field list. The names match the capitalised keys in
	 * VideoApiResponse.
	 */
	private static final String[] VIDEO_REQUESTED_FIELDS = new String[]{
		"_id","Type","Title","Category","Description","GalleryID",
		"URL","Source","Media","InternalRefs","Thumbnail"
	};
	
	/**
	 * Sent as the skip query parameter. Reset to 0 by clear().
	 */
	private int mSkip;
	/**
	 * Null or empty means no _id filter is added to the request.
	 */
	private String[] mRemoteIds;
	
	private Video.VideoType videoType;
	

	public VideoApiProxy(Context context,Video.VideoType videoType) {
		super(context, context.getString(R.string.news_service_endpoint));
		this.videoType = videoType;
	}
	
	@Override
	protected int getDefaultItemLimit() {
		return DEFAULT_VIDEO_LIMIT;
	}
	
	@Override
	protected String[] getDefaultRequestedFields() {
		return VIDEO_REQUESTED_FIELDS;
	}
	
	/**
	 * Resets only the offset before delegating. mRemoteIds is left as it is here.
	 */
	@Override
	public VideoApiProxy clear() {
		mSkip = 0;
		return super.clear();
	}
	
	/**
	 * Also discards any remote ids, so call remoteIds() after skip() when both are wanted.
	 */
	public VideoApiProxy skip(int idx) {
		mSkip = idx;
		mRemoteIds = null;
		return this;
	}
	
	public VideoApiProxy remoteIds(String... id) {
		mRemoteIds = id;
		return this;
	}
	
	@Override
	public String buildRequestUrl() {
		// The page offset, and the remote ids when some were given (skip() drops them).
		StringBuilder params = new StringBuilder("?skip=").append(mSkip);
		if (mRemoteIds != null && mRemoteIds.length > 0) {
			// Ids are joined with percent-encoded quote, space, quote. For ids a and b this
			// appends &filter=_id%20in%20[%22a%22%20%22b%22], which decodes to _id in ["a" "b"].
			params.append("&filter=_id%20in%20[%22").append(TextUtils.join("%22%20%22", mRemoteIds)).append("%22]");
		}
		// The resource is a format string that takes the query string as its single argument.
		String request = getContext().getString(R.string.news_service_multimedia_video_gallery, params.toString());
		
		return new StringBuilder(getServiceEndpoint())
				.append(request).toString();
	}
	
	@Override
	protected Video[] fetchItems(Object... params) {
		
		// This cast sits outside the try, so a missing or non-String first argument throws to the
		// caller instead of returning null.
		String requestUrl = (String) params[0];
		
		try {
			String response = getWebContentManager().downloadUrl(requestUrl);
			// The answer must hold an object path rss, then channel, then an item array; any other
			// shape throws and is caught below.
			JSONArray videosArrayJSON =new JSONObject(response).getJSONObject("rss").getJSONObject("channel").getJSONArray("item");
			Video[] videos = new Video[videosArrayJSON.length()];
			for(int i = 0; i< videosArrayJSON.length(); i++){
				JSONObject videoObject = videosArrayJSON.getJSONObject(i);
				Video  video = new Video();
				// guid.value, title, category, link, pubDate and content.url are read with getters
				// that throw when a key is missing. One bad entry therefore discards the whole
				// page.
				video.setRemoteId(videoObject.getJSONObject("guid").getString("value"));
				video.setType("video");
				video.setTitle(videoObject.getString("title"));
				video.setCategory(videoObject.getString("category"));
				//Field Description replaces Synopse
				video.setDescription(videoObject.optString("synopse"," "));
				video.setUrl(videoObject.getString("link"));
				video.setVideoType(videoType.name());
				video.setSourceItemId("");
				
				// The media URL is the item link with /mov/1 appended, so a link ending in /abc
				// becomes /abc/mov/1.
				video.setMediaUrl(new StringBuilder(videoObject.getString("link")).append("/mov/1").toString());
				
				video.setDateTime(videoObject.getString("pubDate"));
				video.setThumbnailUrl(videoObject.getJSONObject("content").getString("url"));
				
				videos[i] = video;
			}
			return videos;
		} catch (JsonParseException e) {
			Log.i(TAG, "fetchItems() - Unreadable answer from " + requestUrl + ": " + e);
		} catch (Exception e) {
			Log.i(TAG, "fetchItems() - Request " + requestUrl + " failed: " + e);
		}
		// Reached after either catch: the caller gets null, never a partly filled array.
		return null;
	}
}
