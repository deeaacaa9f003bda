/*
 * Shows only favorite publications in the cover gallery, starting at mCurrentPubId. setupData
 * builds the adapter from the favorites cursor, and actionToggleFav flips a cover's favorite flag,
 * saves it, and refreshes the button and adapter.
 */
package ao.unitel.android.banca.activity;

import android.database.Cursor;
import android.widget.Adapter;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.adapters.FavCoversGalleryAdapter;
import ao.unitel.android.banca.model.Publication;

import java.util.List;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;

/**
 * Displays the favorite publications
 *
 */
public class FavCoversGalleryActivity extends CoversGalleryActivity {

	private static final String TAG = "FavCoversGalleryActivity";

	@Override
	protected void setupData() {
		Cursor pubsCursor = Publication.getCursorForFavorites();

		// Move cursor to current position and fetch selected entity
		int currentPubPos = ActiveRecord.moveCursorTo(pubsCursor, mCurrentPubId);
		// The publication is not among favorites, so the cursor is closed and the screen finished.
		if ( currentPubPos == -1 ) {
			// ID not found in cursor
			pubsCursor.close();
			finish();
			return;
		}
		
		List<Publication> list = ActiveRecord.cursorToEntities(Publication.class, pubsCursor, true);
		Publication[] pubsArray = list.toArray(new Publication[list.size()]);
		Adapter adapter = new FavCoversGalleryAdapter(getApplicationContext(), pubsArray);
		mGallery.setAdapter(adapter);
		mGallery.setSelection(currentPubPos);
		updateTitleBar(mGallery.getSelectedItemPosition());
	}

	@Override
	protected void actionToggleFav(final Publication pub) {
		// Place/remove from fav
		pub.setFavorite(!pub.isFavorite());
		// Only a save returning above 0 updates the button; the adapter's array is not rebuilt, so
		// an unfavorited cover stays listed.
		if (pub.save() > 0) {
			// Update button picture
			final int drawableId = pub.isFavorite() ? R.drawable.btn_fav_on
					: R.drawable.btn_fav_off;
			mButtonFav.setImageResource(drawableId);
			
			FavCoversGalleryAdapter fcga = ((FavCoversGalleryAdapter) mGallery.getAdapter());
			fcga.notifyDataSetChanged();
		}
	}

}
