/*
 * Backs a gallery of full-size covers, one publication per cursor row. bindView copies the row's
 * title, date, favorite flag, site URL and remote id into the view's holder, frees the bitmap left
 * from the view's previous content, then loads the cover from its URL. It records the file path
 * the image view reports under that URL, which callers read back through getCachedImageFilePath.
 */
package ao.unitel.android.banca.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.model.Publication;

import java.util.HashMap;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.widget.TouchAsyncImageView;

public class CoversGalleryAdapter extends CursorAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "CoversGalleryAdapter";

	protected LayoutInflater layoutInflater;
	private HashMap<String, String> cachedImageMap;
	
	public CoversGalleryAdapter(Context context, Cursor c) {
		super(context, c);
		this.layoutInflater = LayoutInflater.from(context);
		this.cachedImageMap = new HashMap<String, String>();
	}

	public static class PublicationsCoversViewHolder extends CoversViewHolder {
	}
	
	@Override
	public Publication getItem(int position) {
		// super.getItem returns the cursor moved to that position, and the Publication is read
		// from that row.
		Cursor cursor = (Cursor) super.getItem(position);
		return ActiveRecord.with(Publication.class, cursor, false);
	}

	public String getCachedImageFilePath(String url) {
		return cachedImageMap.get(url);
	}
	
	/**
	 * A publication named A with period P gives "A - P"; with no period the result is just A.
	 */
	public static String getTitle(Publication pub) {
		return pub.getPublishPeriodName() != null ? 
					pub.getName() 
					+ " - " 
					+ pub.getPublishPeriodName() 
					: pub.getName();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		PublicationsCoversViewHolder holder = (PublicationsCoversViewHolder) view
				.getTag();
		Publication pub = ActiveRecord.with(Publication.class, cursor, false);
		String pubUrl = pub.getImageUrl();
		holder.title = getTitle(pub);
		holder.date = pub.getPrettyDate();
		holder.isFavorite = pub.isFavorite();
		holder.url = pub.getSiteUrl();
		holder.remoteId = pub.getRemoteId();

		//Try to free memory used by the old content
		if (holder.image != null && holder.image.getDrawable() instanceof BitmapDrawable) {
			holder.image.getDrawable().setCallback(null);
			if(((BitmapDrawable) holder.image.getDrawable()).getBitmap() != null)	((BitmapDrawable) holder.image.getDrawable()).getBitmap().recycle();
		}
			
		if (pubUrl != null) {
			holder.image.setImageURI(Uri.parse(pubUrl));
			// Maps the URL to the path the image view reports right after setImageURI; a URL seen
			// again overwrites its entry.
			cachedImageMap.put(pubUrl, holder.image.getFilepath());
		} else {
			holder.image
					.setImageResource(R.drawable.sapo_cover_zoom_progress);
			holder.image.setImageLevel(10000);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with a null parent, so the item's root layout parameters are not resolved
		// against the gallery.
		View view = layoutInflater.inflate(R.layout.covers_gallery_item, null);
		PublicationsCoversViewHolder viewHolder = new PublicationsCoversViewHolder();
		viewHolder.image = (TouchAsyncImageView) view.findViewById(R.id.image);
		view.setTag(viewHolder);
		return view;
	}

}
