/*
 * Binds highlight rows into the compact thumbnail cards of news_highlight_gallery_item_thumbnail.
 * newView inflates a card and keeps its widgets, including the pretitle and separator, in a
 * ViewHolderThumbnail tag that bindView reads back for each row. The parent's highlightsType
 * selects the Highlight subclass for each row. When the parent's customProducer is non-empty, it
 * replaces each item's producer name. isFullView reports false.
 */
package ao.unitel.android.banca.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.model.Highlight;
import ao.unitel.android.banca.model.HighlightArchive;
import ao.unitel.android.banca.model.HighlightMostViewed;
import ao.unitel.android.banca.model.HighlightNormal;
import ao.unitel.android.banca.model.HighlightNormalGeneral;
import ao.unitel.android.banca.ui.EllipsizingTextView;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.widget.AbstractAsyncImageView;

public class HighlightThumbnailGalleryAdapter extends HighlightGalleryAdapter {

	public HighlightThumbnailGalleryAdapter(Context context, Cursor c, String customProducer, Highlight.HighlightsType highlightsType) {
		super(context, c, customProducer, highlightsType);

	}

	@Override
	public boolean isFullView() {
		return false;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Requires the view to come from this class's newView; a tag holding only a
		// ViewHolderFullview would throw ClassCastException.
		ViewHolderThumbnail vh = (ViewHolderThumbnail) view.getTag();
		
		Highlight item;
		switch (highlightsType) {
		case NORMAL_GENERAL:
			item = ActiveRecord.with(HighlightNormalGeneral.class, cursor, false);
			break;
		case NORMAL:
			item = ActiveRecord.with(HighlightNormal.class, cursor, false);
			break;
		case MOST_VIEWED:
			item = ActiveRecord.with(HighlightMostViewed.class, cursor, false);
			break;
		case ARCHIVE:
			item = ActiveRecord.with(HighlightArchive.class, cursor, false);
			break;
		default:
			throw new UnsupportedOperationException("Unknown HighlightsType="
					+ highlightsType);
		}

		
		//pretitle
		vh.pretitle.setText(TextUtils.isEmpty(item.getPretitle()) ? "" : item.getPretitle());
		
		//titulo
		vh.title.setText(item.getTitle());
		// Setting both the minimum and maximum lines to 3 makes every EllipsizingTextView title
		// take exactly three lines, so cards line up whatever the title length; other TextView
		// types keep their layout settings.
		if (vh.title instanceof EllipsizingTextView) {
			((EllipsizingTextView) vh.title).setMaxLines(3);
			((EllipsizingTextView) vh.title).setMinLines(3);
		}
		
		//detalhes
		if (TextUtils.isEmpty(item.getPrettyDateTime())) {
			vh.detailsSimple.setVisibility(View.VISIBLE);
			vh.details.setVisibility(View.GONE);
			// With customProducer "C", every row shows "C"; with it null or empty, an item from
			// producer "P" shows "P".
			String producerName = TextUtils.isEmpty(customProducer) ? item.getProducerName() : customProducer;
			vh.detailsSimple.setText(producerName);
		} else {
			vh.detailsSimple.setVisibility(View.GONE);
			vh.details.setVisibility(View.VISIBLE);
			String producerName = TextUtils.isEmpty(customProducer) ? item.getProducerName() : customProducer;
			// With date text D, this reads "D - C" or "D - P" by the same rule.
			vh.details.setText(item.getPrettyDateTime() + " - " + producerName);
		}
		
		//foto
		if (item.getPhotoUrl() != null) {
			// The separator and image are made visible again here because a recycled card may have
			// had both hidden by an earlier row without a photo.
			vh.separator.setVisibility(View.VISIBLE);
			vh.image.setVisibility(View.VISIBLE);
			vh.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			vh.image.setImageURI(Uri.parse(item.getPhotoUrl()));
		} else {
			// Unlike the full view, no placeholder is drawn; the card drops the image and its
			// separator.
			vh.separator.setVisibility(View.GONE);
			vh.image.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

		ViewHolderThumbnail vh = new ViewHolderThumbnail();
		
		View view = layoutInflater.inflate(R.layout.news_highlight_gallery_item_thumbnail, null);
		vh.pretitle = (TextView) view.findViewById(R.id.pretitle);
		vh.title = (TextView) view.findViewById(R.id.title);
		vh.separator = view.findViewById(R.id.separator);
		vh.image = (AbstractAsyncImageView) view.findViewById(R.id.image);
		vh.details = (Button) view.findViewById(R.id.details);
		vh.detailsSimple = (TextView) view.findViewById(R.id.details_simple);
		
		view.setTag(vh);
		
		return view;
	}
}
