/*
 * Drives the news widget through NewsWidgetService. On each update it starts the service for one
 * widget with a step of 1, marked as a rotation. buildUpdate wires the widget's next and previous
 * buttons to PendingIntents that start the same service with a step of 1 or -1. Every intent
 * carries the widget id, its preferences name and the NEWS_UPDATE feed type.
 */
package ao.unitel.android.banca.latest.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.appwidget.MyAppWidgetProvider;
import ao.unitel.android.banca.appwidget.NewsWidgetService;

/**
 *
 * Basic AppWidget provider meant to show news.
 *
 */
public class LatestNewsWidgetProvider extends MyAppWidgetProvider {

	private static final String TAG = "LatestNewsWidgetProvider";

        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
                String preferencesName = getPreferencesName(appWidgetId);
                appWidgetManager.getAppWidgetInfo(appWidgetId);
                Intent updateIntent = new Intent(context, NewsWidgetService.class);
                Bundle extras = new Bundle();
                extras.putInt("appWidgetId", appWidgetId);
                extras.putInt("next", 1);
                extras.putString("preferencesName", preferencesName);
                // Only this periodic path sets isRotation; intents from the button taps leave it
                // out.
                extras.putBoolean("isRotation", true);
                extras.putInt("update_feed", NewsWidgetService.NEWS_UPDATE);
                updateIntent.putExtras(extras);
                context.startService(updateIntent);
        }

	/**
	 * Static and synchronized, so calls lock on the class. It mutates the RemoteViews passed in
	 * and returns that same object.
	 */
	public static synchronized RemoteViews buildUpdate(Context context, RemoteViews updateViews,int appWidgetId,String preferencesName){
                Context appCtx = context.getApplicationContext();
		Intent nextWidget = new Intent(appCtx, NewsWidgetService.class);
		nextWidget.setData(Uri.parse("dummy://next_"+appWidgetId+"/1"));
		Bundle next_extras = new Bundle();
		next_extras.putInt("appWidgetId", appWidgetId);
		next_extras.putInt("next", 1);
		next_extras.putString("preferencesName", preferencesName);
		next_extras.putInt("update_feed", NewsWidgetService.NEWS_UPDATE);
		nextWidget.putExtras(next_extras);

		// FLAG_UPDATE_CURRENT refreshes the extras of an already existing matching PendingIntent
		// instead of keeping the old ones.
		PendingIntent pendingNextIntent = PendingIntent.getService(appCtx, 0, nextWidget,PendingIntent.FLAG_UPDATE_CURRENT);

		updateViews.setOnClickPendingIntent(R.id.ib_next, pendingNextIntent);
		Intent prevWidget = new Intent(appCtx, NewsWidgetService.class);
                // The -1 suffix separates this intent from the next button's intent for the same
                // widget.
                prevWidget.setData(Uri.parse("dummy://next_"+appWidgetId+"/-1"));
		Bundle prev_extras = new Bundle();
		prev_extras.putInt("appWidgetId", appWidgetId);
		prev_extras.putInt("next", -1);
		prev_extras.putString("preferencesName", preferencesName);
		prev_extras.putInt("update_feed", NewsWidgetService.NEWS_UPDATE);
		prevWidget.putExtras(prev_extras);

		// Create a PendingIntent to launch the news widget service
		PendingIntent pendingPrevIntent = PendingIntent.getService(appCtx, 0, prevWidget,
				PendingIntent.FLAG_UPDATE_CURRENT);

		updateViews.setOnClickPendingIntent(R.id.ib_previous, pendingPrevIntent);

		return updateViews;
	}



}
