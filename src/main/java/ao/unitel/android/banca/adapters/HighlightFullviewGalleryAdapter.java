/*
 * Binds highlight rows from the adapter's cursor into the large gallery cards of
 * news_highlight_gallery_item. newView inflates a card and stores its widgets in a
 * ViewHolderFullview tag, and bindView reads that tag back for each row, so bindView only works on
 * views made here. The parent's highlightsType picks the Highlight subclass each row is read as.
 * isFullView reports true for this layout.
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

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.widget.AbstractAsyncImageView;

public class HighlightFullviewGalleryAdapter extends HighlightGalleryAdapter {

	public HighlightFullviewGalleryAdapter(Context context, Cursor c,
			String customProducer, Highlight.HighlightsType highlightsType) {
		super(context, c, customProducer, highlightsType);
	}

	@Override
	public boolean isFullView() {
		return true;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The cast assumes the view came from newView below; a view tagged with another holder
		// type would throw ClassCastException.
		ViewHolderFullview vh = (ViewHolderFullview) view.getTag();
		
		Highlight item;
		// A null highlightsType makes this switch throw NullPointerException, and any constant not
		// listed reaches the default and throws.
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

		
		//titulo
		if (TextUtils.isEmpty(item.getPretitle())) {
			vh.title.setText(item.getTitle());
		} else {
			// A pretitle "Desporto" and title "Golo" show as "Desporto: Golo".
			vh.title.setText(item.getPretitle() + ": " + item.getTitle());
		}
		
		//detalhes
		if (TextUtils.isEmpty(item.getPrettyDateTime())) {
			// Both widgets are set on each bind because rows are recycled; without this, a card
			// bound earlier with a date would keep its button showing.
			vh.detailsSimple.setVisibility(View.VISIBLE);
			vh.details.setVisibility(View.GONE);
			vh.detailsSimple.setText(item.getProducerName());
		} else {
			vh.detailsSimple.setVisibility(View.GONE);
			vh.details.setVisibility(View.VISIBLE);
			vh.details.setText(item.getPrettyDateTime() + " - "
					+ item.getProducerName());
		}
		
		//foto
		if (item.getPhotoUrl() != null) {
			vh.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			vh.image.setImageURI(Uri.parse(item.getPhotoUrl()));
		} else {
			vh.image.setImageResource(R.drawable.placeholder_news);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

		View view = layoutInflater.inflate(R.layout.news_highlight_gallery_item,
				null);
		
		ViewHolderFullview vh = new ViewHolderFullview();
		vh.title = (TextView) view.findViewById(R.id.title);
		vh.image = (AbstractAsyncImageView) view.findViewById(R.id.image);
		vh.details = (Button) view.findViewById(R.id.details);
		vh.detailsSimple = (TextView) view.findViewById(R.id.details_simple);
		
		view.setTag(vh);
		
		return view;
	}
}
