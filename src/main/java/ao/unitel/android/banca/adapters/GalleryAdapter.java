/*
 * Supplies a strip of titles in three looks. Positions before idxItemSeparator use the normal
 * layout, the position equal to it uses a layout that also shows separatorTitle, and positions
 * after it use the special layout. getItemViewType picks the look, newView inflates the matching
 * layout with a matching holder, and bindView sets the title, plus the separator text when the
 * holder is a separator holder.
 */
package ao.unitel.android.banca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ao.unitel.android.banca.R;

public class GalleryAdapter extends BaseAdapter {
	private final static String TAG = "GalleryAdapter";
	
	private LayoutInflater inflater;
	private String[] titleList;
	private int idxItemSeparator;
	private String separatorTitle;
	
	public GalleryAdapter(Context context, String[] titles, String separatorTitle, int idxItemSeparator) {
		inflater = LayoutInflater.from(context);
		this.titleList = titles;
		this.idxItemSeparator = idxItemSeparator;
		this.separatorTitle = separatorTitle;
	}
	
	@Override
	public int getCount() {
		return titleList.length;
	}
	
	@Override
	public String getItem(int position) {
		return titleList[position];
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Must match the three ITEM_ values, so the list only recycles a convertView into a position
	 * of the same type and bindView's holder checks stay valid.
	 */
	public int getViewTypeCount() {
		return 3;
	}
	 
	public int getItemViewType(int position) {
		// With idxItemSeparator 2, positions 0 and 1 are normal, 2 is the separator and 3 onward
		// are special. An index of -1 makes every item special, and an index at or past the end
		// makes every item normal.
		return (position == idxItemSeparator) ? ITEM_SEPARATOR : position > idxItemSeparator ? ITEM_SPECIAL : ITEM_NORMAL;
	}
	
	public void bindView(View view, int position) {
		Object tag = view.getTag();
		// A view without a tag is left unbound.
		if(tag != null) {
			ViewHolderBase holder = null;
			if(tag instanceof ViewHolderSeparator) {
				holder = (ViewHolderSeparator) tag;
				((ViewHolderSeparator) holder).separator.setText(separatorTitle);			
			} else if (tag instanceof ViewHolderBase) {
				holder = (ViewHolderBase) tag;				
			}

			holder.title.setText(titleList[position]);
		}
	}
	
	public View newView(ViewGroup parent, int position) {
		View newView = null;
        ViewHolderBase holder = null;
		// The three cases cover every value getItemViewType returns, so newView is always set
		// before it is tagged.
		switch(getItemViewType(position)) {
			case ITEM_NORMAL:
				newView = inflater.inflate(R.layout.title_gallery_item, parent, false);
				holder = new ViewHolderBase();
				holder.title = (TextView) newView.findViewById(R.id.title);
				break;
			case ITEM_SEPARATOR:
				newView = inflater.inflate(R.layout.title_gallery_item_separator, parent, false);
				holder = new ViewHolderSeparator();
				((ViewHolderSeparator) holder).separator = (TextView) newView.findViewById(R.id.title_separator);
				holder.title = (TextView) newView.findViewById(R.id.titleKnownId);
				break;
			case ITEM_SPECIAL:
				newView = inflater.inflate(R.layout.title_gallery_item_special, parent, false);
				holder = new ViewHolderBase();
				holder.title = (TextView) newView.findViewById(R.id.titleKnownId);
				break;
		}
		
        newView.setTag(holder);

        return newView; 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = (convertView == null) ? newView(parent, position) : convertView;
        bindView(view, position);
        return view;
	}
	
	static class ViewHolderBase {
		protected TextView title;
	}
	
	static class ViewHolderSeparator extends ViewHolderBase {
		protected TextView separator;
	}
	
	
	/**
	 * Used as view-type indexes, so they must stay within 0..getViewTypeCount()-1.
	 */
	private static final int ITEM_NORMAL = 0;
	private static final int ITEM_SEPARATOR = 1;
	private static final int ITEM_SPECIAL = 2;

}
