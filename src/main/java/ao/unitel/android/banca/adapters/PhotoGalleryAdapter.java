package ao.unitel.android.banca.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.model.PhotoGalleryContents;
import ao.unitel.android.banca.ui.AsyncImageView;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;

public class PhotoGalleryAdapter extends CursorAdapter {

	private static final String TAG = "PhotoGalleryAdapter";
	private LayoutInflater layoutInflater;
	private String galleryUrl;

	static class ViewHolder {
		protected AsyncImageView image;
	}

	/**
	 * Note that most of the work is done in bindView
	 */
	public PhotoGalleryAdapter(Context context, Cursor c) {
		super(context, c);
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Null until a row with a non-empty URL is bound, then fixed at that value.
	 */
	public String getGalleryUrl() {
		return galleryUrl;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is always attached in newView.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// create a PhotoGalleryContents object (the same used to be inserted)
		PhotoGalleryContents item = ActiveRecord.with(PhotoGalleryContents.class, cursor, false);

		// on the first iteration, set the galleryUrl from the current item
		if (TextUtils.isEmpty(galleryUrl))
			galleryUrl = item.getUrl();

		String imageUrl = item.getMediaUrl();
		if (TextUtils.isEmpty(imageUrl))
			viewHolder.image.setImageResource(R.drawable.error_download);
		else {
			// Only set on this path; a recycled view showing the error image keeps its previous
			// scale type.
			viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			viewHolder.image.setImageURI(Uri.parse(imageUrl));
		}
	}

	/**
	 * Note that most of the work is done in bindView
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The grid attaches the view itself; parent only supplies layout params.
		View view = layoutInflater.inflate(R.layout.grid_gallery_item, parent, false);

		ViewHolder holder = new ViewHolder();

		holder.image = (AsyncImageView) view.findViewById(R.id.gallery_cell_image);

		view.setTag(holder);
		return view;
	}

	/**
	 * Used on items click to pass the info about the gallery number
	 */
	public int getSetPosition(int cursorPosition) {
		Cursor cursor = getCursor();
		// read the row at the requested position, not the last bound one
		if (cursorPosition >= 0 && cursorPosition < cursor.getCount())
			cursor.moveToPosition(cursorPosition);
		// An out-of-range position leaves the cursor where it stands, so the row it last moved to
		// is read.
		PhotoGalleryContents item = ActiveRecord.with(PhotoGalleryContents.class, cursor, false);
		return item.getSetPosition();
	}
}
