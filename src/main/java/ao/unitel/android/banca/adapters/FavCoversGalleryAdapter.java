/*
 * Backs the gallery of favorite covers from a fixed array of publications rather than a cursor.
 * getView inflates or reuses an item view, and bindView fills its holder with the publication's
 * title, date, favorite flag, site URL and remote id. It then loads the cover by URL and records
 * the image view's reported file path, which callers read back by URL through
 * getCachedImageFilePath.
 */
package ao.unitel.android.banca.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.model.Publication;

import java.util.HashMap;

import pt.sapo.mobile.android.sapokit.ui.widget.TouchAsyncImageView;

public class FavCoversGalleryAdapter extends ArrayAdapter<Publication> {

	@SuppressWarnings("unused")
	private static final String TAG = "FavCoversGalleryAdapter";

	protected LayoutInflater layoutInflater;
	private HashMap<String, String> cachedImageMap;
	
	public FavCoversGalleryAdapter(Context context, Publication[] pubs) {
		// Resource id 0 is never inflated, because getView is overridden and builds its views with
		// newView.
		super(context, 0, pubs);
		this.layoutInflater = LayoutInflater.from(context);
		this.cachedImageMap = new HashMap<String, String>();
	}
	
	public static class FavoriteCoversViewHolder extends CoversViewHolder {
	}

	public String getCachedImageFilePath(String url) {
		return cachedImageMap.get(url);
	}
	
	
	public void bindView(View view, int position) {
		FavoriteCoversViewHolder holder = (FavoriteCoversViewHolder) view
				.getTag();
		Publication pub = getItem(position);
		String pubUrl = pub.getImageUrl();
		// Same title rule as CoversGalleryAdapter.getTitle: the name, followed by " - " and the
		// period name when one is set.
		if (pub.getPublishPeriodName() != null)
			holder.title = pub.getName() + " - " + pub.getPublishPeriodName();
		else
			holder.title = pub.getName();
		holder.date = pub.getPrettyDate();
		holder.isFavorite = pub.isFavorite();
		holder.url = pub.getSiteUrl();
		holder.remoteId = pub.getRemoteId();

		if (pubUrl != null) {
			holder.image.setImageURI(Uri.parse(pubUrl));
			cachedImageMap.put(pubUrl, holder.image.getFilepath());
		} else {
			holder.image
					.setImageResource(R.drawable.sapo_cover_zoom_progress);
			// Level 10000 shows the progress drawable at the top of its level range.
			holder.image.setImageLevel(10000);
		}
	}

	public View newView(int position) {
		View view = layoutInflater.inflate(R.layout.covers_gallery_item, null);
		FavoriteCoversViewHolder viewHolder = new FavoriteCoversViewHolder();
		viewHolder.image = (TouchAsyncImageView) view.findViewById(R.id.image);
		view.setTag(viewHolder);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView == null) ? newView(position) : convertView;
		bindView(view, position);
		return view;
	}
	
}
