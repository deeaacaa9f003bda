/*
 * Displays the photos of one gallery in a swipeable gallery widget, with a toolbar, a photo
 * counter and a sliding description pane, and lets the user page through the photos, show their
 * details and share them. onCreate reads the gallery id, title, category, URL, row limit and start
 * position from saved state or intent extras. It then loads the matching rows into a PhotoAdapter
 * and selects the starting photo, and each later selection refreshes the title, description and
 * counter. Single taps, seen through dispatchTouchEvent, toggle the toolbar and hide the pane,
 * while the toogleToolbar and toogleDescriptionPane flags let a toolbar button click suppress the
 * tap that follows it. Sharing first requests a shortened gallery URL over the network and
 * finishes in onPunyUrlAvailable, which builds the send intent, and zooming into a photo hides the
 * toolbar and pane and stops swiping.
 */
package ao.unitel.android.banca.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.adapters.PhotoAdapter;
import ao.unitel.android.banca.model.PhotoGalleryContents;
import ao.unitel.android.banca.utils.ActivityUtils;
import ao.unitel.android.banca.utils.MenuUtil;
import ao.unitel.android.banca.utils.puny.GetCompressedURLByURLJSON;

import java.io.FileNotFoundException;

import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.ui.widget.AwesomeGallery;
import pt.sapo.mobile.android.sapokit.ui.widget.TouchAsyncImageView;

public class PhotoDetailActivity extends Activity implements View.OnClickListener, AwesomeGallery.OnItemSelectedListener, TouchAsyncImageView.OnZoomChangedListener {

    /**
     * Set to activityCallback in onResume and cleared in onPause, so it is non-null only while the
     * activity is in the foreground; onPunyUrlAvailable checks it.
     */
    public OnNetworkResultsListener callback;
    protected ImageButton buttonDetails;
    protected ImageButton buttonShare;
    protected ImageButton buttonPrev;
    protected ImageButton buttonNext;
    protected AwesomeGallery mGallery;
    protected String currentGalleryId;
    protected String currentGalleryTitle;
    protected String currentGalleryCategory;
    /**
     * Caps the number of gallery rows that setupData loads.
     */
    private Integer currentGalleryLimit;
    /**
     * Value of the "setPosition" column of the photo to open first, not an adapter index;
     * setupData converts it to one.
     */
    protected Integer currentGallerySetPosition;
    protected String currentGalleryUrl;
    private static final String ANALYTICS_VIEW_NAME = "Photos Detail";
    private static final String TAG = "PhotoDetailActivity";
    private ActivityUtils activityUtils;
    /**
     * Media URL of the photo being shared, stored by actionShare and read back by sharePhoto after
     * the network round trip.
     */
    private String mediaUrl;
    private TextView counter;
    private TextView photoTitle;
    private TextView photoDescription;
    /**
     * When false, the next confirmed single tap leaves the toolbar alone and sets this back to
     * true; onClick clears it so a button press does not also toggle the toolbar.
     */
    private boolean toogleToolbar;
    /**
     * Same scheme for the description pane: when false, the next tap skips hiding the pane and
     * resets this to true.
     */
    private boolean toogleDescriptionPane;
    /**
     * True while the current photo is scaled beyond the screen width; while set, swiping between
     * photos is off.
     */
    private boolean zoomMode;
    /**
     * Set once a photo with an adapter item has had its title and description filled in;
     * showDescriptionPane does nothing until then.
     */
    private boolean photoDetailsAvailable;
    private GestureDetector mGestureDetector;
    private LinearLayout toolbar;
    /**
     * Becomes true when the counter's slide-up animation ends and false when its slide-down ends;
     * hideToolbar needs it false and showToolbar needs it true.
     */
    private boolean counterIsOnTop;
    private LinearLayout descriptionPane;
    /**
     * Denominator of the counter; setupData replaces the value taken from the extras with the
     * adapter's count.
     */
    private int totalNumberPhotos;
    private Tracker tracker;
    private SapoAnalytics sapoAnalytics;


    // ACTIVITY
    /**
     * Called when the activity is first created.
     */
    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a complete set of gallery parameters nothing can be loaded, so the activity
        // closes before any layout is inflated.
        if (!processIntent(savedInstanceState)) {
            finish();
            return;
        }

        activityUtils = new ActivityUtils(this);

        setContentView(R.layout.photo_gallery);
        // The tracker has to exist before onStart, which calls its start hook.
        sapoAnalytics = SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        counter = (TextView) findViewById(R.id.photoCounter);

        // Initialize toolbar image buttons
        buttonDetails = (ImageButton) findViewById(R.id.toolbarDetails);
        buttonDetails.setOnClickListener(this);

        buttonShare = (ImageButton) findViewById(R.id.toolbarShare);
        buttonShare.setOnClickListener(this);

        buttonPrev = (ImageButton) findViewById(R.id.toolbarPrev);
        buttonPrev.setOnClickListener(this);

        buttonNext = (ImageButton) findViewById(R.id.toolbarNext);
        buttonNext.setOnClickListener(this);

        photoTitle = (TextView) findViewById(R.id.photoTitle);
        photoDescription = (TextView) findViewById(R.id.photoDescription);

        TextView toolbarGalleryTitle = (TextView) findViewById(R.id.toolbarGalleryTitle);
        toolbarGalleryTitle.setText(currentGalleryTitle);

        mGallery = (AwesomeGallery) findViewById(R.id.gallery);

        // Needs mGallery, the counter and the photo text views already looked up, since it sets
        // the adapter and fills them for the starting photo.
        setupData();

        mGallery.setTouchEnabled(true);

        mGallery.setOnItemSelectedListener(this);

        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        // A fresh layout shows the toolbar with the counter below it, also when a recreated
        // screen's saved state says the counter was slid up.
        counterIsOnTop = false;
        // Both tap flags start true so the first tap on the photo acts normally.
        toogleToolbar = true; // Carefull!

        descriptionPane = (LinearLayout) findViewById(R.id.photoDescriptionPane);
        toogleDescriptionPane = true; // Carefull!

        /**
         * Simple detector of tap gestures
         */
        mGestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent ev) {
                // Returns true only when a flag suppressed an action; dispatchTouchEvent ignores
                // this result either way.
                boolean eventConsumed = false;

                // Detect tap
                if (toogleToolbar) {
                    Log.v(TAG, "onSingleTapConfirmed() - Will Toogle Toolbar.");
                    toggleToolbar();
                } else {
                    Log.v(TAG, "onSingleTapConfirmed() - Setting toogleToolbar=true.");
                    toogleToolbar = true;
                    eventConsumed = true;
                }
                // Hide Description Pane if we tapped on the image
                if (toogleDescriptionPane && descriptionPane.getVisibility() == View.VISIBLE) {
                    Log.v(TAG, "onSingleTapConfirmed() - Will Hide Description Pane.");
                    hideDescriptionPane();
                } else {
                    Log.v(TAG, "onSingleTapConfirmed() - Setting toogleToolbar=true.");
                    // Also reached when the pane is already hidden, in which case the flag is
                    // simply reset.
                    eventConsumed = true;
                    toogleDescriptionPane = true;
                }

                return eventConsumed;
            }

        });

        // Sends the view and open-photo analytics events for each selection, then runs the
        // activity's own onItemSelected, which wires the zoom listener and updates the details.
        mGallery.setOnItemSelectedListener(new AwesomeGallery.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(ViewGroup parent) {
            }

            @Override
            public void onItemSelected(ViewGroup parent, View view, int position, long id) {
                BancaAnalyticsFacade.sendView(tracker, BancaAnalyticsFacade.Section.Multimedia, currentGalleryCategory, ANALYTICS_VIEW_NAME);
                BancaAnalyticsFacade.sendOpenPhoto(tracker, BancaAnalyticsFacade.Section.Multimedia, currentGalleryCategory);
                PhotoDetailActivity.this.onItemSelected(parent, view, position, id);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityUtils.onResume();

        // Restores the network callback cleared in onPause so a share result arriving now is
        // accepted.
        if (callback == null) callback = activityCallback;

        // Rechecks the photo count on each resume: an empty gallery closes the screen and a single
        // photo disables swiping.
        determineGalleryCountAndTouchEnabled();
    }

    @Override
    protected void onPause() {
        // Cleared before super so onPunyUrlAvailable can tell the activity has left the
        // foreground.
        callback = null;
        activityUtils.onPause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.hookOnStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        activityUtils.onStop();

        // The duration sent is the value returned by the tracker's stop hook, paired with the
        // start hook in onStart; queued analytics events are then dispatched.
        BancaAnalyticsFacade.sendViewDuration(tracker, BancaAnalyticsFacade.Section.Multimedia, ANALYTICS_VIEW_NAME, tracker.hookOnStop());
        sapoAnalytics.dispatch();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match those read in processIntent, which prefers this bundle over the intent, so a
        // recreated screen reopens the same gallery at the same photo.
        outState.putString("galleryId", currentGalleryId);
        outState.putString("galleryTitle", currentGalleryTitle);
        outState.putString("galleryCategory", currentGalleryCategory);
        outState.putInt("galleryLimit", currentGalleryLimit);
        outState.putInt("gallerySetPosition", currentGallerySetPosition);
        outState.putString("galleryUrl", currentGalleryUrl);
        outState.putInt("totalNumberPhotos", totalNumberPhotos);
        // Saved with the rest; onCreate starts from the fresh layout's state, counter below the
        // toolbar.
        outState.putBoolean("counterIsOnTop", counterIsOnTop);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Normal dispatch runs first so the buttons and the gallery get the event; the detector
        // then sees every event as well, including taps on the toolbar buttons, which is why
        // onClick adjusts the tap flags.
        final boolean handled = super.dispatchTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        return handled;
    }

    // OPTIONS MENU
    /**
     * {@inheritDoc}
     */
    @AboutInjection(buildOptionsMenu = true, enableAboutMenuItem = false, includeAboutInOptionsMenu = true)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items come from the shared MenuUtil builder; returning true lets the menu be shown.
        MenuUtil.buildMenu(menu, this);
        return true;
    }

    private boolean processIntent(Bundle savedInstanceState) {
        boolean success = false;
        Bundle extras = null;

        // Saved state wins over the intent, since after recreation it holds the keys written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }

        if (extras != null) {
            currentGalleryId = extras.getString("galleryId");
            currentGalleryTitle = extras.getString("galleryTitle");
            currentGalleryCategory = extras.getString("galleryCategory");
            currentGalleryLimit = extras.getInt("galleryLimit");
            currentGallerySetPosition = extras.getInt("gallerySetPosition");
            currentGalleryUrl = extras.getString("galleryUrl");
            totalNumberPhotos = extras.getInt("totalNumberPhotos");
            counterIsOnTop = extras.getBoolean("counterIsOnTop");
            Log.i(TAG, "processIntent() - Started with galleryId=" + currentGalleryId + ", currentGalleryTitle=" + currentGalleryTitle + ", galleryLimit=" + currentGalleryLimit + ", currentGallerySetPosition="
                    + currentGallerySetPosition + ", currentGalleryUrl=" + currentGalleryUrl + ", currentGalleryCategory=" + currentGalleryCategory);
            // The gallery URL, id, title and category must be non-empty strings; a missing key
            // comes back null from getString and fails the test.
            if ((!TextUtils.isEmpty(currentGalleryUrl) && currentGalleryLimit != null) && (!TextUtils.isEmpty(currentGalleryId) && !TextUtils.isEmpty(currentGalleryTitle)) && currentGallerySetPosition != null
                    && !TextUtils.isEmpty(currentGalleryCategory)) {
                success = true;
            }
        }

        return success;
    }

    private boolean determineGalleryCountAndTouchEnabled() {
        boolean gestureDetectorRequired = false;
        // Example: 0 rows finishes the activity, 1 row disables swiping and returns false, 3 rows
        // enable swiping and return true.
        if (mGallery.getCount() <= 0) {
            finish();
        } else if (mGallery.getCount() <= 1) {
            mGallery.setTouchEnabled(false);
        } else {
            mGallery.setTouchEnabled(true);
            gestureDetectorRequired = true;
        }
        return gestureDetectorRequired;
    }

    protected void setupData() {
        // Loads up to currentGalleryLimit rows of this gallery; startManagingCursor ties the
        // cursor's deactivation and closing to this activity's lifecycle.
        Cursor c = PhotoGalleryContents.getCursor(currentGalleryId, currentGalleryLimit);
        startManagingCursor(c);
        // Looks for the row whose setPosition column equals the requested value; the result is
        // used as the adapter position to select, and null means no such row, so the screen
        // closes.
        Integer currentGalleryPos = ActiveRecord.moveCursorToIntField(c, "setPosition", currentGallerySetPosition);
        if (currentGalleryPos == null) {
            finish();
        } else {
            Adapter adapter = new PhotoAdapter(getApplicationContext(), c);
            mGallery.setAdapter(adapter);
            mGallery.setSelection(currentGalleryPos);
            // Example: with 12 rows and the match at position 4, the fifth photo is selected and
            // the counter reads 5 of 12.
            totalNumberPhotos = adapter.getCount();
            updatePhotoDetails(mGallery.getSelectedItemPosition());
        }
    }

    protected void updatePhotoDetails(int position) {
        // A null item leaves the previous title and description in place, but the counter is still
        // updated.
        PhotoGalleryContents photo = ((PhotoAdapter) mGallery.getAdapter()).getItem(position);
        if (photo != null) {
            photoTitle.setText(photo.getTitle());
            // The description holds HTML markup, which is rendered rather than shown as raw tags.
            photoDescription.setText(Html.fromHtml(photo.getDescription()));

            photoDetailsAvailable = true;
        }

        // The counter is one-based: position 0 of 8 photos reads "1", the separator string, then
        // "8".
        counter.setText("" + (position + 1) + " " + getString(R.string.counter_separator) + " " + totalNumberPhotos);
    }

    @Override
    public void onItemSelected(ViewGroup parent, View view, int position, long id) {
        // The adapter keeps a PhotoViewHolder as each item view's tag; its image view reports zoom
        // changes back to onZoomChanged.
        PhotoAdapter.PhotoViewHolder v = (PhotoAdapter.PhotoViewHolder) view.getTag();
        TouchAsyncImageView currentImage = v.image;
        if (currentImage != null) {
            v.image.setOnZoomChangedListener(this);
        }

        updatePhotoDetails(position);
    }

    @Override
    public void onNothingSelected(ViewGroup parent) {
    }

    // TouchAsyncImageView.OnZoomChangedListener
    @Override
    public void onZoomChanged(TouchAsyncImageView view, float scale) {
        zoomMode = !view.isScaledWithinWidth();

        // determineGalleryCountAndTouchEnabled first sets touch from the photo count alone, and
        // this call then overrides it: swiping stays on only with more than one photo and no zoom.
        if (mGallery != null) mGallery.setTouchEnabled(determineGalleryCountAndTouchEnabled() && !zoomMode);

        // Only entering zoom hides the toolbar and pane; zooming back out does not show them
        // again.
        if (zoomMode) {
            hideToolbar();
            hideDescriptionPane();
        }
    }

    private Animation getCounterSlideUpAnim() {
        // The counter moves up by the toolbar's height, not its own, so it takes the toolbar's
        // place; fillAfter keeps it there after the animation ends.
        Animation hideAnim = new TranslateAnimation(0, 0, 0, -toolbar.getHeight());
        hideAnim.setFillAfter(true);
        hideAnim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        hideAnim.setInterpolator(new AccelerateInterpolator(1.0f));
        hideAnim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                // The counter counts as moved only once the animation completes.
                counterIsOnTop = true;
            }

        });

        return hideAnim;
    }

    private Animation getToolbarSlideUpAnim() {
        // Same distance, duration and interpolator as the counter's slide, so both move together.
        Animation hideAnim = new TranslateAnimation(0, 0, 0, -toolbar.getHeight());
        hideAnim.setFillAfter(true);
        hideAnim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        hideAnim.setInterpolator(new AccelerateInterpolator(1.0f));
        hideAnim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                // The toolbar becomes GONE only at the end, so it stays drawn while sliding out.
                toolbar.setVisibility(View.GONE);
            }

        });

        return hideAnim;
    }

    private Animation getCounterSlideDownAnim() {
        // Reverses the slide-up: it starts one toolbar height above the laid-out position and ends
        // on it.
        Animation showAnim = new TranslateAnimation(0, 0, -toolbar.getHeight(), 0);
        showAnim.setFillAfter(true);
        showAnim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        showAnim.setInterpolator(new AccelerateInterpolator(1.0f));
        showAnim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                counterIsOnTop = false;
            }

        });

        return showAnim;
    }

    private Animation getToolbarSlideDownAnim() {
        // No end action is needed because showToolbar makes the toolbar visible before this
        // starts.
        Animation showAnim = new TranslateAnimation(0, 0, -toolbar.getHeight(), 0);
        showAnim.setFillAfter(true);
        showAnim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        showAnim.setInterpolator(new AccelerateInterpolator(1.0f));
        showAnim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {}

        });

        return showAnim;
    }

    private void toggleToolbar() {
        if (toolbar.getVisibility() == View.VISIBLE) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    private void hideToolbar() {
        // Hides only from the shown state with the counter at its laid-out place, so toolbar and
        // counter always move as a pair.
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE && counter != null && !counterIsOnTop) {
            Animation hideToolbarAnim = getToolbarSlideUpAnim();
            Animation hideCounterAnim = getCounterSlideUpAnim();
            toolbar.setAnimation(hideToolbarAnim);
            counter.setAnimation(hideCounterAnim);
            // One start time, taken before invalidating both views, keeps the toolbar and counter
            // animations in step.
            long startTime = AnimationUtils.currentAnimationTimeMillis();
            toolbar.invalidate();
            counter.invalidate();
            hideToolbarAnim.setStartTime(startTime);
            hideCounterAnim.setStartTime(startTime);
        }
    }

    private void showToolbar() {
        // Needs the state hideToolbar leaves behind: toolbar hidden and counter moved up.
        if (toolbar != null && toolbar.getVisibility() != View.VISIBLE && counter != null && counterIsOnTop) {
            Animation showToolbarAnim = getToolbarSlideDownAnim();
            Animation showCounterAnim = getCounterSlideDownAnim();
            // Made visible before animating, since a GONE view draws nothing.
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setAnimation(showToolbarAnim);
            counter.setAnimation(showCounterAnim);
            long startTime = AnimationUtils.currentAnimationTimeMillis();
            toolbar.invalidate();
            counter.invalidate();
            showToolbarAnim.setStartTime(startTime);
            showCounterAnim.setStartTime(startTime);
        }
    }

    private boolean toggleDescriptionPane() {
        boolean show = false;
        // Returns true only when it chose to show; showDescriptionPane may still do nothing if no
        // photo details exist yet.
        if (descriptionPane.getVisibility() == View.VISIBLE) {
            hideDescriptionPane();
        } else {
            show = true;
            showDescriptionPane();
        }
        return show;
    }

    private void hideDescriptionPane() {
        if (descriptionPane != null && descriptionPane.getVisibility() == View.VISIBLE) {
            // Slides down by the pane's own height, out of view, and the listener sets GONE at the
            // end.
            Animation hideAnim = new TranslateAnimation(0, 0, 0, descriptionPane.getHeight());
            AnimationSet anim = new AnimationSet(true);
            anim.addAnimation(hideAnim);
            anim.setInterpolator(new AccelerateInterpolator(1.0f));
            anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            anim.setFillEnabled(true);
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {}

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation) {
                    descriptionPane.setVisibility(View.GONE);
                }

            });

            descriptionPane.startAnimation(anim);
        }
    }

    private void showDescriptionPane() {
        if (descriptionPane != null && descriptionPane.getVisibility() != View.VISIBLE) {
            // The pane is shown only once a photo's title and description have been set.
            if (photoDetailsAvailable) {
                descriptionPane.setVisibility(View.VISIBLE);
                // Starts one pane height below its position and slides up into place.
                Animation showAnim = new TranslateAnimation(0, 0, descriptionPane.getHeight(), 0);
                AnimationSet animation = new AnimationSet(true);
                animation.addAnimation(showAnim);
                animation.setInterpolator(new AccelerateInterpolator(1.0f));
                animation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                animation.setFillEnabled(true);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {}

                    public void onAnimationRepeat(Animation animation) {}

                    public void onAnimationEnd(Animation animation) {}

                });

                descriptionPane.startAnimation(animation);
            }
        }
    }

    private void actionShare(PhotoGalleryContents photo) {
        // The photo's media URL is kept for sharePhoto, which uses it to find the adapter's cached
        // image file.
        mediaUrl = photo.getMediaUrl();
        activityUtils.onDownloadStarted(getString(R.string.photo_sharing_dialog_title));

        GetCompressedURLByURLJSON getCompressedURLByURLJSONRequestObject = new GetCompressedURLByURLJSON();
        // The gallery's URL, not the photo's, is what gets shortened and then shared as text.
        getCompressedURLByURLJSONRequestObject.setUrl(currentGalleryUrl); // original url

        // A Handler created here is bound to the looper of the thread running onClick, the main
        // thread; the result is handed to activityCallback.
        NetworkOperations.invokeWebServiceFromRequestObject(new Handler(), this, null, getCompressedURLByURLJSONRequestObject, activityCallback);

    }

    /**
     * Routes every network result to onPunyUrlAvailable; onResume also stores it in callback.
     */
    protected OnNetworkResultsListener activityCallback = new OnNetworkResultsListener() {

        @Override
        public void onNetworkResults(NetworkObject networkResponseObject) {
            onPunyUrlAvailable(networkResponseObject);
        }

    };

    private void sharePhoto(final String originalUrl) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        // The body text embeds the shortened URL, or the fallback URL when the request failed.
        String bodyText = getString(R.string.photo_sharing_body, originalUrl);
        String title = getString(R.string.photo_sharing_dialog_title);
        BancaAnalyticsFacade.sendShare(tracker, BancaAnalyticsFacade.Section.Multimedia, currentGalleryCategory);

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);

        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);

        // "sms_body" is the extra that messaging apps read as the message text.
        sharingIntent.putExtra("sms_body", bodyText);

        // Uses the image the adapter already downloaded; without a local file only text is shared.
        String imagePath = ((PhotoAdapter) mGallery.getAdapter()).getCachedImageFilePath(mediaUrl);
        if (imagePath != null && imagePath.length() > 0) {
            String imgTitle = title;
            String imgDescription = getString(R.string.app_name);

            try {
                // insertImage copies the file into the media store and returns its content URI
                // string, or null when the insert fails, which falls back to plain text.
                String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), imagePath, imgTitle, imgDescription);
                if (imageUrl == null) {
                    sharingIntent.setType("text/plain");
                } else {
                    sharingIntent.setType("image/jpeg");

                    Uri imageUri = Uri.parse(imageUrl);

                    sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                }
            } catch (FileNotFoundException e) {
                // A missing file or running out of memory while inserting the image both fall back
                // to a text-only share.
                sharingIntent.setType("text/plain");
            } catch (OutOfMemoryError e) {
                sharingIntent.setType("text/plain");
            }

        } else {
            sharingIntent.setType("text/plain");
        }

        startActivity(Intent.createChooser(sharingIntent, getString(R.string.covers_sharing_dialog_title)));
    }

    public synchronized void onPunyUrlAvailable(NetworkObject networkResponseObject) {

        // When Log.isDebug() is true and callback is null, as it is after onPause, the result is
        // dropped and no share happens.
        if (Log.isDebug() && callback == null) return;

        String punyUrl;
        if (networkResponseObject.getResult()) {
            // On success the response carries the shortened URL as a string.
            punyUrl = (String) networkResponseObject.getSuccessResult();
        } else {
            // Fall back to the first optional parameter of the request.
            String[] objects = (String[]) networkResponseObject.getOptionalParams();
            punyUrl = objects[0];
        }

        // Closes the progress shown by actionShare before the chooser opens.
        activityUtils.onDownloadFinished(true);

        sharePhoto(punyUrl);

    }
    
    private void actionNext() {
        // The selection change reaches onItemSelected through the gallery listener, which updates
        // the details and counter.
        mGallery.moveToNext();
    }

    private void actionPrev() {
        mGallery.moveToPrev();
    }

    @Override
    public void onClick(View v) {
        // Only the share branch uses the selected item.
        PhotoGalleryContents selectedItem = (PhotoGalleryContents) mGallery.getSelectedItem();

        if (v.getId() == R.id.toolbarDetails) {
            // Stops the tap that follows this click from toggling the toolbar.
            toogleToolbar = false;
            if (toogleDescriptionPane) {
                Log.v(TAG, "onSingleTapConfirmed() - Will Toogle Description Pane.");
                // After showing the pane the flag is cleared, so the following tap does not hide
                // it again at once.
                if (toggleDescriptionPane()) {
                    toogleDescriptionPane = false;
                }
            } else {
                Log.v(TAG, "onSingleTapConfirmed() - Setting toogleDescriptionPane=true.");
                // A click while the flag is cleared only resets it, without toggling the pane.
                toogleDescriptionPane = true;
            }
        } else if (v.getId() == R.id.toolbarShare) {
            // Clearing both flags afterwards means the tap that follows this click neither toggles
            // the toolbar nor hides the pane; the tap handler then sets them true again.
            actionShare(selectedItem);
            // Make sure to reset the variables
            toogleToolbar = false;
            toogleDescriptionPane = false;
        } else if (v.getId() == R.id.toolbarNext) {
            actionNext();
            // Make sure to reset the variables
            toogleToolbar = false;
            toogleDescriptionPane = false;
        } else if (v.getId() == R.id.toolbarPrev) {
            actionPrev();
            // Make sure to reset the variables
            toogleToolbar = false;
            toogleDescriptionPane = false;
        }
    }

}
