/*
 * Binds gallery photo rows into zoomable async image views, one layout per row. Each bind reads
 * the row as a PhotoGalleryContents, copies its text fields onto the row's holder, and starts
 * loading its media URL. It also records, per media URL, the file path the image view reports,
 * which callers fetch through getCachedImageFilePath.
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
import android.widget.ImageView;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.model.PhotoGalleryContents;

import java.util.HashMap;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.widget.TouchAsyncImageView;

public class PhotoAdapter extends CursorAdapter {

    private static final String TAG = PhotoAdapter.class.getSimpleName();
    protected LayoutInflater layoutInflater;
    /**
     * Maps a photo's media URL to the file path its image view reported when the URL was last
     * bound.
     */
    private HashMap<String, String> cachedImageMap;

    public PhotoAdapter(Context context, Cursor c) {
        // The two-argument CursorAdapter constructor turns on automatic requery.
        super(context, c);
        layoutInflater = LayoutInflater.from(context);
        cachedImageMap = new HashMap<String, String>();
    }

    @Override
    public PhotoGalleryContents getItem(int position) {
        return ActiveRecord.with(PhotoGalleryContents.class, (Cursor) super.getItem(position), false);
    }

    /**
     * Returns null for a URL that has not been bound yet.
     */
    public String getCachedImageFilePath(String imageUrl) {
        return cachedImageMap.get(imageUrl);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PhotoViewHolder holder = (PhotoViewHolder) view.getTag();

        PhotoGalleryContents photo = ActiveRecord.with(PhotoGalleryContents.class, cursor, false);
        // These copies let code that holds only the view, through its tag, read the row's data.
        holder.photoTitle = photo.getTitle();
        holder.photoDescription = photo.getDescription();
        holder.url = photo.getUrl();
        holder.remoteId = photo.getRemoteId();

        if (holder.image != null && holder.image.getDrawable() instanceof BitmapDrawable) {
            holder.image.getDrawable().setCallback(null);
            if (((BitmapDrawable) holder.image.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) holder.image.getDrawable()).getBitmap().recycle();
            }
        }

        String photoUrl = photo.getMediaUrl();
        // A null URL shows a built-in drawable at level 10000, the top of the Drawable level
        // range; otherwise the URL is loaded and recorded.
        if (photoUrl != null) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.image.setImageURI(Uri.parse(photoUrl));
            // The path is read right after setImageURI, and a later bind of the same URL replaces
            // the earlier entry.
            cachedImageMap.put(photoUrl, holder.image.getFilepath());
        } else {
            holder.image.setImageResource(R.drawable.sapo_cover_zoom_progress);
            holder.image.setImageLevel(10000);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.covers_gallery_item, null);

        PhotoViewHolder viewHolder = new PhotoViewHolder();
        // Only the image view is looked up; the holder's other fields are filled on each bind.
        viewHolder.image = (TouchAsyncImageView) view.findViewById(R.id.image);
        view.setTag(viewHolder);

        return view;
    }

    public static class PhotoViewHolder {
        public String photoTitle;
        public String photoDescription;
        public TouchAsyncImageView image;
        public String url;
        public String remoteId;
    }
}
