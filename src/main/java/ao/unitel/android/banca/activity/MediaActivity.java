/*
 * Shows a list of photo galleries or videos for the category picked in a horizontal gallery of
 * category names. Picking a category swaps the cursor behind a MediaAdapter, wraps it in a fresh
 * EndlessMediaAdapter, and starts an async download through the matching API proxy. When results
 * arrive for the category still on screen, the cursor is requeried and the list redrawn.
 * ActivityUtils drives the loading dialog and calls back into the listener methods that toggle the
 * empty views. The scroll position goes into the instance state and is reapplied on resume, once
 * at once and once after 200 ms.
 */
package ao.unitel.android.banca.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.adapters.EndlessMediaAdapter;
import ao.unitel.android.banca.adapters.MediaAdapter;
import ao.unitel.android.banca.model.ApiProxy;
import ao.unitel.android.banca.model.PhotoGallery;
import ao.unitel.android.banca.model.PhotoGalleryApiProxy;
import ao.unitel.android.banca.model.Video;
import ao.unitel.android.banca.model.VideoApiProxy;
import ao.unitel.android.banca.ui.HorizontalGallery;
import ao.unitel.android.banca.utils.ActivityUtils;
import ao.unitel.android.banca.utils.MenuUtil;

import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.ads.IAdBanner;
import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;
import pt.sapo.mobile.android.sapokit.annotation.AdBanner;
import pt.sapo.mobile.android.sapokit.annotation.SapoListActivity;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.ArrayUtils;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;

@SapoListActivity
@AdBanner
public class MediaActivity extends pt.sapo.mobile.android.sapokit.activity.SapoListActivity implements ActivityUtils.DataLoadingActivityListener, IAdBanner {

    private static final String TAG = "MediaActivity";
    private static final String ANALYTICS_VIEW_NAME = "Multimedia";

    
    /**
     * These are indexes into media_categories_keys, because onCategoryChanged switches on the
     * position of a key in that array. The resource order must therefore be photos first and
     * videos second. A key at any other index matches no case.
     */
    public static final int CATEGORY_MEDIA_PHOTOS = 0;
    public static final int CATEGORY_MEDIA_VIDEOS = 1;
    
    private static final int DEFAULT_CATEGORY = CATEGORY_MEDIA_PHOTOS;
    
    /**
     * The chosen constant is saved by name() and read back with valueOf. Renaming a constant
     * therefore breaks restoring saved state. The name also serves as the analytics view name and
     * is passed to the adapter on item clicks.
     */
    public enum MediaType {
    	HIGHLIGHT,
        PHOTO_GALLERY,
        VIDEO;
    }    

    private static final int PHOTO_GALLERY_CONTENT_LIMIT = 200;
    /**
     * This limit sets the photo cursor size in onCategoryChanged. changeCursor also hands it to
     * EndlessMediaAdapter, whatever the category.
     */
    private static final int MEDIA_PHOTO_LIMIT = 10;
    private static final int MEDIA_VIDEO_LIMIT = 10;
    
    private static final int MEDIA_HIGHLIGHTS_LIMIT = 10;
    
    private ActivityUtils activityUtils;
    private EndlessMediaAdapter endlessMediaAdapter;
    private MediaAdapter mediaAdapter;
    private FrameLayout emptyListLoadingView;
    private LinearLayout emptyListNoResultsView;
    private TextView noResultsText;
    private ListView listView;

    private HorizontalGallery horizontalGallery;
    private String[] categoriesNames;
    private String[] categoriesKeys;
    private MediaType currentMediaType;
    /**
     * currentCategoryIndex and currentCategoryKey describe the category currently loaded.
     * onCategoryChanged compares its key argument with currentCategoryKey to skip reloading a
     * category that is already shown.
     */
    private int currentCategoryIndex;
    private String currentCategoryKey;
    /**
     * When this is true, the next gallery click reloads even the current category. onItemClick
     * then clears it, so only one click is forced.
     */
    private boolean forceSelection;
    
    // restore list position control fields
    private Parcelable mListState = null;
    /**
     * mListPosition is the first visible adapter position. mItemPosition is the pixel offset of
     * that row's top. Both feed setSelectionFromTop in onResume.
     */
    private int mListPosition = 0;
    private int mItemPosition = 0;
    private static final String LIST_STATE_KEY = "listState";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";
    
    /**
     * This is the starting key on a fresh launch. The first category selection differs from it and
     * gets past the equality check in onCategoryChanged.
     */
    private static final String DUMMY_CATEGORY = "DummyCategory";
    
    // Used to listen user actions
    private Tracker tracker;
    private SapoAnalytics sapoAnalytics;
    
    
    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_list);

        sapoAnalytics = SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));


        activityUtils = new ActivityUtils(this);
        activityUtils.setDataLoadingActivityListener(this);

        categoriesNames = getResources().getStringArray(R.array.media_categories_names);
        categoriesKeys = getResources().getStringArray(R.array.media_categories_keys);

        emptyListLoadingView = (FrameLayout)findViewById(R.id.empty_loading);
        emptyListNoResultsView = (LinearLayout)findViewById(R.id.empty_no_results);
        noResultsText = (TextView)findViewById(R.id.empty_text);
        noResultsText.setText(R.string.media_list_no_results);

        horizontalGallery = (HorizontalGallery) findViewById(R.id.horizontal_gallery);
        // The category names become the gallery labels. Gallery position i matches
        // categoriesKeys[i].
        horizontalGallery.setData(categoriesNames, null, null);
        horizontalGallery.setOnGalleryItemClickListener(new HorizontalGallery.OnGalleryItemClickListener() {

            public void onItemClick(int itemPosition) {
                // The click uses the forced flag, then clears it, so later clicks on the same
                // category return early.
                onCategoryChanged(categoriesKeys[itemPosition], forceSelection);
                forceSelection = false;
            }

            public void onPreClickActions(int itemPosition) {
                // The loading dialog opens before the click is handled, titled with the clicked
                // category's label.
                activityUtils.showDialogUnconditionaly(getString(R.string.media_loading_title, horizontalGallery.getSpecificItem(itemPosition)));
            }

        });

        setupContentView();

        // Restore application state, current category
        if (savedInstanceState == null) {
            currentCategoryIndex = DEFAULT_CATEGORY;
            currentMediaType = MediaType.PHOTO_GALLERY;

            currentCategoryKey = DUMMY_CATEGORY;
        } else {
            // These keys must match the ones written in onSaveInstanceState.
            currentCategoryIndex = savedInstanceState.getInt("currentCategoryIndex");
            currentMediaType = MediaType.valueOf(savedInstanceState.getString("currentMediaType"));

            currentCategoryKey = savedInstanceState.getString("currentCategoryKey");
        }

        // A fresh start always sets PHOTO_GALLERY, so the first selection after a fresh start is
        // always forced. A forced selection bypasses the same-key check and refreshes remote data.
        if (currentMediaType == MediaType.PHOTO_GALLERY) {
            forceSelection = true;
        }

        // This selects DEFAULT_CATEGORY regardless of the restored currentCategoryIndex.
        horizontalGallery.setSelection(DEFAULT_CATEGORY, true, true);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save application state, put current category
        outState.putInt("currentCategoryIndex", currentCategoryIndex);
        outState.putString("currentMediaType", currentMediaType.name());
        
        outState.putString("currentCategoryKey", currentCategoryKey);
        
        // save listView state, position
        View v;
        mListState = listView.onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, mListState);
        mListPosition = listView.getFirstVisiblePosition();
        outState.putInt(LIST_POSITION_KEY, mListPosition);
        v = listView.getChildAt(0);
        // getChildAt(0) is null when the list shows no rows, so the saved offset falls back to 0.
        mItemPosition = (v == null) ? 0 : v.getTop();
        outState.putInt(ITEM_POSITION_KEY, mItemPosition);
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        
        // Android calls this between onStart and onResume. The values are therefore in place when
        // onResume applies them.
        mListState = state.getParcelable(LIST_STATE_KEY);
        mListPosition = state.getInt(LIST_POSITION_KEY);
        mItemPosition = state.getInt(ITEM_POSITION_KEY);
      }

    @Override
    protected void onPause() {
        super.onPause();

        activityUtils.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        activityUtils.onResume();
        // This turns appending back on, since a forced category change or a loading cycle may have
        // turned it off.
        if (endlessMediaAdapter != null)
            endlessMediaAdapter.setKeepOnAppending(true);

        // The requery picks up rows stored while the activity was paused. An empty result then
        // starts a download for the current category.
        refreshMediaAdapter();

        if (mediaAdapter.getCount() <= 0) {
            onRefresh();
        }
        
        // Restore listview state
        if (mListState != null)
            listView.onRestoreInstanceState(mListState);
        listView.setSelectionFromTop(mListPosition, mItemPosition);
        
        // Restore the list position again after a 200 ms delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
               if (mListState != null)
                  listView.onRestoreInstanceState(mListState);
               listView.setSelectionFromTop(mListPosition, mItemPosition);
            }
        }, 200);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        activityUtils.onStop();

        // hookOnStop on the tracker supplies the duration sent for this view. dispatch then sends
        // the queued analytics hits.
        BancaAnalyticsFacade.sendViewDuration(tracker,
                BancaAnalyticsFacade.Section.Multimedia,
                ANALYTICS_VIEW_NAME,
                tracker.hookOnStop());
        sapoAnalytics.dispatch();
    }

    @Override
    public void onDestroy() {
        activityUtils.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter handles the click, given the row position, the gallery content limit, the
        // tracker and the current media type name for analytics.
        mediaAdapter.onListItemClick(position, this, PHOTO_GALLERY_CONTENT_LIMIT, tracker, currentMediaType.name());
    }

    private void onCategoryChanged(String categoryKey, boolean forceChange) {
        Cursor cursor = null;

        // Without force, reselecting the current key does nothing. With force, appending stops on
        // the old endless adapter before changeCursor replaces it.
        if (!forceChange) {
            if (currentCategoryKey != null && currentCategoryKey.equals(categoryKey)) {
                return;
            }
        } else {
            if (endlessMediaAdapter != null)
                endlessMediaAdapter.setKeepOnAppending(false);
        }

        currentCategoryIndex = ArrayUtils.indexOf(categoriesKeys, categoryKey);
        currentCategoryKey = categoryKey;

        // If the key's index matches no case, cursor stays null and currentMediaType keeps its
        // previous value.
        switch (currentCategoryIndex) {
            case CATEGORY_MEDIA_PHOTOS:
                currentMediaType = MediaType.PHOTO_GALLERY;
                cursor = PhotoGallery.getCursor(MEDIA_PHOTO_LIMIT);
                noResultsText.setText(R.string.photo_gallery_no_results);
                break;
            case CATEGORY_MEDIA_VIDEOS:
                currentMediaType = MediaType.VIDEO;
                cursor = Video.getCursor(MEDIA_VIDEO_LIMIT);
                noResultsText.setText(R.string.video_list_no_results);
                break;
        }


        changeCursor(cursor, currentCategoryIndex);
        // A forced change asks for both a forced refresh and cache deletion. An unforced change
        // asks for neither.
        refreshRemoteData(forceChange, forceChange);

        BancaAnalyticsFacade.sendView(tracker,
                BancaAnalyticsFacade.Section.Multimedia,
                currentMediaType.name(),
                ANALYTICS_VIEW_NAME);
    }

    private void refreshRemoteData(boolean forceRefresh, boolean deleteCache) {
        // With no connection, only a toast shows, and the dialog opened by onPreClickActions is
        // closed.
        if (! NetworkUtilities.checkNetworkConnection(this)) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
            activityUtils.dismissDialogUnconditionaly();
        } else {
        	
            boolean result;
            switch (currentCategoryIndex) {
            	case CATEGORY_MEDIA_PHOTOS:
            		final PhotoGalleryApiProxy photoGalleryApi = new PhotoGalleryApiProxy(getApplicationContext());
            		result = photoGalleryApi.asyncGet(MediaActivity.this, forceRefresh, true, new ApiProxy.AsyncGetListener<PhotoGallery>() {

            			// The listener keeps the key that was current when the request started.
            			// onResult compares it with currentCategoryKey to detect that the user has
            			// moved to another category meanwhile.
            			private final String mCategoryKey;
            			{
            				mCategoryKey = currentCategoryKey;
            			}

            			public void onPreExecute() {
            				activityUtils.onDownloadStarted(getString(R.string.media_loading_title, horizontalGallery.getSelectedItem()));

            			}

            			public void onResult(PhotoGallery[] photoGalleries) {
            				int size = (photoGalleries != null) ? photoGalleries.length : 0;


            				// For example, the user starts a photo load, then switches to videos
            				// before it returns. sameCat is then false, so the photo results do
            				// not requery the video cursor.
            				boolean sameCat = currentCategoryKey.equals(mCategoryKey);

            				if (size > 0 && sameCat) {
            					refreshMediaAdapter();
            				}

            				// This passes false only when the still-shown category came back
            				// empty. Results, or a category change, pass true.
            				activityUtils.onDownloadFinished(size > 0 || !sameCat);
            			}

            		});
            		break;
            	case CATEGORY_MEDIA_VIDEOS:
            		final VideoApiProxy videoApi = new VideoApiProxy(getApplicationContext(), Video.VideoType.LAST_VIDEOS);
            		result = videoApi.asyncGet(this, forceRefresh, true, new ApiProxy.AsyncGetListener<Video>() {
            			private final String mCategoryKey;
            			{
            				// As in the photo listener, this captures the requesting category's
            				// key for the check in onResult.
            				mCategoryKey = currentCategoryKey;
            			}

            			public void onPreExecute() {
            				activityUtils.onDownloadStarted(getString(R.string.media_loading_title, horizontalGallery.getSelectedItem()));
            			}

            			public void onResult(Video[] videos) {
            				int size = (videos != null) ? videos.length : 0;

            				boolean sameCat = currentCategoryKey.equals(mCategoryKey);

            				if (size > 0 && sameCat) {
            					refreshMediaAdapter();
            				}

            				activityUtils.onDownloadFinished(size > 0 || !sameCat);
            			}

            		});
            		break;
            	default:
            		result = false;
            }
            // If asyncGet reports false, or the index matched no category, the dialog opened
            // earlier is dismissed here.
            if (result == false)
                activityUtils.dismissDialogUnconditionaly();
        }
    }

    public void onRefresh() {
        // A manual or retry refresh forces the download but keeps the cache.
        refreshRemoteData(true, false);
    }

    private void setupContentView() {
        if (listView == null) {
        	listView = getListView();
        }
    }

    /**
     * On the first call the cursor becomes managed and the MediaAdapter is created. Later calls
     * swap its cursor instead. A new EndlessMediaAdapter with the current category index is set as
     * the list adapter every time.
     */
    private void changeCursor(Cursor cursor, int category) {
        if (mediaAdapter == null) {
            startManagingCursor(cursor);
            mediaAdapter = new MediaAdapter(getApplicationContext(), cursor, currentMediaType);
        } else {
            changeMediaAdapterCursor(cursor);
        }


        endlessMediaAdapter = new EndlessMediaAdapter(this, mediaAdapter, MEDIA_PHOTO_LIMIT, currentCategoryIndex, activityUtils);
        setListAdapter(endlessMediaAdapter);
    }

    private void refreshMediaAdapter() {
        if (mediaAdapter != null) {
            // The requery reloads the cursor's rows from storage. The wrapping endless adapter
            // then redraws, since it is the one attached to the list.
            mediaAdapter.getCursor().requery();
            endlessMediaAdapter.notifyDataSetChanged();
        }
    }

    private void changeMediaAdapterCursor(Cursor cursor) {
        Cursor oldcursor = mediaAdapter.getCursor();
        mediaAdapter.changeCursor(cursor, currentMediaType);

        // The old cursor stops being managed and the new one starts, so the activity lifecycle
        // acts on the cursor actually in use.
        activityUtils.stopManagingCursor(oldcursor);
        startManagingCursor(cursor);
        if (mediaAdapter != null)
            endlessMediaAdapter.notifyDataSetChanged();
    }

    /**
     * ActivityUtils calls this when loading begins. The spinner shows and the no-results message
     * hides.
     */
    public void onLoadingStarted() {
        emptyListLoadingView.setVisibility(View.VISIBLE);
        emptyListNoResultsView.setVisibility(View.GONE);
    }

    /**
     * When loading ends, the empty state switches to the no-results text and endless appending
     * resumes.
     */
    public void onLoadingStopped() {
        emptyListLoadingView.setVisibility(View.GONE);
        emptyListNoResultsView.setVisibility(View.VISIBLE);

        endlessMediaAdapter.setKeepOnAppending(true);
    }

    /**
     * Retrying after a failed load runs the same non-destructive refresh as onRefresh.
     */
    public void retryAfterError() {
        onRefresh();
    }
    @Override
    @AboutInjection(buildOptionsMenu = true, includeAboutInOptionsMenu = true, enableAboutMenuItem = false)
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuUtil.buildMenu(menu, this);
        // The refresh group is hidden unless shown explicitly, so it is enabled here for this
        // screen.
        menu.setGroupVisible(R.id.refresh_group, true);
        MenuItem refreshItem = menu.findItem(R.id.refresh);
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;

                if (! NetworkUtilities.checkNetworkConnection(MediaActivity.this)) {
                    Toast.makeText(MediaActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                    result = true;
                } else {
                    // Refresh reloads the current category with force, which also requests cache
                    // deletion. The click is reported as handled whether or not a connection
                    // exists.
                    onCategoryChanged(currentCategoryKey, true);
                    result = true;
                }
                return result;
            }
        });
        return true;
    }
}
