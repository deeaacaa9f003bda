/*
 * Extends LazyGallery to dim unselected titles and to throttle selection callbacks. The selection
 * listener passed to setListener() is wrapped by an interceptor. The interceptor reports the first
 * selection at once. Each selection, the first included, then schedules a check on the supplied
 * Handler 1200 ms later, which reports it only if no other position was selected meanwhile. The
 * report is run on the activity's UI thread. setActivity(), setHandler() and setListener() must
 * all be called before a selection occurs.
 */
package ao.unitel.android.banca.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ao.unitel.android.banca.R;

import pt.sapo.mobile.android.sapokit.ui.widget.LazyGallery;

public class MyLazyGallery extends LazyGallery{

	public MyLazyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyLazyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLazyGallery(Context context) {
		super(context);
	}
	
	private static final String TAG = "MyLazyGallery";
	private View view; 
	
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		
		// Only LinearLayout children holding a titleKnownId view get their alpha set here; all
		// other children fall back to the superclass.
		if(child instanceof LinearLayout){
			
			LinearLayout lay = (LinearLayout) child;
			
			view = lay.findViewById(R.id.titleKnownId);
			if(view!=null){
				changeAlpha(child, (TextView) view);
				return true;
			}
		}
		
		return super.getChildStaticTransformation(child, t);
	}
	
	protected void changeAlpha (View child, TextView viewToTransform){
		// 255 is full opacity for the selected child; 179 is about 70 percent for the others.
		viewToTransform.setTextColor(viewToTransform.getTextColors().withAlpha(child.isSelected()? 255 : 179));
	}

	private Activity activity;
	
	private OnItemSelectedListener definedListener;
	
	private AdapterView.OnItemSelectedListener interceptorListener = new OnItemSelectedListener() {

		// True only until the first selection reaches this listener, which is then passed straight
		// through.
		boolean allowPass = true;
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			if(allowPass) {
				allowPass = false;
				definedListener.onItemSelected(parent, view, position, id);
			}
			// The latest position is recorded before scheduling, so a run queued for an earlier
			// position sees a mismatch. Selecting 3 and then 5 within 1200 ms makes the run for 3
			// do nothing. The run for 5 reports it.
			lastSelectedPosition = position;
			handler.postDelayed(new BlockerThread(position, parent, view, position, id), 1200);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// -10 matches no position, so every pending run does nothing.
			lastSelectedPosition = -10;
		}
	};
	
	private Handler handler; 
	/**
	 * Static, so it is shared by every instance of this class.
	 */
	private static int lastSelectedPosition = -1; 

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Registers the interceptor with the superclass; the listener given here is only called
	 * through it.
	 */
	public void setListener(AdapterView.OnItemSelectedListener l) {
		definedListener = l;
		super.setOnItemSelectedListener(interceptorListener);
	}
	
	/**
	 * Runnable posted to the handler. Its first constructor argument is not stored.
	 */
	public class BlockerThread implements Runnable{

		private AdapterView<?> parent;
		private View view;
		private int position;
		private long id;
		
		public BlockerThread(int lastSelectedPosition,AdapterView<?> parent, View view, int position, long id) {
			this.parent = parent;
			this.view = view;
			this.position = position;
			this.id = id;
		}
		
		@Override
		public void run() {
			// Reports the selection only if it is still the latest one, and dispatches it to the
			// activity's UI thread.
			if(lastSelectedPosition == position)
				activity.runOnUiThread(new RunOnUiThread(position, parent, view, position, id));
			
		}
	}
	
	private class RunOnUiThread implements Runnable {

		private AdapterView<?> parent;
		private View view;
		private int position;
		private long id;
		
		public RunOnUiThread(int lastSelectedPosition,AdapterView<?> parent, View view, int position, long id) {
			this.parent = parent;
			this.view = view;
			this.position = position;
			this.id = id;
		}
		
		@Override
		public void run() {
			definedListener.onItemSelected(parent, view, position, id);
			
		}

	}
}
