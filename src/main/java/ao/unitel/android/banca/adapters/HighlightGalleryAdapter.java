package ao.unitel.android.banca.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import ao.unitel.android.banca.model.Highlight;

import pt.sapo.mobile.android.sapokit.ui.widget.AbstractAsyncImageView;

/**
 * Shared state for the full-view and thumbnail cursor adapters; subclasses inflate and bind the
 * rows.
 */
public abstract class HighlightGalleryAdapter extends CursorAdapter {
	
	protected String customProducer;
	protected Highlight.HighlightsType highlightsType;
	protected LayoutInflater layoutInflater;

	public HighlightGalleryAdapter(Context context, Cursor c,
			String customProducer, Highlight.HighlightsType highlightsType) {
		super(context, c);
		layoutInflater = LayoutInflater.from(context);
		this.customProducer = customProducer;
		this.highlightsType = highlightsType;
	}

	/**
	 * Replaces the cursor (CursorAdapter closes the old one). It also replaces the producer name
	 * that thumbnail rows show instead of each item's own.
	 */
	public void changeCursor(Cursor cursor, String customProducer) {
		super.changeCursor(cursor);
		this.customProducer = customProducer;	
	}

	/**
	 * The endless news list, whose first row holds this carousel, also counts from its loading
	 * thread. The count is read under the cursor's lock, which requery also takes, so two threads
	 * never fill the cursor at once.
	 */
	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		if (cursor == null)
			return super.getCount();
		synchronized (cursor) {
			return super.getCount();
		}
	}
	
	public abstract boolean isFullView();

	/**
	 * Extends the full-view holder with pretitle and separator, so the shared fields bind the same
	 * way in both adapters.
	 */
	protected static class ViewHolderThumbnail extends ViewHolderFullview {
		public TextView pretitle;
		public View separator;
	}

	protected static class ViewHolderFullview {
		public TextView title;
		public AbstractAsyncImageView image;
		public Button details;
		public TextView detailsSimple;
	}
}
