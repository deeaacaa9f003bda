/*
 * Shows a swipeable gallery of publication covers for one category or one search result, starting
 * at the publication named in the intent extras. onCreate checks the extras and finishes if they
 * are invalid, inflates the layout, wires five toolbar buttons to onClick, and loads a cursor into
 * the gallery at the requested cover. Touches reach a gesture detector through dispatchTouchEvent,
 * so single taps toggle the toolbar. Each selection updates the title, date, favourite icon, zoom
 * listener and covers count, and zooming wider than the view disables dragging and hides the
 * toolbar. The buttons open the site link, flip the favourite flag, share, or step through the
 * gallery, and analytics go through BancaAnalyticsFacade on a tracker created in onCreate.
 */
package ao.unitel.android.banca.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.BancaAnalyticsFacade.Section;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.adapters.CoversGalleryAdapter;
import ao.unitel.android.banca.adapters.CoversViewHolder;
import ao.unitel.android.banca.adapters.FavCoversGalleryAdapter;
import ao.unitel.android.banca.model.Publication;
import ao.unitel.android.banca.utils.MenuUtil;

import java.io.FileNotFoundException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.about.aspect.AboutInsertion;
import pt.sapo.mobile.android.sapokit.ads.IAdBanner;
import pt.sapo.mobile.android.sapokit.ads.IContentAware;
import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;
import pt.sapo.mobile.android.sapokit.annotation.AdBanner;
import pt.sapo.mobile.android.sapokit.annotation.ContentAware;
import pt.sapo.mobile.android.sapokit.annotation.SapoActivity;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;
import pt.sapo.mobile.android.sapokit.ui.widget.AwesomeGallery;
import pt.sapo.mobile.android.sapokit.ui.widget.TouchAsyncImageView;

@ContentAware
@AdBanner(rotation = 3)
@SapoActivity
public class CoversGalleryActivity extends pt.sapo.mobile.android.sapokit.activity.SapoActivity implements View.OnClickListener, AwesomeGallery.OnItemSelectedListener, TouchAsyncImageView.OnZoomChangedListener, IContentAware, IAdBanner
{
	private static final String TAG = "CoversGalleryActivity";
	private static final String CATEGORY_DESPORTO = "Desporto";
	private static final String ANALYTICS_VIEW_NAME="Covers Detail";
	private static JoinPoint.StaticPart onCreateJoinPoint = null;
	private static JoinPoint.StaticPart onCreateOptionsMenuJoinPoint = null;

	/**
	 * processIntent needs either this or mCurrentSearchQuery to be non-null. It also serves as the
	 * analytics category and as the fallback title.
	 */
	protected String mCategoryKey;
	/**
	 * The value is -1 when the extra is missing, which processIntent rejects; otherwise setupData
	 * uses it to find the starting row.
	 */
	protected long mCurrentPubId;
	/**
	 * updateTitleBar rewrites this on each selection, so analytics events report the cover
	 * currently shown.
	 */
	protected String mCurrentPubName;
	private String mCurrentSearchQuery;
	/**
	 * Row limit for the search query; getInt gives 0 when the extra is absent.
	 */
	private int mSearchLimit;

	protected AwesomeGallery mGallery;

	/**
	 * When false, the next confirmed single tap only sets it back to true and does not toggle the
	 * toolbar. Every button click clears it, so the tap behind a click leaves the toolbar alone.
	 */
	private boolean mToogleToolbar;
	private GestureDetector mGestureDetector;

	protected ImageButton mButtonLink;
	protected ImageButton mButtonFav;
	protected ImageButton mButtonShare;
	protected ImageButton mButtonPrev;
	protected ImageButton mButtonNext;

	/**
	 * True while the current image is scaled past its width, so panning the image does not also
	 * swipe to another cover.
	 */
	private boolean mZoomMode = false;

	private TextView mPubDate;
	private TextView mPubTitle;

	private LinearLayout mToolbar;
	private SapoAnalytics sapoAnalytics;
	private Tracker tracker;

	private static void initJoinPoints()
	{
		Factory factory = new Factory("CoversGalleryActivity.java", CoversGalleryActivity.class);
		// Built in the static initialiser so that the advice calls in onCreate and
		// onCreateOptionsMenu never receive null.
		onCreateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreate", "ao.unitel.android.banca.activity.CoversGalleryActivity", "android.os.Bundle", "savedInstanceState", "", "void"), 88);
		onCreateOptionsMenuJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreateOptionsMenu", "ao.unitel.android.banca.activity.CoversGalleryActivity", "android.view.Menu", "menu", "", "boolean"), 267);
	}

	static
	{
		CoversGalleryActivity.initJoinPoints();
	}

	@SuppressWarnings("deprecation")
	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState)
	{
		pt.sapo.mobile.android.sapokit.aspect.Timestamp.aspectOf().ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(this, onCreateJoinPoint);
		super.onCreate(savedInstanceState);

		// Returning straight after finish skips inflation and the database query for a request
		// that cannot be shown.
		if (!processIntent())
		{
			finish();
			return;
		}

		try
		{
			setContentView(R.layout.covers_gallery);
		} finally
		{
			InjectViewAspect.aspectOf().ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}
		// onStart, onStop and every analytics call use this tracker, so they depend on onCreate
		// getting this far.
		sapoAnalytics=SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

		mButtonLink = (ImageButton) findViewById(R.id.btn_link);
		mButtonFav = (ImageButton) findViewById(R.id.btn_fav);
		mButtonShare = (ImageButton) findViewById(R.id.btn_share);
		mButtonPrev = (ImageButton) findViewById(R.id.btn_prev);
		mButtonNext = (ImageButton) findViewById(R.id.btn_next);

		mButtonLink.setOnClickListener(this);
		mButtonFav.setOnClickListener(this);
		mButtonShare.setOnClickListener(this);
		mButtonPrev.setOnClickListener(this);
		mButtonNext.setOnClickListener(this);

		mPubTitle = (TextView) findViewById(R.id.pub_title);
		mPubDate = (TextView) findViewById(R.id.pub_date);

		mGallery = (AwesomeGallery) findViewById(R.id.gallery);

		// setupData may call finish when the starting cover is missing; the rest of setup still
		// runs afterwards.
		setupData();

		// Enable touch events
		mGallery.setTouchEnabled(true);

		// Pick current cover
		mGallery.setOnItemSelectedListener(this);

		// The title is updated first so that mCurrentPubName is current when the open-cover event
		// is sent. The listener then hands off to the activity's own onItemSelected.
		mGallery.setOnItemSelectedListener(new AwesomeGallery.OnItemSelectedListener()
		{

			public void onNothingSelected(ViewGroup parent)
			{
			}

			public void onItemSelected(ViewGroup parent, View view, int position, long id)
			{
				updateTitleBar(position);
				BancaAnalyticsFacade.sendOpenCover(tracker, Section.Covers, mCategoryKey, mCurrentPubName);
				CoversGalleryActivity.this.onItemSelected(parent, view, position, id);
			}
		});

		mToolbar = (LinearLayout) findViewById(R.id.toolbar);
		mToogleToolbar = true;

		// Fed from dispatchTouchEvent rather than a view listener, so it still sees taps that land
		// on the gallery's child views.
		mGestureDetector = new GestureDetector(this.getApplicationContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent ev)
			{
				// consumed turns false only when the toolbar is toggled; otherwise the flag is
				// reset, which swallows this one tap.
				boolean consumed = true;
				if (mToogleToolbar)
				{
					Log.v(TAG, "onSingleTapConfirmed() - Will Toogle Toolbar.");
					toggleToolbar();
					consumed = false;
				} else
				{
					Log.v(TAG, "onSingleTapConfirmed() - Setting mToogleToolbar=true.");
					mToogleToolbar = true;
				}
				return consumed;
			}
		});
		BancaAnalyticsFacade.sendView(tracker, Section.Covers, mCategoryKey, ANALYTICS_VIEW_NAME);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Recounts the items on every resume: no items finishes the activity and a single item
		// disables dragging.
		determineGalleryCountAndTouchEnabled();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		tracker.hookOnStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// The value from hookOnStop, which pairs with hookOnStart in onStart, is passed as the
		// view duration; dispatch then sends the queued hits.
		BancaAnalyticsFacade.sendViewDuration(tracker, Section.Covers, ANALYTICS_VIEW_NAME, tracker.hookOnStop());
		sapoAnalytics.dispatch();
	}
	
	/**
	 * Returns true only when there are two or more items. For example, a count of 1 disables touch
	 * and returns false, and a count of 0 finishes the activity and returns false.
	 */
	private boolean determineGalleryCountAndTouchEnabled()
	{
		boolean touchEnabled = false;
		if (mGallery.getCount() <= 0)
		{
			finish(); // There's no content to show.
		} else
		{
			if (mGallery.getCount() <= 1)
			{
				mGallery.setTouchEnabled(false); // Don't drag the gallery cause
				// there's only one content
			} else
			{
				touchEnabled = true;
				mGallery.setTouchEnabled(true); // There's more than one content,
				// activate gallery drag
			}
		}
		return touchEnabled;
	}

	private boolean processIntent()
	{
		boolean valid = false;
		Bundle intentExtras = getIntent().getExtras();
		if (intentExtras != null)
		{
			mCategoryKey = intentExtras.getString("categoryKey");
			mCurrentPubId = intentExtras.getLong("pubId", -1);
			mCurrentPubName = intentExtras.getString("pubName");
			mCurrentSearchQuery = intentExtras.getString("searchQuery");
			mSearchLimit = intentExtras.getInt("searchLimit");

			Log.i(TAG, "processIntent() - Started with category=" + mCategoryKey + ", pubId=" + mCurrentPubId);

			// Valid needs a category or a search query, a pubId other than -1, and a non-empty
			// name. For example, a search launch with pubId 42 but an empty pubName is rejected.
			if ((mCategoryKey!=null||mCurrentSearchQuery!=null)&&mCurrentPubId != -1 && !TextUtils.isEmpty(mCurrentPubName))
				valid = true;
		}
		return valid;
	}

	@SuppressWarnings("deprecation")
	protected void setupData()
	{
		Cursor cursor;
		// A search query takes precedence; when one is set, the category key is not used for
		// loading.
		if (mCurrentSearchQuery != null)
			cursor = Publication.getCursorFromSearch(mCurrentSearchQuery, mSearchLimit);
		else
			cursor = Publication.getCursorForCategory(mCategoryKey);

		// The activity manages this cursor's lifecycle, so it is not closed here.
		startManagingCursor(cursor);

		// A negative result means mCurrentPubId is not in the cursor; otherwise it is the row used
		// as the starting selection.
		int currentPubPos = ActiveRecord.moveCursorTo(cursor, mCurrentPubId);
		if (currentPubPos < 0)
		{
			finish(); // Current document is not even part of the data set
		} else
		{
			Adapter adapter = new CoversGalleryAdapter(this.getApplicationContext(), cursor);
			mGallery.setAdapter(adapter);
			mGallery.setSelection(currentPubPos);

			updateTitleBar(mGallery.getSelectedItemPosition());
		}
	}

	protected void updateTitleBar(int selectedItemPosition)
	{
		// -1 means nothing is selected, so the category is shown as the title and the date is
		// cleared.
		if (selectedItemPosition == -1)
		{
			mPubTitle.setText(mCategoryKey);
			mPubDate.setText(null);
		} else
		{
			Publication pub;
			// The gallery may hold the favourites adapter, so the item is read through whichever
			// adapter type is present.
			if (mGallery.getAdapter() instanceof CoversGalleryAdapter)
			{
				pub = ((CoversGalleryAdapter) mGallery.getAdapter()).getItem(selectedItemPosition);
			} else
			{
				pub = ((FavCoversGalleryAdapter) mGallery.getAdapter()).getItem(selectedItemPosition);
			}
			if (pub != null)
			{
				mCurrentPubName = CoversGalleryAdapter.getTitle(pub);
				mPubTitle.setText(mCurrentPubName);
				mPubDate.setText(pub.getPrettyDate());
			} else
			{
				// When there is no item, the category key becomes both the title and the name
				// reported to analytics.
				mCurrentPubName = mCategoryKey;
				mPubTitle.setText(mCurrentPubName);
				mPubDate.setText(null);
			}
		}
	}

	@Override
	@AboutInjection(buildOptionsMenu = true, includeAboutInOptionsMenu = true, enableAboutMenuItem = false)
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The AboutInsertion advice receives the menu before MenuUtil adds the app's own items.
		AboutInsertion.aspectOf().ajc$before$pt_sapo_mobile_android_sapokit_about_aspect_AboutInsertion$1$dd61b4ec(this, menu, onCreateOptionsMenuJoinPoint);
		MenuUtil.buildMenu(menu, this);
		return true;
	}
 
	public void onItemSelected(ViewGroup parent, View view, int position, long id)
	{
		// The view's tag is the adapter's CoversViewHolder; its image and favourite flag belong to
		// the newly selected cover.
		CoversViewHolder holder = (CoversViewHolder) view.getTag();
		TouchAsyncImageView currentImage = holder.image;
		if (currentImage != null)
		{
			// The zoom listener is attached to each newly selected image, so zooming the visible
			// cover drives onZoomChanged.
			currentImage.setOnZoomChangedListener(this);
		}

		updateTitleBar(position);

		int iconRes = holder.isFavorite ? R.drawable.btn_fav_on : R.drawable.btn_fav_off;
		mButtonFav.setImageResource(iconRes);

		// Each selection counts as one more cover viewed.
		internalIncrementCoversCount(1);
	}

	public void onNothingSelected(ViewGroup parent)
	{
	}

	public void onZoomChanged(TouchAsyncImageView view, float zoom)
	{
		mZoomMode = !view.isScaledWithinWidth();

		if (mGallery != null)
		{
			// Dragging is allowed only with at least two covers and no zoom; for example, five
			// covers while zoomed in gives false.
			mGallery.setTouchEnabled(determineGalleryCountAndTouchEnabled() && !mZoomMode);
		}

		if (mZoomMode)
		{
			hideToolbar();
		}
	}

	private void toggleToolbar()
	{
		if (mToolbar.getVisibility() == View.VISIBLE)
		{
			hideToolbar();
		} else
		{
			showToolbar();
		}
	}

	private void hideToolbar()
	{
		if (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE)
		{
			// Slides up by the toolbar's own height. Visibility becomes GONE only when the
			// animation ends, so the bar stays in place while it moves.
			TranslateAnimation slideUpAnim = new TranslateAnimation(0F, 0F, 0F, -mToolbar.getHeight());
			AnimationSet anim = new AnimationSet(true);
			anim.addAnimation(slideUpAnim);
			anim.setInterpolator(new AccelerateInterpolator(1F));
			anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
			anim.setFillEnabled(true);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					mToolbar.setVisibility(View.GONE);
				}
			});

			mToolbar.startAnimation(anim);
		}
	}

	private void showToolbar()
	{
		if (mToolbar != null && mToolbar.getVisibility() != View.VISIBLE)
		{
			// Made visible before the animation starts so it can be drawn sliding down from above
			// its final position.
			mToolbar.setVisibility(View.VISIBLE);
			TranslateAnimation slideDownAnim = new TranslateAnimation(0F, 0F, -mToolbar.getHeight(), 0F);
			AnimationSet anim = new AnimationSet(true);
			anim.addAnimation(slideDownAnim);
			anim.setInterpolator(new AccelerateInterpolator(1F));
			anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
			anim.setFillEnabled(true);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
				}
			});

			mToolbar.startAnimation(anim);
		}
	}

	private void actionLink(String siteUrl)
	{
		if (siteUrl != null)
		{
			// Only valid network URLs are opened. A null or any other URL does nothing and sends
			// no analytics event.
			if (URLUtil.isValidUrl(siteUrl) && URLUtil.isNetworkUrl(siteUrl))
			{
				BancaAnalyticsFacade.sendOpenBrowser(tracker, Section.Covers, mCategoryKey, mCurrentPubName);
				final Intent launchBrowser = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(siteUrl));
				startActivity(launchBrowser);
			}
		}
	}

	protected void actionToggleFav(Publication pub)
	{
		// Flips the flag and saves it; the icon and gallery are refreshed only when save returns a
		// positive value.
		pub.setFavorite(!pub.isFavorite());
		long result = pub.save();

		if (result > 0)
		{
			int iconRes = pub.isFavorite() ? R.drawable.btn_fav_on : R.drawable.btn_fav_off;
			mButtonFav.setImageResource(iconRes);

			// Refresh gallery to show actual list
			CoversGalleryAdapter adapter = (CoversGalleryAdapter) mGallery.getAdapter();
			// Requerying reloads the rows so that the gallery shows the saved favourite state.
			adapter.getCursor().requery();
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("deprecation")
	private void actionShare(Publication publication)
	{
		BancaAnalyticsFacade.sendShare(tracker, BancaAnalyticsFacade.Section.Covers, mCategoryKey);
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);

		final String body = getString(R.string.covers_sharing_body, publication.getSourceItemId());
		// The publish period is appended when there is one, giving "Name - Period"; otherwise the
		// title is just the name.
		final String title = publication.getPublishPeriodName() != null ? publication.getName() + " - " + publication.getPublishPeriodName() : publication.getName();

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		shareIntent.putExtra("sms_body", body);

		String mediaPath = null;
		if (mGallery.getAdapter() instanceof CoversGalleryAdapter)
		{
			mediaPath = ((CoversGalleryAdapter) mGallery.getAdapter()).getCachedImageFilePath(publication.getImageUrl());
		} else
		{
			mediaPath = ((FavCoversGalleryAdapter) mGallery.getAdapter()).getCachedImageFilePath(publication.getImageUrl());
		}

		if (!TextUtils.isEmpty(mediaPath))
		{
			final String mediaTitle = title + " " + publication.getPrettyDate();
			final String mediaDescription = CoversGalleryActivity.this.getString(R.string.app_name);
			try
			{
				// Copies the cached cover into the media store to get a URI that other apps can
				// read. A null result, a missing file or running out of memory each fall back to
				// text-only sharing.
				final String imageLocalUrl = MediaStore.Images.Media.insertImage(CoversGalleryActivity.this.getContentResolver(), mediaPath, mediaTitle, mediaDescription);
				if (imageLocalUrl == null)
				{
					shareIntent.setType("text/plain"); // Share without Image
				} else
				{
					shareIntent.setType("image/jpeg");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageLocalUrl));
				}
			}
			catch (FileNotFoundException exception)
			{
				shareIntent.setType("text/plain"); // Share without Image
			}
			// out of memory
			catch (OutOfMemoryError exception)
			{
				shareIntent.setType("text/plain"); // Share without Image
			}
		} else
		{
			shareIntent.setType("text/plain"); // Share without Image
		}

		startActivity(Intent.createChooser(shareIntent, getString(R.string.covers_sharing_dialog_title)));
	}

	private void actionNext()
	{
		mGallery.moveToNext();
	}

	private void actionPrev()
	{
		mGallery.moveToPrev();
	}

	public void onClick(View v)
	{
		// Every button acts on the cover that is currently selected in the gallery.
		Publication publication = (Publication) mGallery.getSelectedItem();
		if (v.getId() == R.id.btn_link)
		{
			actionLink(publication.getSiteUrl());
			mToogleToolbar = false;
		} else if (v.getId() == R.id.btn_fav)
		{
			actionToggleFav(publication);
			mToogleToolbar = false;
		} else if (v.getId() == R.id.btn_share)
		{
			actionShare(publication);
			mToogleToolbar = false;
		} else if (v.getId() == R.id.btn_next)
		{
			actionNext();
			mToogleToolbar = false;
		} else if (v.getId() == R.id.btn_prev)
		{
			actionPrev();
			mToogleToolbar = false;
		}
	}

	public void internalIncrementCoversCount(int incValue)
	{
		this.incrementCoversCount(incValue);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The gesture detector sees each event after normal dispatch, and its result does not
		// change the value returned.
		boolean result = super.dispatchTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		return result;
	}

	/**
	 * The sports ad service is used only for the sports category (keys are stored lower-cased).
	 * Comparing on the constant copes with a null category.
	 */
	@Override
	public String getAdUrl()
	{
		// Category is null when opened from a search
		return CATEGORY_DESPORTO.equalsIgnoreCase(mCategoryKey) ? getString(R.string.serviceAdsSports) : getString(R.string.serviceAdsGeneral);
	}
}
