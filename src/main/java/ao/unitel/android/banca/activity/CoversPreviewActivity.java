/*
 * Shows a swipeable gallery of publication covers for a category picked from a tab strip, where
 * tab 0 is a search tab, tab 1 is favorites and tabs from 11 on stand for countries. onCreate
 * wires the views and picks the starting category from the "Category" extra. onCategoryChanged
 * then swaps in a local Publication cursor and calls refreshRemoteData or doSearch, which fetch
 * through NewspapersApiProxy asynchronously and requery or replace the cursor when results arrive.
 * The async callbacks, retryAfterError and the refresh menu item all read mCurrentCategoryKey,
 * mCurrentSearchQuery and mCurrentCountryCode. ActivityUtils drives the loading dialog and calls
 * onLoadingStarted and onLoadingStopped to switch between the loading, empty and gallery views.
 */
package ao.unitel.android.banca.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.adapters.CoversAdapter;
import ao.unitel.android.banca.model.ApiProxy;
import ao.unitel.android.banca.model.NewspapersApiProxy;
import ao.unitel.android.banca.model.Publication;
import ao.unitel.android.banca.ui.HorizontalGallery;
import ao.unitel.android.banca.utils.ActivityUtils;
import ao.unitel.android.banca.utils.MenuUtil;

import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.ads.IAdBanner;
import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;
import pt.sapo.mobile.android.sapokit.annotation.AdBanner;
import pt.sapo.mobile.android.sapokit.annotation.SapoActivity;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.ArrayUtils;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.AwesomeGallery;
import pt.sapo.mobile.android.sapokit.ui.widget.ScrollbarPager;

@SapoActivity
@AdBanner
public class CoversPreviewActivity extends pt.sapo.mobile.android.sapokit.activity.SapoActivity implements
		ActivityUtils.DataLoadingActivityListener, IAdBanner {

	private static final String TAG = "CoversPreviewActivity";
	private static final String ANALYTICS_VIEW_NAME = "Covers";
	/**
	 * Indices into mCategoryKeys and mCategoryNames; every index from CATEGORY_INDEX_LUSOFONIA up
	 * maps to mCountryKeys[index - 11], so index 13 uses mCountryKeys[2].
	 */
	private static final int CATEGORY_INDEX_SEARCH = 0;
	private static final int CATEGORY_INDEX_FAVORITE = 1;
	private static final int CATEGORY_INDEX_LUSOFONIA = 11;
	private static final int SEARCH_LIMIT = 36;

	/**
	 * Column set for the empty MatrixCursor that stands in as the adapter's cursor while the
	 * search tab has no results.
	 */
	private static final String[] BOGUS_CURSOR_COLUMNS = { "_id" };
	/**
	 * Tab used when no category, or one not found in mCategoryKeys, is requested.
	 */
	private static final int CATEGORY_INDEX_DEFAULT = 2;
	private ActivityUtils mActivityUtils;
	private Tracker tracker;

	private CoversAdapter mAdapter;
	private String[] mCategoryNames;
	private String[] mCategoryKeys;
	private String[] mCountryKeys;
	/**
	 * Static but reassigned from resources on each onCreate, before onCategoryChanged first reads
	 * it.
	 */
	private static String FAVORITE_CATEGORY_KEY;

	private String mCurrentSearchQuery;
	private String mCurrentCategoryKey;
	private String mCurrentCountryCode;
	/**
	 * Tab that onSearchRequested returns to when leaving the search tab.
	 */
	private String mCategoryKeyBeforeSearch;

	private FrameLayout mEmptyListLoadingView;
	private LinearLayout mEmptyListNoResultsView;
	private TextView mEmptyListNoResultsText;

	private LinearLayout mSearchBox;
	private EditText mSearchText;
	private ImageButton mSearchButton;

	private HorizontalGallery horizontalGallery;

	private ScrollbarPager mPager;
	private AwesomeGallery mGallery;

	private SapoAnalytics sapoAnalytics;

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.covers_preview);

		sapoAnalytics = SapoAnalytics.getInstance(this);

		tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

		mActivityUtils = new ActivityUtils(this);
		mActivityUtils.setDataLoadingActivityListener(this);

		FAVORITE_CATEGORY_KEY = getString(R.string.fav_category_key);

		Resources res = getResources();
		mCategoryNames = res.getStringArray(R.array.covers_categories_names_with_search);
		mCategoryKeys = res.getStringArray(R.array.covers_categories_keys_with_search);
		mCountryKeys = res.getStringArray(R.array.covers_lusofonia_keys);

		mEmptyListLoadingView = (FrameLayout) findViewById(R.id.empty_loading);
		mEmptyListNoResultsView = (LinearLayout) findViewById(R.id.empty_no_results);
		mEmptyListNoResultsText = (TextView) findViewById(R.id.empty_text);

		mSearchBox = (LinearLayout) findViewById(R.id.search_box);
		mSearchText = (EditText) findViewById(R.id.search_text_box);
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only a real Enter key event searches, once, on its key down (its key up is
				// consumed too). IME actions arriving with a null event return false and get
				// default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) doSearch(v.getText().toString(), false);
					return true;
				}
				return false;
			}
		});
		mSearchButton = (ImageButton) findViewById(R.id.search_submit);
		mSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch(mSearchText.getText().toString(), false);
			}
		});

		horizontalGallery = (HorizontalGallery) findViewById(R.id.horizontal_gallery);
		horizontalGallery.setData(
				mCategoryNames,
				getString(R.string.covers_preview_lusofonia),
				HorizontalGallery.IDX_NO_SEPARATOR);
		horizontalGallery.setOnGalleryItemClickListener(new HorizontalGallery.OnGalleryItemClickListener() {
			@Override
			public synchronized void onPreClickActions(int position) {
				mActivityUtils
						.showDialogUnconditionaly(getString(
								R.string.covers_loading_title,
								horizontalGallery.getSpecificItem(position)));
			}

			@Override
			public synchronized void onItemClick(int position) {
				onCategoryChanged(mCategoryKeys[position]);
			}
		});

		mPager = (ScrollbarPager) findViewById(R.id.pager);
		mGallery = (AwesomeGallery) findViewById(R.id.gallery);
		mGallery.setOnItemSelectedListener(new AwesomeGallery.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(ViewGroup parent) {
			}

			@Override
			public void onItemSelected(ViewGroup parent, View view, int position, long id) {
				// Keeps the page indicator in step with the cover currently selected.
				mPager.setCurrentPage(position, mGallery.getCount());
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extra may lack "Category", giving null, which onCategoryChanged turns into the
			// default tab.
			onCategoryChanged(extras.getString("Category"));
		} else {
			onCategoryChanged(null);
		}

		// Selects the tab for the category actually chosen, which can be the default rather than
		// the one requested.
		horizontalGallery.setSelection(
				ArrayUtils.indexOf(mCategoryKeys, mCurrentCategoryKey), true , true );

	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityUtils.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivityUtils.onResume();
		showContentView();
		determineGalleryCountAndTouchEnabled();
		// mAdapter exists by now because the first onCategoryChanged call always reaches
		// changeAdapterCursor; a forced fetch runs only when no covers are shown.
		if (mAdapter.getCount() <= 0) {
			refreshRemoteData(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker.hookOnStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mActivityUtils.onStop();

		BancaAnalyticsFacade.sendViewDuration(tracker, BancaAnalyticsFacade.Section.Covers, ANALYTICS_VIEW_NAME, tracker.hookOnStop());

		sapoAnalytics.dispatch();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivityUtils.onDestroy();
	}

	/**
	 * Swiping is allowed, and true returned, only with two or more covers; with 0 or 1 touch is
	 * disabled.
	 */
	private boolean determineGalleryCountAndTouchEnabled() {
		if (mGallery.getCount() <= 1) {
			mGallery.setTouchEnabled(false);
		} else {
			mGallery.setTouchEnabled(true);
			return true;
		}
		return false;
	}

	/**
	 * Update the cursor and remote data based on category
	 * 
	 * @param categoryKey
	 */
	private synchronized void onCategoryChanged(String categoryKey) {

		// Re-selecting the current tab does no work beyond closing the dialog opened by
		// onPreClickActions.
		if (mCurrentCategoryKey != null
				&& mCurrentCategoryKey.equals(categoryKey)) {
			mActivityUtils.dismissDialogUnconditionaly();
			return;
		}
		mCurrentSearchQuery = null;
		mSearchText.setText(null);
		// On the first call mCurrentCategoryKey is still null, so the tab to return to from search
		// is the default one.
		mCategoryKeyBeforeSearch = mCurrentCategoryKey == null ? mCategoryKeys[CATEGORY_INDEX_DEFAULT]
				: mCurrentCategoryKey;

		// An unknown key gives -1: the default tab is chosen, the category cursor branch is used,
		// and since -1 < 11 no country code is set.
		int categoryIndex = ArrayUtils.indexOf(mCategoryKeys, categoryKey);

		if (categoryKey == null || categoryIndex < 0) {
			mCurrentCategoryKey = mCategoryKeys[CATEGORY_INDEX_DEFAULT];
		} else {
			mCurrentCategoryKey = categoryKey;
		}

		BancaAnalyticsFacade.sendView(tracker, BancaAnalyticsFacade.Section.Covers, mCurrentCategoryKey, ANALYTICS_VIEW_NAME);

		Cursor cursor;
		if (categoryIndex == CATEGORY_INDEX_SEARCH) {
			cursor = new MatrixCursor(BOGUS_CURSOR_COLUMNS);
		} else if (categoryIndex == CATEGORY_INDEX_FAVORITE) {
			cursor = Publication.getCursorForFavorites();
		} else {
			cursor = Publication.getCursorForCategory(mCurrentCategoryKey);
		}

		if (categoryKey == null
				&& mCurrentCategoryKey.equals(FAVORITE_CATEGORY_KEY)
				&& cursor.getCount() <= 0) {
			// No category requested and no favs; show default tab
			cursor.close();
			mCurrentCategoryKey = mCategoryKeys[CATEGORY_INDEX_DEFAULT];
			cursor = Publication.getCursorForCategory(mCurrentCategoryKey);
		}

		changeAdapterCursor(cursor);
		showContentView();
		// The search tab only shows the box and keyboard; nothing is fetched until the user
		// submits a query.
		if (categoryIndex == CATEGORY_INDEX_SEARCH) {
			mSearchBox.setVisibility(View.VISIBLE);
			mActivityUtils.showKeyboard(mSearchText);
			mActivityUtils.dismissDialogUnconditionaly();
		} else {
			mSearchBox.setVisibility(View.GONE);
			mActivityUtils.hideKeyboard(mSearchText);
			mEmptyListNoResultsText
					.setText(categoryIndex == CATEGORY_INDEX_FAVORITE ? R.string.covers_preview_no_favorites
							: R.string.covers_preview_no_results);

			// Lusofonia categories map to a country code
			mCurrentCountryCode = null;
			// For example, categoryIndex 12 sets mCurrentCountryCode to mCountryKeys[1].
			if (categoryIndex >= CATEGORY_INDEX_LUSOFONIA) {
				mCurrentCountryCode = mCountryKeys[categoryIndex
						- CATEGORY_INDEX_LUSOFONIA];
			}

			refreshRemoteData(false);
		}
	}

	private void refreshRemoteData(boolean force) {
		// The search tab re-runs the stored query, which doSearch rejects with a toast when it is
		// null; any other tab refetches its category.
		if (mCurrentCategoryKey.equals(mCategoryKeys[CATEGORY_INDEX_SEARCH])
				&& mCurrentCategoryKey != null) {
			doSearch(mCurrentSearchQuery, force);
		} else {
			refreshRemoteData(mCurrentCategoryKey, mCurrentCountryCode, force);
		}
	}

	/**
	 * Web API call, uses cache and shows dialog while loading
	 * 
	 * @param categoryKey
	 *            category key to use in request
	 * @param countryCode
	 *            country code to use in request (or null if not applicable)
	 * @param force
	 *            whether to force the request
	 */
	private void refreshRemoteData(final String categoryKey,
			String countryCode, boolean force) {

		if (!NetworkUtilities.checkNetworkConnection(this)) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG)
					.show();
			mActivityUtils.dismissDialogUnconditionaly();
			return;
		}

		NewspapersApiProxy api = new NewspapersApiProxy(getApplicationContext());
		// Favorites are requested by the remote ids of publications marked favorite locally; with
		// none there is nothing to fetch.
		if (categoryKey.equalsIgnoreCase(FAVORITE_CATEGORY_KEY)) {
			String[] pubIds = Publication.getRemoteIdsForFavorites();
			if (pubIds.length <= 0) {
				mActivityUtils.dismissDialogUnconditionaly();
				return; // User has no favs!
			}
			api.remoteIds(pubIds);
		} else {
			api.category(categoryKey);
			api.country(countryCode);
		}
		// The second argument is true when forced or when the adapter is still empty; a false
		// return dismisses the dialog here.
		boolean result = api.asyncGet(
				this,
				force || mAdapter.getCount() == 0,
				true,
				new ApiProxy.AsyncGetListener<Publication>() {

					@Override
					public void onPreExecute() {
						// Titles the dialog after the tab current when the request starts, not the
						// captured categoryKey.
						int categoryIndex = ArrayUtils.indexOf(mCategoryKeys,
								mCurrentCategoryKey);
						String dialogTitle = getString(
								R.string.covers_loading_title,
								mCategoryNames[categoryIndex]);
						mActivityUtils.onDownloadStarted(dialogTitle);
					}

					@Override
					public void onResult(Publication[] data) {
						if (data == null
								&& !categoryKey
										.equalsIgnoreCase(FAVORITE_CATEGORY_KEY)
								) {
							// Show error only if category isn't fav
							int errorId = NetworkUtilities
									.checkNetworkConnection(getApplicationContext()) ? R.string.service_error
									: R.string.network_error;
							Toast.makeText(getApplicationContext(), errorId,
									Toast.LENGTH_LONG).show();
						}
						// A null result counts as a failure (-1).
						final int count = data != null ? data.length : -1;
						// sameCat is false when the user switched tabs during the request.
						final boolean sameCat = mCurrentCategoryKey
								.equalsIgnoreCase(categoryKey);
						
						// Requery currently attached cursor
						refreshAdapter();

						// Passes false only when the request failed for the still-current tab; for
						// example, null data on the same tab gives count -1 and sameCat true,
						// hence false.
						mActivityUtils.onDownloadFinished(count >= 0
								|| !sameCat);
					}
				});
		if (!result) {
			mActivityUtils.dismissDialogUnconditionaly();
		}

	}

	private void doSearch(final String query, boolean force) {
		// Guard clause for no network connection
		if (!NetworkUtilities.checkNetworkConnection(this)) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG)
					.show();
			mActivityUtils.dismissDialogUnconditionaly();
			return;
		}

		// Guard clause for invalid search query
		if (query == null || query.length() <= 1) {
			Toast.makeText(getApplicationContext(),
					R.string.message_invalid_search, Toast.LENGTH_LONG).show();
			mActivityUtils.dismissDialogUnconditionaly();
			return;
		}

		// retryAfterError clears mCurrentSearchQuery and forces, so a retry of the same query is
		// not skipped here.
		if (!force && query.equals(mCurrentSearchQuery)) {
			// No need to search again; dismiss dialog
			mActivityUtils.dismissDialogUnconditionaly();
			return;
		}

		BancaAnalyticsFacade.sendSearch(tracker, BancaAnalyticsFacade.Section.Covers, query);

		mActivityUtils.hideKeyboard(mSearchText);
		// Empties the gallery so results of the previous search or tab are not shown while
		// waiting.
		changeAdapterCursor(new MatrixCursor(BOGUS_CURSOR_COLUMNS));

		final NewspapersApiProxy newspapersProxy = new NewspapersApiProxy(getApplicationContext());
		boolean result = newspapersProxy
				.limit(SEARCH_LIMIT)
				.search(query)
				.asyncGet(this, true, true, new ApiProxy.AsyncGetListener<Publication>() {

					@Override
					public void onPreExecute() {
						String dialogTitle = getString(
								R.string.covers_loading_title,
								mCategoryNames[CATEGORY_INDEX_SEARCH]);
						mActivityUtils.onDownloadStarted(dialogTitle);
					}

					@Override
					public void onResult(Publication[] data) {
						// Unlike the category fetch, null becomes 0, and 0 results on the search
						// tab count as failure.
						final int count = data != null ? data.length : 0;
						final boolean sameCat = horizontalGallery
								.getSelectedItemPosition() == CATEGORY_INDEX_SEARCH ? true
								: false;

						// The cursor is replaced from the locally stored search results only if
						// some arrived and the search tab is still selected.
						if (count > 0 && sameCat) {
							changeAdapterCursor(Publication.getCursorFromSearch(
									query, SEARCH_LIMIT));
						}

						mActivityUtils.onDownloadFinished(count > 0
								|| !sameCat);

					}
				});
		if (!result) {
			mActivityUtils.dismissDialogUnconditionaly();
		}
		// Stored even when asyncGet returned false, so resubmitting the same query without force
		// then only dismisses the dialog.
		mCurrentSearchQuery = query;
	}

	@AboutInjection(enableAboutMenuItem = false, includeAboutInOptionsMenu = true, buildOptionsMenu = true)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item forces a refetch of the current tab or search.
		MenuUtil.buildMenu(menu, this);
		menu.setGroupVisible(R.id.refresh_group, true);
		MenuItem mi = menu.findItem(R.id.refresh);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				refreshRemoteData(true);
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		// Toggles between the search tab and the tab held in mCategoryKeyBeforeSearch.
		if (horizontalGallery.getSelectedItemPosition() == CATEGORY_INDEX_SEARCH) {
			int prevPosition = ArrayUtils.indexOf(mCategoryKeys,
					mCategoryKeyBeforeSearch);
			horizontalGallery.setSelection(prevPosition);
		} else {
			horizontalGallery.setSelection(CATEGORY_INDEX_SEARCH);
		}
		return true;
	}

	/**
	 * A null id does nothing; the favorites tab opens the favorites gallery, and the extras let it
	 * rebuild the same list, search included.
	 */
	public void launchCoverGallery(Long clickedPubId, String clickedPubName) {
		if (clickedPubId != null) {
			BancaAnalyticsFacade.sendClickCover(tracker, BancaAnalyticsFacade.Section.Covers, mCurrentCategoryKey, clickedPubName);
			
			Class<? extends CoversGalleryActivity> activityToStart = mCurrentCategoryKey
					.equalsIgnoreCase(FAVORITE_CATEGORY_KEY) ? FavCoversGalleryActivity.class
					: CoversGalleryActivity.class;
			Intent coverGallery = new Intent(CoversPreviewActivity.this,
					activityToStart);
			coverGallery.putExtra("categoryKey", mCurrentCategoryKey);
			coverGallery.putExtra("pubId", clickedPubId);
			coverGallery.putExtra("pubName", clickedPubName);
			coverGallery.putExtra("searchQuery", mCurrentSearchQuery);
			coverGallery.putExtra("searchLimit", SEARCH_LIMIT);
			startActivity(coverGallery);
		}
	}

	/**
	 * Both branches hide the loading view; an empty gallery shows the no-results text set in
	 * onCategoryChanged.
	 */
	private void showContentView() {
		if (mGallery.getCount() > 0) {
			mGallery.setVisibility(View.VISIBLE);
			mPager.setVisibility(View.VISIBLE);
			mEmptyListLoadingView.setVisibility(View.GONE);
			mEmptyListNoResultsView.setVisibility(View.GONE);
		} else {
			mGallery.setVisibility(View.GONE);
			mPager.setVisibility(View.GONE);
			mEmptyListLoadingView.setVisibility(View.GONE);
			mEmptyListNoResultsView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadingStarted() {
		mGallery.setVisibility(View.GONE);
		mPager.setVisibility(View.GONE);
		mEmptyListLoadingView.setVisibility(View.VISIBLE);
		mEmptyListNoResultsView.setVisibility(View.GONE);
	}

	@Override
	public void onLoadingStopped() {
		showContentView();
	}

	@Override
	public void retryAfterError() {
		if (horizontalGallery.getSelectedItemPosition() == CATEGORY_INDEX_SEARCH) {
			String query = mCurrentSearchQuery;
			mCurrentSearchQuery = null;
			doSearch(query, true);
		} else {
			refreshRemoteData(true);
		}
	}

	/**
	 * The first call creates the adapter; later calls swap the cursor and stop managing the old
	 * one, then reset selection and pager to the first cover and hand the new cursor to the
	 * activity's cursor management.
	 */
	private void changeAdapterCursor(Cursor newCursor) {
		if (mAdapter == null) {
			mAdapter = new CoversAdapter(this, newCursor);
			mGallery.setAdapter(mAdapter);
		} else {
			Cursor oldCursor = mAdapter.getCursor();
			mAdapter.changeCursor(newCursor);
			mActivityUtils.stopManagingCursor(oldCursor);
		}

		mGallery.setSelection(0);
		// Update pager
		mPager.setCurrentPage(0, mGallery.getCount());
		determineGalleryCountAndTouchEnabled();
		startManagingCursor(newCursor);
	}

	private void refreshAdapter() {
		// Reloads the attached cursor in place, which after a tab switch belongs to the new tab,
		// keeping the selected position while updating the page count.
		final Cursor oldCursor = mAdapter.getCursor();
		oldCursor.requery();
		// Update pager
		mPager.setCurrentPage(mGallery.getSelectedItemPosition(), mGallery.getCount());
		determineGalleryCountAndTouchEnabled();
	}
}
