package ao.unitel.android.banca.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ao.unitel.android.banca.R;

import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;

/**
 * Per-activity helper for the keyboard, loading dialogs and cursors. The owning activity must
 * forward onResume, onPause, onStop and onDestroy, because the error dialog depends on them.
 */
public class ActivityUtils {
	
	/** ID to identify Download error dialog. */
	private static final int DIALOG_ERROR_DOWNLOAD_ID = 0;
	
	/**
	 * Register to receive notifications when loading is started / finished.
	 * This is used to show 'Loading wheel' for instance.
	 */
	public interface DataLoadingActivityListener {
		
		public void onLoadingStarted();
		
		public void onLoadingStopped();
		
		public void retryAfterError();
	}
	
	/** Reference to the activity that is using this util. */
	private Activity mActivity;
	/** Number of downloads that have error. */
	private int mDownloadErrors;
	/** Number of downloads that have been started. */
	private int mStartedDownloads;
	
	/** Flag used to indicate if current activity is running. */
	private boolean isActivityRunning;
	
	/** Reference to the progress dialog. */
	private ProgressDialog mProgressDialog;
	
	/** Listener to register. */
	private DataLoadingActivityListener mLoadingListener;
	
	/**
	 * @param activity the activity that is using this util
	 */
	public ActivityUtils(Activity activity) {
		
		this.mActivity = activity;
	}
	
	public void setDataLoadingActivityListener(DataLoadingActivityListener loadingListener) {
		this.mLoadingListener = loadingListener;
	}
	
	/**
	 * Close the keyboard and remove focus from a view.
	 * @param v the view that has focus
	 */
	public void hideKeyboard(View v) {
		
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        v.clearFocus();
	}

	/**
	 * Open the keyboard and set focus on a view.
	 * @param v the view that will have focus.
	 */
	public void showKeyboard(View v) {
		
		InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(v, 0);
		v.requestFocus(View.FOCUS_DOWN);
	}
	
	/********************** DIALOGS CODE **********************/
	
	/**
	 * Notify this activity that a download has started.
	 * @param dialogTitle the title to set on dialog
	 */
	public void onDownloadStarted(String dialogTitle) {
		
		if (this.mLoadingListener != null)
			this.mLoadingListener.onLoadingStarted();
		
		// The progress dialog is created once and reused. Later calls only change its title and
		// show it again.
		if (mProgressDialog == null) {
			
			mProgressDialog = ProgressDialog.show(this.mActivity, dialogTitle, mActivity.getString(R.string.loading_message),
					true, true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) { }});
		} else {
			
        	mProgressDialog.setTitle(dialogTitle);
        	mProgressDialog.show();
        }
		
		// Every call here must be matched by exactly one onDownloadFinished. Only a count back at
		// zero closes the dialog and notifies the listener.
		mStartedDownloads++;
	}
	
	/**
	 * Notify this activity that a download has finished.
	 * @param allOk flag indicating if download was successfull or not.
	 */
	public void onDownloadFinished(boolean allOk) {
		
		// Errors add up across overlapping downloads and are reported once. Example: start A and
		// B, A fails, B succeeds. The count goes 2, 1, 0, and one error dialog appears at zero.
		if (!allOk) mDownloadErrors++;
		mStartedDownloads--;
		
		//is this the last?
		if (mStartedDownloads == 0) {
			
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			
			if (this.mLoadingListener != null)
				this.mLoadingListener.onLoadingStopped();
			
			//are all ok?
			if(mDownloadErrors > 0) {
				
				// Reset before showing, so the next batch of downloads starts with no errors.
				mDownloadErrors = 0;
				showDialog(DIALOG_ERROR_DOWNLOAD_ID);
			}
		}
	}
	
	/**
	 * Shows the same progress dialog, but leaves the download count and listener alone. Close it
	 * with dismissDialogUnconditionaly, not onDownloadFinished.
	 */
	public synchronized void showDialogUnconditionaly(String dialogTitle) {
		
		if (mProgressDialog == null) {
			
			mProgressDialog = ProgressDialog.show(mActivity, dialogTitle, mActivity.getString(R.string.loading_message),
					true, true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) { }});
		} else {
			
        	mProgressDialog.setTitle(dialogTitle);
        	mProgressDialog.show();
        }
	}
	public void dismissDialogUnconditionaly() {
		
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	
	/** Custom dialogs  */
	private void showDialog(int id) {
    	
    	// The flag is false until onResume has run. An error raised while paused is dropped, not
    	// queued, and its count is already reset.
    	if (isActivityRunning) {
	    	Dialog dialog = null;
    		
    		if (id == DIALOG_ERROR_DOWNLOAD_ID) {
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    			
    			// The message depends on connectivity at display time: a service error when
    			// connected, otherwise a network error.
    			int errorMessage = NetworkUtilities.checkNetworkConnection(this.mActivity) ? 
    					R.string.service_error : R.string.network_error;
    			builder.setTitle(R.string.loading_error_dialog_title)
    			       .setMessage(errorMessage)
    			       .setCancelable(true);
    			// Retry only tells the listener. The listener must start the downloads again for
    			// anything to happen.
    			builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
    				
    					public void onClick(DialogInterface dialog, int id) {
    						if (mLoadingListener != null)
    							mLoadingListener.retryAfterError();
    					}
    				});
    			
    			builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
    				
	  					public void onClick(DialogInterface dialog, int id) {
	  							dialog.cancel();
	  					}
    				});
    			dialog = builder.create();
    		}
    			
    		if (dialog != null) dialog.show();
    	}
    }
	
	public void stopManagingCursor(Cursor cursorToManage) {
		
		if (cursorToManage != null) {
		    
			// Stop managing before closing, so the activity no longer requeries or closes this
			// cursor itself.
			mActivity.stopManagingCursor(cursorToManage);
		    if (!cursorToManage.isClosed())
		    	cursorToManage.close();
		}
	}
	
	public void startManagingCursor(Cursor cursorToManage) {
		
		mActivity.startManagingCursor(cursorToManage);
	}
	
	/** Method to check if our view is in vertical mode. */
	public boolean isOrientationVertical() {
		
		WindowManager w = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// A square display counts as neither vertical nor horizontal.
		return  (d.getHeight() > d.getWidth());
	}
	/** Method to check if our view is in horizontal mode. */
	public boolean isOrientationHorizontal() {
		
		WindowManager w = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		return  (d.getHeight() < d.getWidth());
	}
	
	public void onPause() {
		
		this.isActivityRunning = false;
	}
	
	public void onResume() {
		
		this.isActivityRunning = true;
	}
	
	/**
	 * Only the dialog is closed here. The download count is kept, so later finishes still reach
	 * zero and notify the listener.
	 */
	public void onStop() {
		
		if (mProgressDialog != null) {
			
			mProgressDialog.dismiss();
		}
	}
	
	public void onDestroy() {
		
		// Later download callbacks and Retry clicks skip the listener once it is cleared.
		this.mLoadingListener = null;
	}
}
