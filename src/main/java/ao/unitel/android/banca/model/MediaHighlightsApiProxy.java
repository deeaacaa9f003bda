/*
 * Fetches the multimedia highlights list from the news service and turns the JSON into
 * MediaHighlight objects. When asked to persist, it attaches video URLs looked up through
 * VideoApiProxy before saving the objects. Callers chain skip and deleteCache on an instance, then
 * call get for a direct result or asyncGet to run the same fetch and save steps in AsyncGetTask.
 * Both entry points build the URL first and then call clear, so those settings apply to one
 * request only. Download throttling uses the inherited shouldDownload, touchLastDownloadTime and
 * deleteLastDownloadTimes, keyed by URL.
 */
package ao.unitel.android.banca.model;

import android.content.Context;
import android.text.TextUtils;

import ao.unitel.android.banca.R;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.LinkedList;
import java.util.List;

import pt.sapo.mobile.android.sapokit.common.Log;

public class MediaHighlightsApiProxy extends ApiProxy<MediaHighlight, MediaHighlightsApiProxy> {

	private static final String TAG = "MediaHighlightsApiProxy";
	
	/**
	 * Field names sent in the fields parameter; fetchItems reads _id, Title, LinkedContent,
	 * Photos, Producer and InternalRefs from the reply.
	 */
	private static final String[] MEDIA_HIGHLIGHTS_REQUESTED_FIELDS = new String[] {
		"_id", "ContentType", "Title", "LinkedContent", "Photos", "Producer",
	    "InternalRefs"
    };	

	private static final int DEFAULT_MEDIA_HIGHLIGHTS_LIMIT = 10;
	
	/**
	 * Paging offset sent as the skip parameter; clear resets it to 0.
	 */
	private int mSkip;
	/**
	 * When set, the next get or asyncGet removes stored highlights; clear resets it to false.
	 */
	private boolean deleteCache;
	
	public MediaHighlightsApiProxy(Context context) {
		super(context, context.getString(R.string.news_service_endpoint));
	}
	
	@Override
	protected int getDefaultItemLimit() {
		return DEFAULT_MEDIA_HIGHLIGHTS_LIMIT;
	}

	@Override
	protected String[] getDefaultRequestedFields() {
		return MEDIA_HIGHLIGHTS_REQUESTED_FIELDS;
	}
	
	/**
	 * Resets this class's paging offset and cache flag before the inherited clear runs, so a
	 * reused proxy starts from the first page.
	 */
	@Override
	public MediaHighlightsApiProxy clear() {
		this.mSkip = 0;
		this.deleteCache = false;
		return super.clear();
	}	
	
	public MediaHighlightsApiProxy skip(int skip) {
		this.mSkip = skip;
		return this;
	}
	
	public MediaHighlightsApiProxy deleteCache(boolean deleteCache) {
		this.deleteCache = deleteCache;
		return this;
	}	

	/**
	 * With a limit of 10 and a skip of 20, the query part is
	 * namedrequest=multimedia&fields=_id,ContentType,...&limit=10&skip=20. It is placed into the
	 * highlights-list string resource and appended to the service endpoint. It has to run before
	 * clear, which resets the skip.
	 */
	@Override
	public String buildRequestUrl() {
		StringBuilder params = new StringBuilder();		
		// set params
		params.append("namedrequest=multimedia");
		params.append("&fields=").append(TextUtils.join(",", getFields()));
		params.append("&limit=" + getLimit());
		params.append("&skip=" + mSkip);
		
		String serviceRequest = getContext().getString(R.string.news_service_highlights_list, params.toString());
		
		return new StringBuilder(getServiceEndpoint()).append(serviceRequest).toString();
	}	
	
	/**
	 * params[0] must be the request URL. Only the first photo is kept, and the content type comes
	 * from LinkedContent.Type rather than the top-level ContentType. Download and parse errors are
	 * caught, and null is returned when no response could be read.
	 */
	@Override
	protected MediaHighlight[] fetchItems(Object... params) {
		String url = (String) params[0];		
		MediaHighlight[] mediaHighlights = null;
		try {
			String jsonResponse = this.getWebContentManager().downloadUrl(url);
			Gson gson = new Gson();
			MediaHighlightsApiResponse[] response = gson.fromJson(jsonResponse, MediaHighlightsApiResponse[].class);
			if (response != null) {
				mediaHighlights = new MediaHighlight[response.length];
				int i = 0;
				for (MediaHighlightsApiResponse apiMediaHighlight : response) {
					MediaHighlight mediaHighlight = new MediaHighlight();
					mediaHighlight.setRemoteId(apiMediaHighlight._id);
					mediaHighlight.setTitle(apiMediaHighlight.Title);
					if (apiMediaHighlight.LinkedContent != null) {
					    mediaHighlight.setLinkedContentId(apiMediaHighlight.LinkedContent.ID);					    
					    mediaHighlight.setContentType(apiMediaHighlight.LinkedContent.Type);
					}
					if (apiMediaHighlight.InternalRefs != null) {
					    mediaHighlight.setDateTime(apiMediaHighlight.InternalRefs.RegisterDate);
					}
					if (apiMediaHighlight.Photos != null && apiMediaHighlight.Photos.length > 0) {
						mediaHighlight.setPhotoUrl(apiMediaHighlight.Photos[0].URL);
						mediaHighlight.setPhotoContentType(apiMediaHighlight.Photos[0].ContentType);
					}
					if (apiMediaHighlight.Producer != null) {
					    mediaHighlight.setProducerName(apiMediaHighlight.Producer.Name);
					    mediaHighlight.setProducerUrl(apiMediaHighlight.Producer.URL);
					}
					mediaHighlights[i++] = mediaHighlight;
				}
			}
		} catch (JsonParseException e) {
		} catch (Exception e) {
		}
		return mediaHighlights;		
	}	
	
	/**
	 * Returns null when throttling skips the download or when fetching yields nothing.
	 */
	@Override
	public MediaHighlight[] get(boolean forceGet, boolean persist) {
		String url = buildRequestUrl();
		
		// A cache reset, or a forced request for the first page, drops the stored download time so
		// that shouldDownload no longer sees a recent download for this URL.
		if (deleteCache || (forceGet && mSkip == 0)) {
			deleteLastDownloadTimes(url);
		}
		
		if (deleteCache) {
			MediaHighlight.deleteAll();
		}

		// Must come after both checks above, because it resets mSkip and deleteCache.
		clear();				
		
		MediaHighlight[] mediaHighlights = null;
		if (forceGet || shouldDownload(url)) {
		    mediaHighlights = fetchItems(url);
            if (mediaHighlights != null && mediaHighlights.length > 0) {
                if (persist) {
    	            // caching the highlights' videos
    	            LinkedList<String> videosIdList = new LinkedList<String>();
    	            
    	            for (MediaHighlight mediaHighlight : mediaHighlights) {                                		            	
        		        // Only video highlights with a non-empty linked id are looked up, and the
        		        // same forceGet and persist flags are passed on to the video request.
        		        if (!TextUtils.isEmpty(mediaHighlight.getLinkedContentId()) && "video".equals(mediaHighlight.getContentType())) {
        		        	videosIdList.add(mediaHighlight.getLinkedContentId());
        		        }
    	            }
    	            
    	            String[] videosIds = videosIdList.toArray(new String[videosIdList.size()]);
    	            
    	            VideoApiProxy videoApiProxy = new VideoApiProxy(getContext(), Video.VideoType.HIGHLIGHTS);
    	            Video[] videos = videoApiProxy.remoteIds(videosIds).get(forceGet, persist);
    	            
    	            // Each video highlight gets the media URL of the video whose remote id equals
    	            // its linked id. A highlight without a match keeps a null video URL.
    	            if(videos != null && videos.length > 0){
    	            	for (MediaHighlight mediaHighlight : mediaHighlights) {
    	            		if ("video".equals(mediaHighlight.getContentType())) {
    	            			String mediaId = mediaHighlight.getLinkedContentId();
    	            			for (Video video : videos) {
    	            				if (mediaId.equals(video.getRemoteId())) {
    	            					mediaHighlight.setVideoUrl(video.getMediaUrl());
    	            					break;
    	            				}
    	            			}
    	            		}
    	            	}
    	            }
                    // The saved list replaces the array, so the caller receives what save
                    // returned.
                    List<MediaHighlight> savedMediaHighlights = MediaHighlight.save(mediaHighlights);
        			mediaHighlights = savedMediaHighlights.toArray(new MediaHighlight[savedMediaHighlights.size()]);
                }
            }		
            // An empty but non-null result still counts as a download and restarts the throttle
            // interval.
            if (mediaHighlights != null) {
                touchLastDownloadTime(url);
            }            
		} else {
            Log.i(TAG, "get() - Repeated download before minimum interval. Will skip.");
		}
        return mediaHighlights;
	}

	/**
	 * Returns true only when an AsyncGetTask was started. Unlike get, it drops the stored download
	 * time whenever a download goes ahead, before the task runs.
	 */
	@Override
	public boolean asyncGet(boolean forceGet, boolean persist, AsyncGetListener<MediaHighlight> listener) {
		boolean executing = false;

		String url = buildRequestUrl();
		
		// As in get(), before clear() resets the flag.
		if (deleteCache) {
			MediaHighlight.deleteAll();
		}

		clear();
		
		if (forceGet || shouldDownload(url)) {
			
			deleteLastDownloadTimes(url);
			
			AsyncGetTask asyncTask = new AsyncGetTask(persist, listener);
			asyncTask.execute(url);
			executing = true;
		} else {
            Log.i(TAG, "asyncGet(" + forceGet + ", " + persist + ") - Repeated download before minimum interval. Will skip.");
		}
		return executing;		
	}	

	private class AsyncGetTask extends ApiProxy<MediaHighlight, MediaHighlightsApiProxy>.AsyncGetTask { 

		public AsyncGetTask(boolean persist, ApiProxy.AsyncGetListener<MediaHighlight> callback) {
			super(persist, callback);
		}	
		
        /**
         * Performs the same fetch, video lookup and save as get, but it always forces the video
         * request and does not skip empty linked ids. The download time is touched only after a
         * non-null result, so a failed fetch leaves no stored time for this URL.
         */
        @Override
        protected MediaHighlight[] doInBackground(Object... params) {
            MediaHighlight[] mediaHighlights = fetchItems(params);
            if (mediaHighlights != null && mediaHighlights.length > 0) {
                if (mPersist) {
    	            // caching the highlights' videos
    	            LinkedList<String> videosIdList = new LinkedList<String>();
    	            
    	            for (MediaHighlight mediaHighlight : mediaHighlights) {                                		            	
        		        if ("video".equals(mediaHighlight.getContentType())) {
        		        	videosIdList.add(mediaHighlight.getLinkedContentId());
        		        }
    	            }
    	            
    	            String[] videosIds = videosIdList.toArray(new String[videosIdList.size()]);
    	            
    	            VideoApiProxy videoApiProxy = new VideoApiProxy(getContext(), Video.VideoType.HIGHLIGHTS);
    	            Video[] videos = videoApiProxy.remoteIds(videosIds).get(true, mPersist);
    	            
    	            for (MediaHighlight mediaHighlight : mediaHighlights) {
            	       // A failed video lookup (null) leaves the highlights without a video URL.
            	       if (videos != null && "video".equals(mediaHighlight.getContentType())) {
            			   String mediaId = mediaHighlight.getLinkedContentId();
            		       for (Video video : videos) {
            			       if (mediaId.equals(video.getRemoteId())) {
            				        mediaHighlight.setVideoUrl(video.getMediaUrl());
            				    break;
            			       }
            		       }
            	       }
    	             }
    	            
                    List<MediaHighlight> savedMediaHighlights = MediaHighlight.save(mediaHighlights);
        			mediaHighlights = savedMediaHighlights.toArray(new MediaHighlight[savedMediaHighlights.size()]);
                }
            }
            if (mediaHighlights != null) {
                touchLastDownloadTime((String) params[0]);
            }
            return mediaHighlights;
        }    		
	}

}
