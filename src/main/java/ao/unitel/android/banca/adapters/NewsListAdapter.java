/*
 * Binds a cursor of news rows into one of three row layouts, chosen by the adapter-wide newsType.
 * The type picks the model class that bindView reads each row into; SEARCH, NORMAL_GENERAL and
 * NORMAL all use the plain layout, while MOST_VIEWED and ARCHIVE get their own. newView builds a
 * holder whose subclass matches the layout, and bindView dispatches on that subclass to fill it.
 * changeCursor updates the type before swapping data so that rebinding uses the new type.
 */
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
import android.widget.TextView;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.model.News;
import ao.unitel.android.banca.model.NewsArchive;
import ao.unitel.android.banca.model.NewsMostSeen;
import ao.unitel.android.banca.model.NewsNormal;
import ao.unitel.android.banca.model.NewsNormalGeneral;
import ao.unitel.android.banca.model.NewsSearch;
import ao.unitel.android.banca.ui.AsyncImageView;
import ao.unitel.android.banca.ui.EllipsizingTextView;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;

public class NewsListAdapter extends CursorAdapter {

	/**
	 * The three layouts; three of the five news types share ITEM_NORMAL.
	 */
	private static final int ITEM_NORMAL = 0;
	private static final int ITEM_MOST_VIEWED = 1;
	private static final int ITEM_ARCHIVE = 2;

	/**
	 * The base holds the views that every layout fills, and each subclass adds the extra views of
	 * its own layout.
	 */
	static class ViewHolder {
		private TextView lead;
		private TextView title;
		private TextView details;
	}

	static class ViewHolderMostViewed extends ViewHolder {
		private TextView category;
	}

	static class ViewHolderArchive extends ViewHolder {
		private TextView category;
		private AsyncImageView image;
		private EllipsizingTextView titleNoImage;
	}

	private LayoutInflater layoutInflater;
	/**
	 * Decides both the model class used in bindView and the layout built in newView.
	 */
	private News.NewsType newsType;

	public NewsListAdapter(Context context, Cursor cursor, News.NewsType newsType) {
		super(context, cursor, false);
		this.newsType = newsType;
		layoutInflater = LayoutInflater.from(context);
	}

	public boolean isNewsTypeEqual(News.NewsType newsType) {
		return this.newsType == newsType;
	}

	public void changeNewsType(News.NewsType newsType) {
		this.newsType = newsType;
	}

	/**
	 * The type is set first because super.changeCursor notifies the list, which rebinds straight
	 * away using whatever newsType holds then.
	 */
	public void changeCursor(Cursor cursor, News.NewsType newsType) {
		if (!isNewsTypeEqual(newsType))
			changeNewsType(newsType);
		super.changeCursor(cursor);
	}

	/**
	 * The endless news list also counts from its loading thread. The count is read under the
	 * cursor's lock, which requery also takes, so two threads never fill the cursor at once.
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

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final Object tag = view.getTag();
		if (tag != null) {
			News news = null;

			switch (newsType) {
			case SEARCH:
				news = ActiveRecord.with(NewsSearch.class, cursor, false);
				break;
			case NORMAL_GENERAL:
				news = ActiveRecord.with(NewsNormalGeneral.class, cursor, false);
				break;
			case NORMAL:
				news = ActiveRecord.with(NewsNormal.class, cursor, false);
				break;
			case MOST_VIEWED:
				news = ActiveRecord.with(NewsMostSeen.class, cursor, false);
				break;
			case ARCHIVE:
				news = ActiveRecord.with(NewsArchive.class, cursor, false);
				break;
			}

			ViewHolder holder = null;
			// The subclasses are tested before the base because instanceof ViewHolder is true for
			// all three holder kinds.
			if (tag instanceof ViewHolderArchive) {
				holder = (ViewHolderArchive) tag;

				// With a photo, the image and normal title show and the no-image title hides;
				// without one, the reverse. Both branches set every visibility because recycled
				// archive rows keep whatever state their last row left.
				if (!TextUtils.isEmpty(news.getPhotoUrl())) {
					((ViewHolderArchive) holder).image.setVisibility(View.VISIBLE);
					((ViewHolderArchive) holder).image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					((ViewHolderArchive) holder).image.setImageURI(Uri.parse(news.getPhotoUrl()));
					
					((ViewHolderArchive) holder).titleNoImage.setVisibility(View.GONE);
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(news.getTitle());
				} else {
					((ViewHolderArchive) holder).image.setVisibility(View.GONE);
					
					((ViewHolderArchive) holder).titleNoImage.setVisibility(View.VISIBLE);
					((ViewHolderArchive) holder).titleNoImage.setText(news.getTitle());
					holder.title.setVisibility(View.GONE);
				}

				// Only the first category is shown; the empty string clears any text left from a
				// recycled row.
				String[] categories = news.getCategories();
				if (categories != null && categories.length != 0) {
					((ViewHolderArchive) holder).category.setText(categories[0]);
				} else {
					((ViewHolderArchive) holder).category.setText("");
				}
			} else if (tag instanceof ViewHolderMostViewed) {
				holder = (ViewHolderMostViewed) tag;

				String[] categories = news.getCategories();
				if (categories != null && categories.length != 0) {
					((ViewHolderMostViewed) holder).category.setText(categories[0]);
				} else {
					((ViewHolderMostViewed) holder).category.setText("");
				}
				holder.lead.setText(news.getLead());
				holder.title.setText(news.getTitle());
			} else if (tag instanceof ViewHolder) {
				holder = (ViewHolder) tag;
				holder.lead.setText(news.getLead());
				holder.title.setText(news.getTitle());
			}

			// Every layout has a details view, so this runs whichever holder matched.
			holder.details.setText(news.getDetails(true));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View newView = null;
		ViewHolder holder = null;

		// The view type does not depend on position, so 0 stands for any row.
		switch (getItemViewType(0)) {
		case ITEM_NORMAL:
			// Passing the parent with false applies its layout params without attaching the view,
			// which the list attaches itself.
			newView = layoutInflater.inflate(R.layout.news_list_item, parent, false);
			holder = new ViewHolder();
			holder.lead = (TextView) newView.findViewById(R.id.lead);
			holder.title = (TextView) newView.findViewById(R.id.title);
			break;
		case ITEM_MOST_VIEWED:
			newView = layoutInflater.inflate(R.layout.news_most_viewed_list_item, parent, false);
			holder = new ViewHolderMostViewed();
			((ViewHolderMostViewed) holder).category = (TextView) newView.findViewById(R.id.category);
			holder.lead = (TextView) newView.findViewById(R.id.lead);
			holder.title = (TextView) newView.findViewById(R.id.title);
			break;
		case ITEM_ARCHIVE:
			newView = layoutInflater.inflate(R.layout.news_archive_list_item, parent, false);
			holder = new ViewHolderArchive();
			// Setting both the minimum and maximum lines to 3 makes each archive title take
			// exactly three lines, so a one-line title still fills the same height.
			holder.title = (EllipsizingTextView) newView.findViewById(R.id.title);
			((EllipsizingTextView) holder.title).setMaxLines(3);
			((EllipsizingTextView) holder.title).setMinLines(3);
			((ViewHolderArchive) holder).titleNoImage = (EllipsizingTextView) newView.findViewById(R.id.title_no_image);
			((ViewHolderArchive) holder).titleNoImage.setMaxLines(3);
			((ViewHolderArchive) holder).titleNoImage.setMinLines(3);
			((ViewHolderArchive) holder).image = (AsyncImageView) newView.findViewById(R.id.image);
			((ViewHolderArchive) holder).category = (TextView) newView.findViewById(R.id.category);
			break;
		}

		// Looked up after the switch because every layout carries this id.
		holder.details = (TextView) newView.findViewById(R.id.details);

		newView.setTag(holder);

		return newView;
	}

	@Override
	public int getItemViewType(int position) {
		// For example, MOST_VIEWED maps to 1, while SEARCH falls through both tests to
		// ITEM_NORMAL, 0.
		return newsType == News.NewsType.ARCHIVE ? ITEM_ARCHIVE
				: newsType == News.NewsType.MOST_VIEWED ? ITEM_MOST_VIEWED : ITEM_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the three ITEM_ values 0 to 2 that getItemViewType can return.
		return 3;
	}

}
