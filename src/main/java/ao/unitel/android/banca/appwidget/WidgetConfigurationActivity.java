package ao.unitel.android.banca.appwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import ao.unitel.android.banca.R;

import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.widgets.WidgetsPendingIntentsManager;

/**
 * Base for widget setup screens. Subclasses supply the provider class, the category name and key
 * arrays, the update intent, and how the chosen category and update time are saved.
 */
public abstract class WidgetConfigurationActivity extends Activity
{
	private static final String TAG = WidgetConfigurationActivity.class.getSimpleName();
	
	private Intent deleteIntent;

	private ArrayAdapter<CharSequence> keysAdapter;
	
	private int lAppWidgetId;
	
	private boolean cancelled = false;
	
	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stays 0 when the intent has no extras. When there are extras but no id, it becomes
		// INVALID_APPWIDGET_ID.
		lAppWidgetId = 0;
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			lAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// bundle package onto a fresh intent and set as result
		// this intent needs to be stashed, in case the user backs out, and the widget needs deleting
		int[] removeIds = new int[1];
		removeIds[0] = this.lAppWidgetId;
		// This intent is both the canceled result and the broadcast that onDestroy sends.
		// onDestroy sends it unless actionItem has set it to null.
		this.deleteIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		this.deleteIntent.setClass(getApplicationContext(), this.getWidgetProviderClass());
		Bundle bundle = new Bundle();
		bundle.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, removeIds);
		this.deleteIntent.putExtras(extras);

		// -- set canceled result --
		this.setResult(RESULT_CANCELED, this.deleteIntent);

		// if this activity was started with an intent without an app widget ID, finish
		if (this.lAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}

		// -- category keys --
		this.keysAdapter = ArrayAdapter.createFromResource(this.getApplicationContext(), this.getCategoriesKeysRes(), android.R.layout.simple_spinner_item);

		// -- dialog show --
		this.showDialog(0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		int lAppWidgetId = 0;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			lAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// if this activity was started with an intent without an app widget ID, finish
		if (lAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}
		
		// cancelled is true only after Cancelar, so leaving without choosing still starts the
		// update service. After Cancelar, this branch just calls finish() again.
		if (!this.cancelled){
			// start updating this widget :)
			Intent updateIntentService = this.getUpdateIntent();
			this.startService(updateIntentService);
		} else {
			// cancel
			this.actionCancel();
		}
		
		
	}

	@Override
	protected void onDestroy()
	{
		// Null only after a category was picked. Otherwise ACTION_APPWIDGET_DELETED goes to the
		// provider class when the screen is destroyed, but not when it is only recreated (a
		// rotation), since the widget is then still being set up.
		if (this.deleteIntent != null && !isChangingConfigurations())
		{
			this.sendOrderedBroadcast(this.deleteIntent, null);
		}
		super.onDestroy();
	}

    private void actionCancel(){
    	
    	cancelled = true;
		finish();		
    }
    
	private void actionItem(final String categoryKey){
		
		// Cleared first so that onDestroy does not send the delete broadcast for a widget that is
		// now configured.
		this.deleteIntent = null;
		
		// -- EZ AND SIMPLE PREFERENCES SAVE --
		this.saveChosenCategory(categoryKey);
		
		// -- request next update --
		WidgetConfiguration config = new WidgetConfiguration();
		WidgetsPendingIntentsManager pendingMngr = WidgetsPendingIntentsManager.getInstance(config);
		pendingMngr.resetAllWidget(getApplicationContext(), this.getWidgetProviderClass());
		
		// -- EZ AND SIMPLE UPDATE --
		Intent resultValue = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, lAppWidgetId);
		// Replaces the RESULT_CANCELED result set in onCreate.
		this.setResult(RESULT_OK, resultValue);

		// update the shared preference in order to start syncing
		this.saveUpdateTime();
		
		this.finish();
	
	}
	// -- DIALOG --
	@Override
    protected Dialog onCreateDialog(int id)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.widget_pick_category);	
		// Back cannot dismiss the dialog, so it ends only through an item or Cancelar.
		builder.setCancelable(false);		
		builder.setSingleChoiceItems(WidgetConfigurationActivity.this.getCategoriesNamesRes(), -1, new DialogInterface.OnClickListener() {       	 
		    @Override
		    public void onClick(DialogInterface dialog, int categoryIdx) {
		    	cancelled = false;
		    	// categoryIdx indexes both the names array and the keys array, so both must have
		    	// the same order and length.
		    	actionItem(WidgetConfigurationActivity.this.keysAdapter.getItem(categoryIdx).toString());
		    }
		});
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				actionCancel();
			}
		});
		
		AlertDialog d = builder.create();
		
		return d;
    }

	// Abstract Methods
    protected abstract Class<?> getWidgetProviderClass();
    
    protected abstract int getCategoriesNamesRes();

    protected abstract int getCategoriesKeysRes();
    
    protected abstract Intent getUpdateIntent();
    
    protected abstract void saveChosenCategory(final String categoryKey);
    
    protected abstract void saveUpdateTime();
    
    protected int getAppWidgetId()
    {
    	// Returns 0 when the starting intent had no extras.
    	return this.lAppWidgetId;
    }
    
}
