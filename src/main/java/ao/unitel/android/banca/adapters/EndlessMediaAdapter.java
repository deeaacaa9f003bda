/*
 * Adds endless loading to a wrapped MediaAdapter of photo galleries or videos. In the background
 * step it asks the API for the next page when the network is up, then re-queries the local store
 * for every row up to the new limit. The UI step swaps that cursor into the wrapped adapter and
 * moves activity cursor management from the old cursor to the new one. Whether to keep loading
 * depends on the new cursor's size compared with the list's size.
 */
package ao.unitel.android.banca.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.ListAdapter;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.activity.MediaActivity;
import ao.unitel.android.banca.model.PhotoGallery;
import ao.unitel.android.banca.model.PhotoGalleryApiProxy;
import ao.unitel.android.banca.model.Video;
import ao.unitel.android.banca.model.VideoApiProxy;
import ao.unitel.android.banca.utils.ActivityUtils;

import com.commonsware.cwac.endless.EndlessAdapter;

import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;

public class EndlessMediaAdapter extends EndlessAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "EndlessMediaAdapter";
	
	private Cursor mNewCursor;	
	private int newsLimit;	
	private ActivityUtils activityUtils;	
	/**
	 * Selects the media type; any value other than the photo or video category makes
	 * cacheInBackground return false.
	 */
	private int selectedItemPosition;
	/**
	 * Remembers the cursor size from the last time it equalled the list size, so a repeat of that
	 * size stops loading.
	 */
	private int lastLimitCount;
	/**
	 * Grows by newsLimit after each non-empty load and serves as the skip for the next API page.
	 */
	private int realCount;
	

	public EndlessMediaAdapter(Context context, ListAdapter wrapped, int newsLimit, int selectedItemPosition, ActivityUtils activityUtils) {
		super(context, wrapped, R.layout.news_list_endless_loading);
		this.newsLimit = newsLimit;
		this.activityUtils = activityUtils;
		this.selectedItemPosition = selectedItemPosition;
		this.lastLimitCount= 0;
		this.realCount = 0;
	}

	public void setSelectedItemPosition(int selectedItemPosition) {
		this.selectedItemPosition = selectedItemPosition;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {		
		boolean result = false;
		// Cleared first so appendCachedData has nothing to append when this call returns early.
		mNewCursor = null;
		// With an empty list this returns false, so loading never starts before the first page is
		// shown.
		if (getWrappedAdapter().getCount() > 0) {
			boolean hasNetwork = NetworkUtilities.checkNetworkConnection(getContext().getApplicationContext());
			int skip = realCount;
			Cursor cursor = null;
			if(selectedItemPosition == MediaActivity.CATEGORY_MEDIA_PHOTOS) {
				PhotoGalleryApiProxy photoGalleryApi = new PhotoGalleryApiProxy(getContext());			
				photoGalleryApi.skip(skip).limit(newsLimit);
				if (hasNetwork) photoGalleryApi.get(true);
				// The local query covers every row from the start, not just the new page, because
				// appendCachedData replaces the whole cursor.
				cursor = PhotoGallery.getCursor(skip + newsLimit);
			} else if(selectedItemPosition == MediaActivity.CATEGORY_MEDIA_VIDEOS){
				VideoApiProxy videoApi = new VideoApiProxy(getContext(), Video.VideoType.LAST_VIDEOS);
				videoApi.skip(skip).limit(newsLimit);
				if (hasNetwork) videoApi.get(true);
				cursor = Video.getCursor(skip + newsLimit);
			} else {
				return result;
			}
			mNewCursor = cursor;
			result = determineCacheInBackgroundResult(cursor.getCount(), getWrappedAdapter().getCount()); 
		}
		return result;
	}


	@Override
	protected void appendCachedData() {
		if (mNewCursor != null) {
			Cursor c = mNewCursor;
			mNewCursor = null;

			MediaAdapter mediaAdapter = (MediaAdapter) getWrappedAdapter();
			Cursor oldCursor = mediaAdapter.getCursor();
			mediaAdapter.changeCursor(c);
			activityUtils.stopManagingCursor(oldCursor);
			activityUtils.startManagingCursor(c);

			notifyDataSetChanged();
		}
	}
	
	/* OK => (cursor > 0 
	 * 			&& (cursor == list && lastLimitCount != cursor || cursor != list && realCount > list)
	 * 		 )
	 */
	private boolean determineCacheInBackgroundResult(int cursor, int list) {
		// With newsLimit 10 and a list of 10, a 10-row cursor equals the list, so lastLimitCount
		// becomes 10 and the result is true. On the next call a 10-row cursor gives false because
		// the count repeated, while a 20-row cursor gives true because realCount, now 20, exceeds
		// the list's 10.
		boolean result = false;
		if(cursor > 0) {
			realCount = realCount + newsLimit;
			if(cursor == list) {
				
				if(lastLimitCount != cursor) {
					lastLimitCount = cursor;
					result = true;
				}
			} else if (realCount > list) {
				result = true;
			}
		}
		return result;
	}
}
