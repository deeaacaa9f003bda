/*
 * Shows one of three kinds of media rows from a single cursor, picking the model class, row
 * layout, view type and click action from the adapter-wide mediaType. newView inflates a layout
 * and caches its child views in a ViewHolderMedia tag, and bindView reads the current row as
 * MediaHighlight, PhotoGallery or Video to fill that holder. changeCursor swaps mode and cursor
 * together so that rows are never read as the wrong model. onListItemClick sends an analytics
 * event and then opens either the photo gallery screen or the media player.
 */
package ao.unitel.android.banca.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ao.unitel.android.banca.BancaAnalyticsFacade;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.activity.MediaActivity;
import ao.unitel.android.banca.activity.PhotoGalleryActivity;
import ao.unitel.android.banca.model.MediaHighlight;
import ao.unitel.android.banca.model.PhotoGallery;
import ao.unitel.android.banca.model.Video;
import ao.unitel.android.banca.ui.AsyncImageView;
import ao.unitel.android.banca.ui.EllipsizingTextView;

import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.android.sapokit.mediaplayer.ui.legacy.MediaPlayerFragmentActivity;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;

public class MediaAdapter extends CursorAdapter {

	/**
	 * One view type per mode, numbered 0 to 2; getViewTypeCount returns 3 to match.
	 */
	private static final int ITEM_HIGHLIGHT = 0;
	private static final int ITEM_PHOTO_GALLERY = 1;
	private static final int ITEM_VIDEO = 2;

	/**
	 * Built once per inflated row in newView and kept as the row's tag, so bindView can refill
	 * recycled rows without searching the view tree again.
	 */
	static class ViewHolderMedia {
		protected TextView date;
		protected EllipsizingTextView title;
		protected TextView description;
		protected TextView category;
		protected ImageView imageIcon;
		protected AsyncImageView image;
	}

	/**
	 * Applies to every row at once, not per row: each cursor row is read as the model class for
	 * this mode, so it must match what the current cursor holds.
	 */
	private MediaActivity.MediaType mediaType;
	private LayoutInflater layoutInflater;

	public MediaAdapter(Context context, Cursor c, MediaActivity.MediaType mediaType) {
		// The false turns off CursorAdapter's automatic requery, so the cursor changes only
		// through changeCursor.
		super(context, c, false);
		layoutInflater = LayoutInflater.from(context.getApplicationContext());
		this.mediaType = mediaType;
	}

	/**
	 * Returns null in any mode other than HIGHLIGHT; otherwise it reads the row at position as a
	 * MediaHighlight.
	 */
	public MediaHighlight.MediaContentType getHighlightMediaContentType(int position) {
		MediaHighlight.MediaContentType mediaContentType = null;
		if (this.mediaType == MediaActivity.MediaType.HIGHLIGHT) {
			// getItem moves the cursor to position and returns it, and ActiveRecord then reads
			// that row.
			MediaHighlight mediaHighlight = ActiveRecord.with(MediaHighlight.class, (Cursor) getItem(position), false);
			mediaContentType = mediaHighlight.getMediaContentType();
		}

		return mediaContentType;
	}

	/**
	 * These three getters read the row as the requested class whatever the current mode is, so the
	 * caller must pick the one that matches mediaType.
	 */
	public MediaHighlight getMediaHighlightItem(int position) {
		return ActiveRecord.with(MediaHighlight.class, (Cursor) getItem(position), false);
	}

	public PhotoGallery getPhotoGalleryItem(int position) {
		return ActiveRecord.with(PhotoGallery.class, (Cursor) getItem(position), false);
	}

	public Video getVideoItem(int position) {
		return ActiveRecord.with(Video.class, (Cursor) getItem(position), false);
	}

	public MediaActivity.MediaType getMediaType() {
		return mediaType;
	}

	public boolean isMediaTypeDifferent(MediaActivity.MediaType mediaType) {
		return this.mediaType != mediaType;
	}

	public boolean isMediaTypeEqual(MediaActivity.MediaType mediaType) {
		return this.mediaType == mediaType;
	}

	public void changeMediaType(MediaActivity.MediaType mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * The mode is set before the cursor is swapped because super.changeCursor notifies the list,
	 * which rebinds at once; in the other order the new rows would be bound as the old model.
	 */
	public void changeCursor(Cursor cursor, MediaActivity.MediaType mediaType) {
		if (!isMediaTypeEqual(mediaType))
			changeMediaType(mediaType);
		super.changeCursor(cursor);
	}

	/**
	 * The endless media list also counts from its loading thread. The count is read under the
	 * cursor's lock, which requery also takes, so two threads never fill the cursor at once.
	 */
	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		// Synchronizing on null would throw a NullPointerException, so with no cursor the count is
		// taken without a lock.
		if (cursor == null)
			return super.getCount();
		synchronized (cursor) {
			return super.getCount();
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A view without a tag is left as it is.
		final Object tag = view.getTag();
		if (tag != null) {
			final ViewHolderMedia holder = (ViewHolderMedia) tag;

			switch (this.mediaType) {
			case HIGHLIGHT:
				final MediaHighlight mediaHighlight = ActiveRecord.with(MediaHighlight.class, cursor, false);

				holder.date.setText(mediaHighlight.getPrettyDateTime());
				holder.title.setText(mediaHighlight.getTitle());

				holder.description.setVisibility(View.GONE);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// The marker of an earlier item in a recycled row goes; only a photo gets one.
				holder.imageIcon.setImageDrawable(null);
				if (!TextUtils.isEmpty(mediaHighlight.getPhotoUrl())) {
					holder.image.setImageURI(Uri.parse(mediaHighlight.getPhotoUrl()));

					// Any other content type leaves the marker empty after the clear above.
					switch (mediaHighlight.getMediaContentType()) {
					case PHOTO_GALLERY:
						holder.imageIcon.setImageResource(R.drawable.photo_thumbnail_marker);
						break;

					case VIDEO:
						holder.imageIcon.setImageResource(R.drawable.movie_thumbnail_marker);
						break;
					}
				} else {
					// With no photo URL a built-in drawable is shown instead, at level 10000, the
					// top of the Drawable level range.
					holder.image.setImageResource(R.drawable.sapo_media_progress);
					holder.image.setImageLevel(10000);
				}

				break;

			case PHOTO_GALLERY:
				final PhotoGallery photoGallery = ActiveRecord.with(PhotoGallery.class, cursor, false);

				holder.date.setText(photoGallery.getPrettyDateTime());
				holder.title.setText(photoGallery.getTitle());
				holder.description.setText(context.getString(R.string.photo_gallery_item_count,
						photoGallery.getItemCount()));
				holder.description.setVisibility(View.GONE);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if (!TextUtils.isEmpty(photoGallery.getThumbnailUrl())) {
					holder.image.setImageURI(Uri.parse(photoGallery.getThumbnailUrl()));
				} else {
					holder.image.setImageResource(R.drawable.placeholder_photo_no_image);
				}

				break;

			case VIDEO:
				final Video video = ActiveRecord.with(Video.class, cursor, false);

				holder.date.setText(video.getPrettyDateTime());
				holder.title.setText(video.getTitle());
				holder.description.setText(video.getDescription());
				holder.description.setVisibility(View.VISIBLE);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
					holder.image.setImageURI(Uri.parse(video.getThumbnailUrl()));
				} else {
					holder.image.setImageResource(R.drawable.placeholder_video_no_image);
				}

				break;
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final ViewHolderMedia holder = new ViewHolderMedia();

		View newView = null;

		// HIGHLIGHT rows get their own layout, while PHOTO_GALLERY and VIDEO share one; both
		// layouts are searched with the same view ids below.
		if (this.mediaType == MediaActivity.MediaType.HIGHLIGHT) {
			newView = layoutInflater.inflate(R.layout.media_highlight_list_item, null);
		} else {
			newView = layoutInflater.inflate(R.layout.media_list_item, null);
		}

		holder.date = (TextView) newView.findViewById(R.id.mediaHighlightDate);
		holder.title = (EllipsizingTextView) newView.findViewById(R.id.mediaHighlightTitle);
		holder.category = (TextView) newView.findViewById(R.id.mediaHighlightCategory);
		holder.imageIcon = (ImageView) newView.findViewById(R.id.mediaHighlightImageIcon);
		holder.image = (AsyncImageView) newView.findViewById(R.id.mediaHighlightImage);
		holder.description = (TextView) newView.findViewById(R.id.mediaHighlightDescription);

		// bindView skips any view whose tag is null, so setting the holder here is what lets rows
		// be filled.
		newView.setTag(holder);

		return newView;
	}

	/**
	 * The module string serves both as the analytics module and as the GalleryCategory extra;
	 * photoGalleryLimit is only passed on to the gallery screen.
	 */
	public void onListItemClick(int position, Activity activity, int photoGalleryLimit, Tracker tracker, String module) {
		if (this.mediaType == MediaActivity.MediaType.HIGHLIGHT) {
			final MediaHighlight mediaHighlight = getMediaHighlightItem(position);

			// A highlight whose content type is neither a photo gallery nor a video sends no event
			// and opens nothing.
			if (getHighlightMediaContentType(position) == MediaHighlight.MediaContentType.PHOTO_GALLERY) {

				BancaAnalyticsFacade.sendClickPhotoGallery(tracker, BancaAnalyticsFacade.Section.Multimedia, module);

				Intent launchPhotoGallery = new Intent(activity, PhotoGalleryActivity.class);
				// For a highlight the gallery id is the linked content id, not an id of the
				// highlight itself.
				launchPhotoGallery.putExtra("GalleryId", mediaHighlight.getLinkedContentId());
				launchPhotoGallery.putExtra("GalleryLimit", photoGalleryLimit);
				launchPhotoGallery.putExtra("GalleryTitle", mediaHighlight.getTitle());
				launchPhotoGallery.putExtra("GalleryCategory", module);
				activity.startActivity(launchPhotoGallery);
			} else if (getHighlightMediaContentType(position) == MediaHighlight.MediaContentType.VIDEO) {

				BancaAnalyticsFacade.sendClickVideo(tracker, BancaAnalyticsFacade.Section.Multimedia, module);

				// A highlight plays its getVideoUrl, while a row in VIDEO mode plays getMediaUrl.
				playVideo(activity, mediaHighlight.getVideoUrl(), tracker, module);
			}
		} else if (this.mediaType == MediaActivity.MediaType.PHOTO_GALLERY) {

			BancaAnalyticsFacade.sendClickPhotoGallery(tracker, BancaAnalyticsFacade.Section.Multimedia, module);

			final PhotoGallery photoGallery = getPhotoGalleryItem(position);

			Intent launchPhotoGallery = new Intent(activity, PhotoGalleryActivity.class);
			launchPhotoGallery.putExtra("GalleryId", photoGallery.getPhotoId());
			launchPhotoGallery.putExtra("GalleryLimit", photoGalleryLimit);
			launchPhotoGallery.putExtra("GalleryTitle", photoGallery.getTitle());
			launchPhotoGallery.putExtra("GalleryCategory", module);
			launchPhotoGallery.putExtra("GalleryPhotoId", photoGallery.getPhotoId());
			launchPhotoGallery.putExtra("GalleryCredit", photoGallery.getCredit());
			activity.startActivity(launchPhotoGallery);
		} else if (this.mediaType == MediaActivity.MediaType.VIDEO) {

			BancaAnalyticsFacade.sendClickVideo(tracker, BancaAnalyticsFacade.Section.Multimedia, module);

			playVideo(activity, getVideoItem(position).getMediaUrl(), tracker, module);
		}
	}

	private void playVideo(Activity activity, String videoUrl, Tracker tracker, String module) {

		// This open event follows the click event its callers send, so one video tap records two
		// events.
		BancaAnalyticsFacade.sendOpenVideo(tracker, BancaAnalyticsFacade.Section.Multimedia, module);

		Intent playVideo = new Intent(activity, MediaPlayerFragmentActivity.class);
		playVideo.putExtra("MediaPlayerVideoUrl", videoUrl);
		activity.startActivity(playVideo);
	}

	@Override
	public int getItemViewType(int position) {
		// Every position gets the same type because the mode is adapter-wide; changing the mode
		// changes it for all rows, which keeps rows inflated with the other layout from being
		// recycled under the new one.
		switch (this.mediaType) {
		case HIGHLIGHT:
			return ITEM_HIGHLIGHT;

		case PHOTO_GALLERY:
			return ITEM_PHOTO_GALLERY;

		case VIDEO:
			return ITEM_VIDEO;

		default:
			// Any MediaType value not listed above throws instead of returning a view type.
			throw new UnsupportedOperationException("Unknown MediaType: " + this.mediaType);
		}
	}

	@Override
	public int getViewTypeCount() {
		// The list needs every value getItemViewType returns to fall between 0 and this count
		// minus 1, so 3 covers ITEM_HIGHLIGHT to ITEM_VIDEO.
		return 3;
	}

}
