/*
 * Shows a horizontally scrolling strip of title views and keeps the selected title centred,
 * highlighted, and reported to a listener. setData() stores the titles and inflates one view per
 * title into the LinearLayout child horizontal_gallery_container. Blank spacer views, left-padded
 * by half the display width, sit at both ends so the first and last titles can reach the middle.
 * An optional separator view goes before one title index. Selections, from clicks, restore or
 * code, pass through setSelection(). That method runs pre-actions, recolours and wraps the new
 * title in "< >", scrolls it to the centre, then reports it at once or through a 100 ms delayed
 * message.
 */
package ao.unitel.android.banca.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.unitel.android.banca.NewsApp;
import ao.unitel.android.banca.R;

import java.io.Serializable;

public class HorizontalGallery extends HorizontalScrollView {

	private LayoutInflater layoutInflater;
	private OnGalleryItemClickListener onGalleryItemClickListener;
	/**
	 * Index into titleList and galleryViews; spacers and the separator are not counted.
	 */
	private int currentSelectedPosition;

	/**
	 * Half the display width in pixels. It serves as the scroll offset for centring and as the
	 * spacer padding.
	 */
	private int activityWidthMiddle;
	private View viewToCenter;
	/**
	 * -1 means no centring is pending. Otherwise it holds a title index to centre once layout has
	 * happened.
	 */
	private int requestCenterView = -1;

	private int colorSelected, colorUnselected;
	
	/**
	 * One view per title, indexed like titleList. Spacers and the separator are not stored here.
	 */
	private View[] galleryViews;

	/**
	 * Title index before which the separator view is inserted, or IDX_NO_SEPARATOR.
	 */
	private int idxItemSeparator;
	private String separatorTitle;
	
	/**
	 * Negative sentinels that stand in for title indexes, so they cannot collide with a real
	 * position.
	 */
	private static final int IDX_FIRST_ITEM = -1;
	private static final int IDX_LAST_ITEM = -2;
	public static final int IDX_NO_SEPARATOR = -3;
	

	private String[] titleList;

	/**
	 * onPreClickActions receives the new position before any highlight or scroll. onItemClick
	 * receives it afterwards, immediately or delayed.
	 */
	public interface OnGalleryItemClickListener {
		void onItemClick(int position);
		void onPreClickActions(int position);
	}

	/**
	 * The message carries no data and the position is read when it is handled. If the selection
	 * changes again within 100 ms, each pending message reports the latest position.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (onGalleryItemClickListener != null) {
				onGalleryItemClickListener.onItemClick(currentSelectedPosition);
			}
		}
	};
	
	private boolean markCurrentIndex = true;

	public HorizontalGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Needs at least one title, because the closing setSelection(0, ...) reads galleryViews[0].
	 * The position is reset to 0 first, so the highlight step clears and sets the same first item.
	 */
	public void setData(String[] titles, String separatorTitle, Integer idxItemSeparator) {
		setCurrentSelectedPosition(0);
		layoutInflater = LayoutInflater.from(getContext());
		this.titleList = titles;
		this.separatorTitle = separatorTitle;
		// A null index means the strip gets no separator.
		this.idxItemSeparator = idxItemSeparator == null ? IDX_NO_SEPARATOR : idxItemSeparator.intValue();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		activityWidthMiddle = display.getWidth() / 2;
		this.colorSelected = getResources().getColor(R.color.title_bar_text_color_selected);
		this.colorUnselected = getResources().getColor(R.color.title_bar_text_color_unselected);

		buildViews();
		// Selects the first title and notifies the listener immediately.
		setSelection(0, true, true);
	}

	private LayoutInflater getLayoutInflater() {
		if (layoutInflater == null) {
			layoutInflater = LayoutInflater.from(getContext());
		}
		return layoutInflater;
	}

	private void setCurrentSelectedPosition(int position) {
		this.currentSelectedPosition = position;
	}

	public void setOnGalleryItemClickListener(OnGalleryItemClickListener galleryItemClickListener) {
		this.onGalleryItemClickListener = galleryItemClickListener;
	}

	/**
	 * Jumps without animation and notifies the listener immediately.
	 */
	public void setSelection(int position) {
		setSelection(position, false, true);
	}

	/**
	 * Order matters here. changeSelectedItemHighlight reads the old currentSelectedPosition to
	 * clear it, so the field may only be updated afterwards.
	 */
	public void setSelection(int position, boolean animate, boolean immediate) {

		if(onGalleryItemClickListener!=null){
			onGalleryItemClickListener.onPreClickActions(position);
		}
		changeSelectedItemHighlight(position);
		centerView(position, animate);
		setCurrentSelectedPosition(position);

		if (immediate) {
			if (onGalleryItemClickListener != null) {
				onGalleryItemClickListener.onItemClick(currentSelectedPosition);
			}
		} else {
			 // The delayed path is used for clicks. handleMessage later reads
			 // currentSelectedPosition, not this argument.
			 handler.sendMessageDelayed(handler.obtainMessage(), 100);
		}
	}

	public int getSelectedItemPosition() {
		return currentSelectedPosition;
	}
	
	/**
	 * Returns the stored title, without the "< >" markers shown on screen.
	 */
	public String getSelectedItem(){
		return titleList[currentSelectedPosition];
	}
	
	public String getSpecificItem(int pos){
		return titleList[pos];
	}

	@Override
	public Parcelable onSaveInstanceState() {
		super.onSaveInstanceState();
		// The superclass state is nested in a Bundle next to the selected position, and
		// onRestoreInstanceState unpacks the same keys.
		Bundle bundle = new Bundle();
		bundle.putParcelable("instanceState",
				super.onSaveInstanceState());
		bundle.putInt("currentSelectedPosition",
				currentSelectedPosition);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
			// Restoring goes through setSelection(), so galleryViews must already be built and the
			// listener is notified again.
			setSelection(bundle.getInt("currentSelectedPosition"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}


	/**
	 * Builds, in order, the leading spacer, then each title with the separator before title
	 * idxItemSeparator, then the trailing spacer. For titles A, B, C with separator index 2 the
	 * children are spacer, A, B, separator, C, spacer.
	 */
	private void buildViews() {

		galleryViews = new View[titleList.length];
		
		LinearLayout container = (LinearLayout) findViewById(R.id.horizontal_gallery_container);
		View view = newView(this, IDX_FIRST_ITEM, false);
		bindView(view, IDX_FIRST_ITEM, false);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		container.addView(view, layoutParams);
		
		for(int i=0; i<titleList.length; i++){
			
			if(i==idxItemSeparator){
				view = newView(this, i, true);
				bindView(view, i, true);
				layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT);
				container.addView(view, layoutParams);
			}
			
			view = newView(this, i, false);
			bindView(view, i, false);
			// The position comes from the view's tag. A click on the current title is ignored; any
			// other click animates and notifies after a delay.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolderBase holder = (ViewHolderBase) v.getTag();
					int pos = holder.position;
					if (currentSelectedPosition != pos) {
						setSelection(pos,true,false);
					}
				}
			});
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
			galleryViews[i] = view;
			container.addView(view, layoutParams);
		}

		//se nao ha separacao, o ultimo elemento é genuino (ativo) 
		view = newView(this, idxItemSeparator == IDX_NO_SEPARATOR ? IDX_FIRST_ITEM : IDX_LAST_ITEM, false);
		bindView(view, idxItemSeparator == IDX_NO_SEPARATOR ? IDX_FIRST_ITEM : IDX_LAST_ITEM, false);
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		container.addView(view, layoutParams);
		
		// With a single title, the scroll view consumes its own touches so that title cannot be
		// scrolled off centre.
		if(titleList.length==1){
			setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

	}

	private static final int ITEM_NORMAL = 0;
	private static final int ITEM_SPECIAL = 1;
	private static final int ITEM_FIRST = 2;
	private static final int ITEM_LAST = 3;

	
	/**
	 * Stored as the view tag. position is set only for title views, so spacers and the separator
	 * keep 0.
	 */
	static class ViewHolderBase implements Serializable {
		private static final long serialVersionUID = 1L;
		int position;
		TextView title;
	}
	
	class ViewHolderSeparator extends ViewHolderBase{
		private static final long serialVersionUID = 1L;
		TextView separator;
	}
	
	/**
	 * idx is a title index, not a child index of the container.
	 */
	private ViewHolderBase getItem(int idx){
		return (ViewHolderBase) galleryViews[idx].getTag();
	}

	/**
	 * When old and new are the same item, the marker is stripped and then added back, so it stays
	 * wrapped exactly once.
	 */
	private void changeSelectedItemHighlight(int positionSelectedItem) {
		
		changeTextColor(getItem(currentSelectedPosition).title, false);
		changeTextColor(getItem(positionSelectedItem).title, true);
		if(markCurrentIndex){
			changeTextSelected(getItem(currentSelectedPosition).title, false);
			changeTextSelected(getItem(positionSelectedItem).title, true);
		}
	}
	
	/**
	 * Wrapping "News" gives "< News >". Stripping removes two characters from each end, so
	 * subSequence(2, 8) of that 8-character text returns "News".
	 */
	private void changeTextSelected (TextView viewToTransform, boolean highlight){
		if(highlight) {
			viewToTransform.setText("< " + viewToTransform.getText() + " >");
		}else
			if(viewToTransform.getText().charAt(0) == '<'){
				viewToTransform.setText(viewToTransform.getText().subSequence(2, viewToTransform.getText().length() - 2));
			}
	}

	private void changeTextColor(TextView viewToTransform, boolean highlight) {
		viewToTransform.setTextColor(highlight ? colorSelected : colorUnselected);
	}

	/**
	 * The target is the child centre minus half the display width. A child at left 300 and 100
	 * wide has its centre at 350; on a 480-pixel display it scrolls to 110.
	 */
	private void centerView(int position, boolean animate) {
		viewToCenter = galleryViews[position];
		int currentChildCenter = viewToCenter.getLeft() + (viewToCenter.getMeasuredWidth() / 2);
		// A zero centre means the child is not laid out yet, so centring is postponed until
		// onWindowFocusChanged.
		if (currentChildCenter == 0) {
			requestCenterView = position;
		} else {
			if (animate) {
				smoothScrollTo(currentChildCenter - activityWidthMiddle, 0);
			} else {
				scrollTo(currentChildCenter - activityWidthMiddle, 0);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Runs on any focus change, gained or lost, and clears the request after one use.
		if (requestCenterView >= 0) {
			centerView(requestCenterView, false);
			requestCenterView = -1;
		}
	}

	/**
	 * With a separator at index 2, titles 0 and 1 are normal and 2 onwards are special. A
	 * separator at index 0 or no separator gives no special titles, because the index must be
	 * above 0.
	 */
	private int getItemViewType(int position) {
		return (position) == IDX_FIRST_ITEM ? ITEM_FIRST : (position == IDX_LAST_ITEM ? ITEM_LAST : 
			(idxItemSeparator>0 && position >= idxItemSeparator) ? ITEM_SPECIAL : ITEM_NORMAL);
	}
	
	private void bindView(View view, int position, boolean separator) {
		Object tag = view.getTag();
		if (tag != null) {

			ViewHolderBase holder = null;
			// The separator holder is checked first because it is a subclass of ViewHolderBase.
			if(tag instanceof ViewHolderSeparator){
				holder = (ViewHolderSeparator)tag;
				((ViewHolderSeparator) holder).separator.setText(separatorTitle);
			}
			else if(tag instanceof ViewHolderBase){
				holder = (ViewHolderBase) tag;
			}
			
			if(separator){
				holder.title.setVisibility(View.GONE);
			}
			else if(position == IDX_FIRST_ITEM || position == IDX_LAST_ITEM){
				// Spacers show a blank title padded by half the display width, which lets the
				// outermost titles scroll to the centre.
				holder.title.setText(" ");
				holder.title.setPadding(activityWidthMiddle, 0, 0, 0);
			}
			else{
				holder.title.setText(titleList[position]);
				holder.position = position;
			}
			
		}
	}

	private View newView(ViewGroup parent, int position, boolean separator) {
		View newView = null;
		ViewHolderBase holder = null;
		if(separator){
			// Views are inflated without a parent; buildViews supplies WRAP_CONTENT by
			// MATCH_PARENT params when adding them.
			newView = getLayoutInflater().inflate(R.layout.title_gallery_item_separator, null);
			holder = new ViewHolderSeparator();
			((ViewHolderSeparator)holder).separator = (TextView) newView.findViewById(R.id.title_separator);
			holder.title = (TextView) newView.findViewById(R.id.titleKnownId);
		}
		else{
			switch (getItemViewType(position)) {
			case ITEM_NORMAL:
			case ITEM_FIRST:
				newView = getLayoutInflater().inflate(R.layout.title_gallery_item, null);
				holder = new ViewHolderBase();
				holder.title = (TextView) newView.findViewById(R.id.title);
				break;

			case ITEM_SPECIAL:
			case ITEM_LAST:
				newView = getLayoutInflater().inflate(R.layout.title_gallery_item_special, null);
				holder = new ViewHolderBase();
				holder.title = (TextView) newView.findViewById(R.id.titleKnownId);
				break;
			}
		}
		holder.title.setTypeface(NewsApp.daxCondensedBd, Typeface.BOLD);
		newView.setTag(holder);
		return newView;
	}


	/**
	 * Takes effect on the next selection change; titles already wrapped are left as they are.
	 */
	public void setMarkerCurrentIndex(boolean b) {
		markCurrentIndex = b;
	}
}
