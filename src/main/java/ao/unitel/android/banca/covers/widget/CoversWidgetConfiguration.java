package ao.unitel.android.banca.covers.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.Settings;
import ao.unitel.android.banca.appwidget.CoversWidgetService;
import ao.unitel.android.banca.appwidget.WidgetConfiguration;

import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.widgets.WidgetsPendingIntentsManager;

/**
 * Same flow as WidgetConfigurationActivity, but with the covers provider, category arrays, service
 * and preference key written in directly.
 */
public class CoversWidgetConfiguration extends Activity
{

	private static final String TAG = CoversWidgetConfiguration.class.getSimpleName();
	
	private Intent deleteIntent;

	private ArrayAdapter<CharSequence> keysAdapter;
	
	private int lAppWidgetId;
	
	private boolean cancelled = false;
	
	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stays 0 without extras. With extras but no id, it is INVALID_APPWIDGET_ID.
		this.lAppWidgetId = 0;
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			this.lAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// bundle package onto a fresh intent and set as result
		// this intent needs to be stashed, in case the user backs out, and the widget needs deleting
		int[] removeIds = new int[1];
		removeIds[0] = this.lAppWidgetId;
		// Until a category is picked, this is both the canceled result and the broadcast onDestroy
		// sends to CoversWidgetProvider.
		this.deleteIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		this.deleteIntent.setClass(getApplicationContext(), CoversWidgetProvider.class);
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
		this.keysAdapter = ArrayAdapter.createFromResource(this.getApplicationContext(), R.array.covers_categories_keys, android.R.layout.simple_spinner_item);

		// -- dialog show --
		this.showDialog(0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// This local shadows the field and is read again from the intent.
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
		
		// cancelled is true only after Cancelar, so leaving without a choice still starts
		// CoversWidgetService. After Cancelar, this branch only repeats finish().
		if (!this.cancelled){
			// start updating this widget :)
			Intent updateCover = new Intent(this, CoversWidgetService.class);
			Bundle updateExtras = new Bundle();
			updateExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, lAppWidgetId);
			updateExtras.putInt("nextImage", 0);
			// Same name as saveChosenCategory writes to, so the service is pointed at this
			// widget's chosen category.
			updateExtras.putString("preferencesName", CoversWidgetProvider.getPreferencesName(new ComponentName(getApplicationContext(), CoversWidgetProvider.class), lAppWidgetId));
			updateExtras.putInt("update_feed", CoversWidgetService.COVER_UPDATE);
			updateCover.putExtras(updateExtras);
			this.startService(updateCover);
		} else {
			// cancel
			this.actionCancel();
		}
		
		
	}
	
    @Override
    protected void onDestroy(){
    	
		// Not when the screen is only recreated (a rotation): the widget is still being set up.
		if (this.deleteIntent != null && !isChangingConfigurations()){
			this.sendOrderedBroadcast(this.deleteIntent, null);
		}
		super.onDestroy();
    }

    private void actionCancel(){
    	
    	this.cancelled = true;
		finish();		
    }
    
    private void saveChosenCategory(final String categoryKey){
    	
    	// -- EZ AND SIMPLE PREFERENCES SAVE --
    	SharedPreferences prefs = this.getSharedPreferences(CoversWidgetProvider.getPreferencesName(new ComponentName(getApplicationContext(), CoversWidgetProvider.class), this.lAppWidgetId), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("prf_pub_category", categoryKey);
		// commit() writes synchronously, so the value is stored before finish() and the service
		// start in onPause.
		editor.commit();

    }
    
	private void actionItem(final String categoryKey){
		
		// Cleared first so that onDestroy does not broadcast a delete for a configured widget.
		this.deleteIntent = null;
		
		// -- EZ AND SIMPLE PREFERENCES SAVE --
		this.saveChosenCategory(categoryKey);
		
		// -- request next update --
		WidgetConfiguration config = new WidgetConfiguration();
		WidgetsPendingIntentsManager pendingMngr = WidgetsPendingIntentsManager.getInstance(config);
		pendingMngr.resetAllWidget(getApplicationContext(), CoversWidgetProvider.class);
		
		// -- EZ AND SIMPLE UPDATE --
		Intent resultValue = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.lAppWidgetId);
		// Replaces the RESULT_CANCELED result set in onCreate.
		this.setResult(RESULT_OK, resultValue);

		// update the shared preference in order to start syncing
		Settings.setNewsstandUpdateTime(this.getApplicationContext());
		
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
		builder.setSingleChoiceItems(R.array.covers_categories_names, -1, new DialogInterface.OnClickListener() {       	 
		    @Override
		    public void onClick(DialogInterface dialog, int categoryIdx) {
		    	cancelled = false;
		    	// categoryIdx indexes both covers_categories_names and covers_categories_keys, so
		    	// the arrays must match in order and length.
		    	actionItem(keysAdapter.getItem(categoryIdx).toString());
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
    

}
