/*
 * Sends commands to CoversWidgetService, which changes the covers widget. onUpdate asks the
 * service to move one cover forward for a widget. buildUpdate links the widget's four buttons to
 * the same service. Each request carries the widget id, a preferences name and an update_feed code
 * that picks the action.
 */
package ao.unitel.android.banca.covers.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.appwidget.CoversWidgetService;
import ao.unitel.android.banca.appwidget.MyAppWidgetProvider;

public class CoversWidgetProvider extends MyAppWidgetProvider {

	private static final String TAG = CoversWidgetProvider.class.getSimpleName();
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		String preferencesName = getPreferencesName(appWidgetId);
		appWidgetManager.getAppWidgetInfo(appWidgetId);
		
		
		Intent updateCover = new Intent(context, CoversWidgetService.class);
		Bundle extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putInt("nextImage", 1);
		extras.putString("preferencesName", preferencesName);
		extras.putBoolean("isRotation", true);
		extras.putInt("update_feed", CoversWidgetService.COVER_UPDATE);
		updateCover.putExtras(extras);
		context.startService(updateCover);
		
	}

	/**
	 * Sets click actions on the given RemoteViews and returns that same object. It is static
	 * synchronized, so calls for different widgets run one at a time on the class lock.
	 */
	public synchronized static RemoteViews buildUpdate(Context context, RemoteViews updateViews, final int appWidgetId, String preferencesName) {

		Intent intent;
		PendingIntent pendingIntent;
		Context appCtx = context.getApplicationContext(); 
		Bundle extras;
		
		// -- NEXT BUTTON --
		intent = new Intent(appCtx, CoversWidgetService.class);
		intent.setData(Uri.parse("dummy://nextImage_" + appWidgetId + "/1"));
		extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putInt("nextImage", 1);
		extras.putString("preferencesName", preferencesName);
		extras.putInt("update_feed", CoversWidgetService.COVER_UPDATE);
		intent.putExtras(extras);
		pendingIntent = PendingIntent.getService(appCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.ib_next, pendingIntent);
		
		// -- PREVIOUS BUTTON --
		intent = new Intent(appCtx, CoversWidgetService.class);
		intent.setData(Uri.parse("dummy://nextImage_" + appWidgetId + "/-1"));
		extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Minus one steps back a cover, the reverse of next's plus one.
		extras.putInt("nextImage", -1);
		extras.putString("preferencesName", preferencesName);
		extras.putInt("update_feed", CoversWidgetService.COVER_UPDATE);
		intent.putExtras(extras);
		pendingIntent = PendingIntent.getService(appCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.ib_previous, pendingIntent);

		
		// -- AUTOSYNC / STOP SYNC BUTTON --
		intent = new Intent(appCtx, CoversWidgetService.class);
		intent.setData(Uri.parse("dummy://autoSyncToggle_" + appWidgetId));
		extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putInt("nextImage", 0);
		extras.putString("preferencesName", preferencesName);
		// TOGGLE_ACTIVATION picks the sync toggle action, and nextImage 0 leaves the cover index
		// unchanged.
		extras.putInt("update_feed", CoversWidgetService.TOGGLE_ACTIVATION);
		intent.putExtras(extras);
		pendingIntent = PendingIntent.getService(appCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.ib_sync, pendingIntent);

		
		// -- REFRESHING BUTTON --
		intent = new Intent(appCtx, CoversWidgetService.class);
		intent.setData(Uri.parse("dummy://refresh_" + appWidgetId));
		extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		extras.putInt("nextImage", 0);
		extras.putString("preferencesName", preferencesName);
		extras.putInt("update_feed", CoversWidgetService.REFRESH);
		intent.putExtras(extras);
		pendingIntent = PendingIntent.getService(appCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.ib_refresh, pendingIntent);

		return updateViews;
	}

}
