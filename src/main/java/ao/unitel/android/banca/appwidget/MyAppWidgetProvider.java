/*
 * A base class for home-screen widget providers that keeps a per-provider record of deleted widget
 * ids and drops update requests for them. onReceive handles the deletion broadcast itself,
 * accepting either an id array or a single id, and sends every other broadcast to the platform
 * handling with the application context. onDeleted clears each widget's own preferences file,
 * marks the id in the deleted-ids file and passes it to DeletedWidgets and the pending-intents
 * manager. onUpdate then skips every marked id and hands each remaining id to the subclass's
 * single-widget onUpdate.
 */
package ao.unitel.android.banca.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Arrays;

import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.widgets.DeletedWidgets;
import pt.sapo.mobile.android.sapokit.widgets.WidgetsPendingIntentsManager;

public abstract class MyAppWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "MyAppWidgetProvider";	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		/*
		 * Deletions are handled here directly, everything else goes to the default handling.
		 */
		String action = intent.getAction();
		// Only this action is intercepted; if the intent has no extras, an empty or missing id
		// array and no valid single id, nothing happens.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				// An empty array counts as missing, so the single-id extra is tried next.
				if (appWidgetIds != null && appWidgetIds.length > 0) {
					this.onDeleted(context, appWidgetIds);
				} else {
					final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
					// INVALID_APPWIDGET_ID is the read default, so a missing single id is ignored
					// rather than deleted.
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						this.onDeleted(context, new int[] { appWidgetId });
					}
				}
			}
		} else {
			// use application context
			super.onReceive(context.getApplicationContext(), intent);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {		
		
		final String delPrefName = getDeletedPreferencesName();
		final SharedPreferences deletedSharedPreferences = context.getSharedPreferences(delPrefName, Context.MODE_PRIVATE);
		final SharedPreferences.Editor delEditor = deletedSharedPreferences.edit();		
		final WidgetConfiguration widgetConfiguration = new WidgetConfiguration();
		
		// Each id gets its preferences file cleared and a deleted mark, and the pending-intents
		// manager is reset once per id using the one WidgetConfiguration built above.
		for (int widgetId: appWidgetIds) {
			final String prefsName = getPreferencesName(widgetId);
			final SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			sharedPreferences.edit().clear().commit();			
			// Only the key's presence matters: onUpdate tests contains(), never the stored true.
			delEditor.putBoolean(String.valueOf(widgetId), true);			
			DeletedWidgets.addWidgetId(context, getClass(), widgetId);
			WidgetsPendingIntentsManager.getInstance(widgetConfiguration).resetAllWidget(context, getClass());
		}
		
		// A single commit writes every deleted mark from the loop together.
		delEditor.commit();	
		
		super.onDeleted(context, appWidgetIds);
	}
	
	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (Log.isVerbose()) Log.v(TAG, "onUpdate() - Start with appWidgetIds=" + Arrays.toString(appWidgetIds));
		
		final Context appCtx = context.getApplicationContext();
		for (int appWidgetId: appWidgetIds) {
			// Skip updates that are coming for deleted widgets
			final SharedPreferences deletedSharedPreferences = appCtx.getSharedPreferences(getDeletedPreferencesName(), Context.MODE_PRIVATE);					
			// A widget id found in the deleted-ids file is skipped, so late update broadcasts for
			// removed widgets never reach the subclass.
			if (!deletedSharedPreferences.contains(String.valueOf(appWidgetId))) {
				onUpdate(appCtx, appWidgetManager, appWidgetId);
			}
		}
	}
	
	/**
	 * Updates a single widget.
	 */
	public abstract void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId);
	
	public static String getPreferencesName(final ComponentName componentName, final int appWidgetId) {
		// The name is the class name followed directly by the id, e.g. class "a.B" and id 7 give
		// "a.B7"; the Class overload below gives the same string for the same class.
		return new StringBuilder(componentName.getClassName()).append(appWidgetId).toString();
	}
	
	
	public static String getPreferencesName(final Class<?> clazz, final int appWidgetId) {
		return new StringBuilder(clazz.getName()).append(appWidgetId).toString();
	}
	
	public String getPreferencesName(int appWidgetId) {
		return MyAppWidgetProvider.getPreferencesName(this.getClass(), appWidgetId);
	}
	
	protected String getDeletedPreferencesName() {		
		// A provider class "a.B" stores its deleted ids in the file "a.B_deleted", apart from any
		// per-widget file.
		return new StringBuilder(this.getClass().getName()).append("_deleted").toString();
	}
}
