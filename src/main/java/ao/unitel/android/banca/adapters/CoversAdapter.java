/*
 * Lays out publication covers in list rows, up to four per row in portrait and three in landscape,
 * taken in order from a cursor of publications. getCount turns the cursor's row count into list
 * rows, getItem reads one row's publications from the cursor, and getView inflates or reuses a row
 * view and fills its slots through a ViewHolder stored as the view's tag. The holder also keeps
 * each slot's publication id and name, which onClick reads when a cover is tapped to open the
 * cover gallery in the hosting activity. The adapter owns its cursor: changeCursor closes the old
 * one and relays the new one's change notifications.
 */
package ao.unitel.android.banca.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.unitel.android.banca.NewsApp;
import ao.unitel.android.banca.R;
import ao.unitel.android.banca.activity.CoversPreviewActivity;
import ao.unitel.android.banca.model.Publication;

import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.widget.AbstractAsyncImageView;

/**
 * The activity passed in must be a CoversPreviewActivity, because onClick casts it to that type.
 */
public class CoversAdapter extends BaseAdapter implements OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "CoversAdapter";

	private Cursor mCursor;
	/**
	 * Forwards the cursor's change and invalidation events to this adapter's own observers;
	 * changeCursor registers and unregisters it.
	 */
	private DataSetObserver mDataSetObserver = new MyDataSetObserver();
	/**
	 * Captured once from the application's window manager; getCoversPerPage reads its current
	 * width and height on each call.
	 */
	private Display mDisplay;

	private LayoutInflater layoutInflater;
	private Activity activity;

	public CoversAdapter(Activity activity, Cursor cursor) {
		this.activity = activity;
		this.layoutInflater = LayoutInflater.from(activity
				.getApplicationContext());
		WindowManager winMgr = (WindowManager) activity
				.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		this.mDisplay = winMgr.getDefaultDisplay();
		changeCursor(cursor);
	}
	
    /**
     * Portrait (height greater than width) gives 4 covers per row, and anything else gives 3, a
     * square screen included. The value is a float so getCount's division is not truncated: 10 /
     * 3f is 3.33, which rounds up to 4 rows, whereas integer division would give 3 and drop the
     * last cover.
     */
    private float getCoversPerPage() {
		return (mDisplay.getHeight() > mDisplay.getWidth()) ? 4f : 3f;
	}

	
	@Override
    public int getCount() {
        // This counts rows, not publications. For example, 10 publications in portrait give
        // ceil(10 / 4) = 3 rows, and the last row holds two covers. An empty or released (null)
        // cursor gives 0.
        return mCursor == null ? 0 : (int) Math.ceil(mCursor.getCount() / getCoversPerPage());
    }

    @Override
    public Object getItem(int position) {
    	int c = (int) getCoversPerPage();
        Publication[] pubs = new Publication[c];
        int firstCursorPos = position * c;
        // This moves the shared cursor, so anyone reading it through getCursor sees the new
        // position.
        mCursor.moveToPosition(firstCursorPos);
        // With 10 publications in portrait, position 2 starts at cursor row 8 and fills pubs[0]
        // and pubs[1] from rows 8 and 9. It then stops at the last row, so pubs[2] and pubs[3]
        // stay null, and bindView relies on those nulls to hide empty slots.
        for(int i = 0; i < c; i++) {
        	pubs[i] = ActiveRecord.with(Publication.class, mCursor, false);
        	// Checked before moveToNext so the cursor is never moved past its last row.
        	if(mCursor.isLast()) {
        		break;
        	}
        	mCursor.moveToNext();
        }
        return pubs;
    }
    	
    @Override
    public long getItemId(int position) {
		return position;
	}

	public void bindView(View view, int position) {
    	ViewHolder holder = (ViewHolder) view.getTag();
    	// Each bind reads a fresh array. Because c follows the current orientation, slots at index
    	// c and beyond (slot 3 in landscape) are left as they were.
    	Publication[] pubs = (Publication[]) getItem(position);
    	int c = (int) getCoversPerPage();

		for(int i = 0; i < c; i++) {
			// A slot whose frame the inflated layout lacks is skipped, so layouts with fewer than
			// four frames still bind.
			if(holder.frames[i] != null) {
		    	if(pubs[i] == null) {
		    		holder.frames[i].setVisibility(View.INVISIBLE);
		    		// Cleared so that a tap on this slot of a recycled row no longer reports the
		    		// publication it showed before.
		    		holder.pubIds[i] = null;
		    		holder.pubNames[i] = null;
		    	} else {
		    		holder.frames[i].setVisibility(View.VISIBLE);
		    		holder.pubIds[i] = pubs[i].getId();
		    		holder.pubNames[i] = pubs[i].getName();
		    		holder.titles[i].setText(pubs[i].getName());
		    		holder.dates[i].setText(pubs[i].getShortPrettyDate());
		            String pubUrl = pubs[i].getImageUrl();
		            if(pubUrl != null) {
		            	holder.images[i].setImageURI(Uri.parse(pubUrl));
		            } else {
		            	// Without an image URL the progress drawable is shown at level 10000, the
		            	// top of Android's drawable level range.
		            	holder.images[i].setImageResource(R.drawable.sapo_face_progress);
		            	holder.images[i].setImageLevel(10000);
		            }
		    	}
			}
        }
    }
    
	public View newView(ViewGroup parent) {
    	LinearLayout view = (LinearLayout) this.layoutInflater.inflate(R.layout.covers_preview_grid_item, parent, false);
        ViewHolder holder = new ViewHolder();
    	// The arrays always have four slots, whatever the orientation. findViewById leaves null in
    	// any slot the layout does not define, and later code checks for that null.
    	holder.frames = new FrameLayout[4];
    	holder.images = new AbstractAsyncImageView[4];
    	holder.titles = new TextView[4];
    	holder.dates = new TextView[4];
    	holder.pubIds = new Long[4];
    	holder.pubNames = new String[4];
    	holder.frames[0] = (FrameLayout) view.findViewById(R.id.frame0);
    	holder.frames[1] = (FrameLayout) view.findViewById(R.id.frame1);
    	holder.frames[2] = (FrameLayout) view.findViewById(R.id.frame2);
    	holder.frames[3] = (FrameLayout) view.findViewById(R.id.frame3);
    	holder.images[0] = (AbstractAsyncImageView) view.findViewById(R.id.cover0);    	
    	holder.images[1] = (AbstractAsyncImageView) view.findViewById(R.id.cover1);
    	holder.images[2] = (AbstractAsyncImageView) view.findViewById(R.id.cover2);
     	holder.images[3] = (AbstractAsyncImageView) view.findViewById(R.id.cover3);
    	holder.titles[0] = (TextView) view.findViewById(R.id.title_cover0);    	
    	holder.titles[1] = (TextView) view.findViewById(R.id.title_cover1);
    	holder.titles[2] = (TextView) view.findViewById(R.id.title_cover2);
     	holder.titles[3] = (TextView) view.findViewById(R.id.title_cover3);
     	if(holder.titles[0] != null)	holder.titles[0].setTypeface(NewsApp.daxCondensedBd, Typeface.BOLD);
     	if(holder.titles[1] != null)	holder.titles[1].setTypeface(NewsApp.daxCondensedBd, Typeface.BOLD);
     	if(holder.titles[2] != null)	holder.titles[2].setTypeface(NewsApp.daxCondensedBd, Typeface.BOLD);
     	if(holder.titles[3] != null)	holder.titles[3].setTypeface(NewsApp.daxCondensedBd, Typeface.BOLD);
    	holder.dates[0] = (TextView) view.findViewById(R.id.date_cover0);    	
    	holder.dates[1] = (TextView) view.findViewById(R.id.date_cover1);
    	holder.dates[2] = (TextView) view.findViewById(R.id.date_cover2);
     	holder.dates[3] = (TextView) view.findViewById(R.id.date_cover3);
     	if(holder.dates[0] != null)		holder.dates[0].setTypeface(NewsApp.daxCondensedMd, Typeface.BOLD);
     	if(holder.dates[1] != null)		holder.dates[1].setTypeface(NewsApp.daxCondensedMd, Typeface.BOLD);
     	if(holder.dates[2] != null)		holder.dates[2].setTypeface(NewsApp.daxCondensedMd, Typeface.BOLD);
     	if(holder.dates[3] != null)		holder.dates[3].setTypeface(NewsApp.daxCondensedMd, Typeface.BOLD);
    	Button[] clickAreas = new Button[4];
    	clickAreas[0] = (Button) view.findViewById(R.id.click_area0);
    	clickAreas[1] = (Button) view.findViewById(R.id.click_area1);
    	clickAreas[2] = (Button) view.findViewById(R.id.click_area2);
    	clickAreas[3] = (Button) view.findViewById(R.id.click_area3);
    	// The holder is both the row's tag for bindView and each click area's tag, so onClick
    	// reads the ids most recently bound into this row.
    	view.setTag(holder);
    	//create listeners
    	for(int i = 0; i < clickAreas.length; i++) {
    		if(clickAreas[i] != null) {
    			clickAreas[i].setTag(holder);
    			clickAreas[i].setOnClickListener(this);
    		}
    	}
        return view; 
    }
	
    /**
     * Picks the slot from the clicked view's id and passes that slot's current publication id and
     * name to the activity. A click from any other view does nothing.
     */
    public void onClick(View v) {
    	if(v.getId() == R.id.click_area0) {
    		((CoversPreviewActivity)activity).launchCoverGallery(((ViewHolder)v.getTag()).pubIds[0], ((ViewHolder)v.getTag()).pubNames[0]);
    	} else if(v.getId() == R.id.click_area1) {
    		((CoversPreviewActivity)activity).launchCoverGallery(((ViewHolder)v.getTag()).pubIds[1], ((ViewHolder)v.getTag()).pubNames[1]);    		
    	} else if(v.getId() == R.id.click_area2) {
    		((CoversPreviewActivity)activity).launchCoverGallery(((ViewHolder)v.getTag()).pubIds[2], ((ViewHolder)v.getTag()).pubNames[2]);
    	} else if(v.getId() == R.id.click_area3) {
    		((CoversPreviewActivity)activity).launchCoverGallery(((ViewHolder)v.getTag()).pubIds[3], ((ViewHolder)v.getTag()).pubNames[3]);
    	}
    	

    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int count = getCount();
        // Rejects positions outside 0..getCount()-1, for example position 3 when ten portrait
        // covers give three rows.
        if (position < 0 || position >= count) {
            throw new IllegalStateException("getView() - Invalid position " + position + " for count=" + count);
        }

        // A convertView is reused as is; bindView casts its tag to ViewHolder, so it must have
        // come from newView.
        View view = (convertView == null) ? newView(parent) : convertView;
        bindView(view, position);
        return view;
    }

	public Cursor getCursor() {
		return mCursor;
	}

	public void changeCursor(Cursor cursor) {
		// Passing the current cursor again does nothing. Otherwise the old cursor is unregistered
		// and closed, so callers must not use it afterwards.
		if (cursor != mCursor) {
			if (mCursor != null) {
				mCursor.unregisterDataSetObserver(mDataSetObserver);
				mCursor.close();
			}
			mCursor = cursor;

			if (cursor != null) {
				cursor.registerDataSetObserver(mDataSetObserver);
				notifyDataSetChanged();
			} else {
				// A null cursor makes getCount return 0 and tells observers the data is invalid
				// rather than merely changed.
				notifyDataSetInvalidated();
			}
		}
	}

	private class MyDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
        	notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }


    /**
     * Per-row state, indexed by slot 0..3: the views of each slot and the id and name of the
     * publication it shows.
     */
    protected static class ViewHolder {
        FrameLayout[] frames; 
        AbstractAsyncImageView[] images; 
        TextView[] titles; 
        TextView[] dates; 
        Long[] pubIds;
        String[] pubNames;
    }

}
