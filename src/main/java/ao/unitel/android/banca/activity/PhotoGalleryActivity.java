/*
 * Shows a grid of photos for one gallery, read from locally stored PhotoGalleryContents through a
 * cursor, and opens PhotoDetailActivity when a photo is tapped. onCreate checks the launch extras,
 * builds the grid through refreshAdapter, and downloads only when the stored cursor has no rows.
 * When that download returns rows, its listener calls refreshAdapter again. ActivityUtils is
 * shared by the lifecycle callbacks and the download callbacks, and it reports back through
 * onLoadingStarted, onLoadingStopped and retryAfterError. The analytics tracker obtained in
 * onCreate is hooked on start and stop, and it records the view, photo taps and the time spent on
 * screen.
 */
package ao.unitel.android.banca.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.adapters.PhotoGalleryAdapter;
import ao.unitel.android.banca.model.ApiProxy;
import ao.unitel.android.banca.model.PhotoGalleryContents;
import ao.unitel.android.banca.model.PhotoGalleryContentsApiProxy;
import ao.unitel.android.banca.utils.ActivityUtils;
import ao.unitel.android.banca.utils.MenuUtil;

import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.ads.IAdBanner;
import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;
import pt.sapo.mobile.android.sapokit.annotation.AdBanner;
import pt.sapo.mobile.android.sapokit.annotation.SapoActivity;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;

@AdBanner
@SapoActivity
public class PhotoGalleryActivity extends pt.sapo.mobile.android.sapokit.activity.SapoActivity
        implements ActivityUtils.DataLoadingActivityListener, IAdBanner {
    @SuppressWarnings("unused")
    private static final String TAG = "PhotoGalleryActivity";
    
    /** Name for Analytics Manual Tracking */
    private static final String ANALYTICS_VIEW_NAME = "Photos Grid";
    
    /**
     * Keys of the launch extras; onCreate reads the same strings as literals, so a rename here
     * must be mirrored there.
     */
    public static final String KEY_GALLERY_ID = "GalleryId";
    public static final String KEY_GALLERY_LIMIT = "GalleryLimit";
    public static final String KEY_GALLERY_TITLE = "GalleryTitle";
    public static final String KEY_GALLERY_CATEGORY = "GalleryCategory";
    public static final String KEY_GALLERY_PHOTO_ID = "GalleryPhotoId";
    public static final String KEY_GALLERY_CREDIT = "GalleryCredit";
    
    /**
     * Launch parameters set once in onCreate; galleryId and galleryLimit also select the rows the
     * cursor query in refreshAdapter returns.
     */
    private String galleryId;
    private Integer galleryLimit;
    private String galleryTitle;
    private String galleryPhotoId;
    private String galleryCategory;
    private String galleryCredit;
    
    /**
     * Created on the first refreshAdapter call and kept for the life of the screen; later calls
     * only swap its cursor.
     */
    private PhotoGalleryAdapter photoGalleryAdapter;
    private ActivityUtils activityUtils;
    
    public GridView gridView;
    private FrameLayout emptyListLoadingView;
    private LinearLayout emptyListNoResultsView;
    private TextView noResultsText;
    private TextView photoGalleryTitle;
    private SapoAnalytics sapoAnalytics;
    private Tracker tracker;
    
    @Override
    @Timestamp
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // Without extras every field stays null, so the check below closes the screen; getInt
        // yields 0 for an absent key, so galleryLimit is null only when there are no extras at
        // all.
        if (extras != null) {
            galleryId = extras.getString("GalleryId");
            galleryLimit = extras.getInt("GalleryLimit");
            galleryTitle = extras.getString("GalleryTitle");
            galleryCategory = extras.getString("GalleryCategory");
            galleryPhotoId = extras.getString("GalleryPhotoId");
            galleryCredit = extras.getString("GalleryCredit");
        }
        
        // Id, title and category are needed to query and label the gallery; finishing here returns
        // before any view, tracker or ActivityUtils is set up.
        if (TextUtils.isEmpty(galleryId) || TextUtils.isEmpty(galleryTitle)
                || galleryLimit == null || TextUtils.isEmpty(galleryCategory)) {
            finish();
            return;
        }
        
        setContentView(R.layout.gallery_photos_grid);
        
        // Get singleton Facade
        sapoAnalytics = SapoAnalytics.getInstance(this);
        
        // Get Tracker for this application
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        emptyListLoadingView = (FrameLayout) findViewById(R.id.empty_loading);
        emptyListNoResultsView = (LinearLayout) findViewById(R.id.empty_no_results);
        gridView = (GridView) findViewById(R.id.photosGridView);
        photoGalleryTitle = (TextView) findViewById(R.id.photoGalleryTitle);
        noResultsText = (TextView) findViewById(R.id.empty_text);
        noResultsText.setText(R.string.photo_gallery_no_results);
        photoGalleryTitle.setText(galleryTitle);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BancaAnalyticsFacade.sendClickPhoto(tracker, BancaAnalyticsFacade.Section.Multimedia, galleryCategory);

                // The detail screen gets lowercase-initial keys that differ from this class's KEY_
                // constants; the tapped grid position is mapped by the adapter to a set position,
                // and the adapter's gallery URL is forwarded.
                Intent goToPhotoDetail = new Intent(PhotoGalleryActivity.this, PhotoDetailActivity.class);
                goToPhotoDetail.putExtra("galleryId", galleryId);
                goToPhotoDetail.putExtra("galleryTitle", galleryTitle);
                goToPhotoDetail.putExtra("galleryLimit", galleryLimit);
                goToPhotoDetail.putExtra("galleryCategory", galleryCategory);
                goToPhotoDetail.putExtra("galleryUrl", photoGalleryAdapter.getGalleryUrl());
                goToPhotoDetail.putExtra("gallerySetPosition", photoGalleryAdapter.getSetPosition(position));
                startActivity(goToPhotoDetail);
            }
        });

        // Must exist before refreshAdapter swaps a cursor or a download starts, since both call
        // into it.
        activityUtils = new ActivityUtils(this);
        activityUtils.setDataLoadingActivityListener(this);
        
        refreshAdapter();
        
        // Stored rows are shown without a request; only an empty cursor, such as on a first visit
        // to a gallery, forces a download.
        if (photoGalleryAdapter.getCount() <= 0) {
            getPhotoGalleryContents(true);
        }
        
        // Manual Tracking for Analytics
        BancaAnalyticsFacade.sendView(tracker, BancaAnalyticsFacade.Section.Multimedia, galleryCategory, ANALYTICS_VIEW_NAME);
        BancaAnalyticsFacade.sendOpenPhotoGallery(tracker, BancaAnalyticsFacade.Section.Multimedia, galleryCategory);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forwarded so ActivityUtils follows the screen's visibility; in onPause it runs before
        // super.onPause, the reverse of this order.
        activityUtils.onResume();
    }

    @Override
    protected void onPause() {
        activityUtils.onPause();

        super.onPause();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Start tracker session
        tracker.hookOnStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        activityUtils.onStop();
        
        // Stop tracker session and calculate session elapsed time
        long time = tracker.hookOnStop();
        // Manual Tracking for Analytics
        BancaAnalyticsFacade.sendViewDuration(tracker, BancaAnalyticsFacade.Section.Multimedia, ANALYTICS_VIEW_NAME, time);
        
        // Force dispatch ALL tracked user action to the remote analytcs server
        sapoAnalytics.dispatch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Null when onCreate finished the screen before setting it up.
        if (activityUtils != null) activityUtils.onDestroy();
    }

    @Override
    @AboutInjection(buildOptionsMenu = true, enableAboutMenuItem = false, includeAboutInOptionsMenu = true)
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuUtil.buildMenu(menu, this);
        
        return true;
    }

    @Override
    public void onLoadingStarted() {
        // Loading shows the spinner and hides the no-results message; onLoadingStopped does the
        // reverse whatever the outcome.
        emptyListLoadingView.setVisibility(View.VISIBLE);
        emptyListNoResultsView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingStopped() {
        emptyListLoadingView.setVisibility(View.GONE);
        emptyListNoResultsView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void retryAfterError() {
        // A retry always bypasses stored data.
        getPhotoGalleryContents(true);
    }
    
    /**
     * Builds a new proxy for each request from galleryPhotoId and galleryCredit; forceRefresh is
     * handed to asyncGet unchanged.
     */
    private void getPhotoGalleryContents(boolean forceRefresh) {
        PhotoGalleryContentsApiProxy photoGalleryContentsApi = new PhotoGalleryContentsApiProxy(getApplicationContext(), galleryPhotoId, galleryCredit);
        photoGalleryContentsApi.asyncGet(this, forceRefresh, true, new ApiProxy.AsyncGetListener<PhotoGalleryContents>() {
            // Gallery id captured when the request is made; results are applied only if the field
            // still holds the same id when they arrive.
            private final String mGalleryId = galleryId;

            @Override
            public void onPreExecute() {
                String dialogTitle = getString(R.string.photo_gallery_loading_title);
                activityUtils.onDownloadStarted(dialogTitle);
            }

            @Override
            public void onResult(PhotoGalleryContents[] values) {
                // values will be null if there was an error
                int resultCount;
                // resultCount encodes three outcomes: -1 for a failed request (null array), 0 for
                // an empty result, and the row count otherwise.
                if (values != null) {
                    resultCount = values.length;
                } else {
                    resultCount = -1;
                }

                boolean noError = true;
                // Only a failed request for the current gallery counts as an error. Null values
                // give -1, noError false and a hidden grid. An empty array gives 0, noError true
                // and also a hidden grid.
                if (resultCount < 0 && galleryId.equals(mGalleryId)) {
                    noError = false;
                }

                // The cursor is re-queried only when the download returned at least one value.
                if (resultCount > 0 && galleryId.equals(mGalleryId)) {
                    refreshAdapter();
                }
                
                gridView.setVisibility(resultCount > 0 ? View.VISIBLE : View.GONE);

                // Ends the download begun in onPreExecute and reports whether it failed.
                activityUtils.onDownloadFinished(noError);
            }
        });
    }
    
    /**
     * Queries the stored photos with galleryId and galleryLimit. The first call wraps the cursor
     * in a new adapter, and later calls swap the cursor so the grid keeps the same adapter. Either
     * way the adapter is set on the grid again.
     */
    private void refreshAdapter() {
        Cursor photoGalleryCursor = PhotoGalleryContents.getCursor(galleryId, this.galleryLimit);
        if (photoGalleryAdapter == null) {
            startManagingCursor(photoGalleryCursor);
            photoGalleryAdapter = new PhotoGalleryAdapter(getApplicationContext(), photoGalleryCursor);
        } else {
            // The old cursor has to be fetched before changeCursor replaces it so it can be
            // released from management; the new cursor is then managed so it follows the activity
            // lifecycle.
            Cursor oldCursor = photoGalleryAdapter.getCursor();
            photoGalleryAdapter.changeCursor(photoGalleryCursor);
            activityUtils.stopManagingCursor(oldCursor);
            startManagingCursor(photoGalleryCursor);
            photoGalleryAdapter.notifyDataSetChanged();
        }

        gridView.setAdapter(photoGalleryAdapter);
    }
}
