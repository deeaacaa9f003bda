/*
 * Handles the connectivity and screen on/off broadcasts that NewsApp registers. A switch from
 * disconnected to connected calls Settings.setNewsstandUpdateTime. Screen on starts and screen off
 * stops every widget through WidgetsPendingIntentsManager, and other actions are ignored.
 */
package ao.unitel.android.banca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ao.unitel.android.banca.appwidget.WidgetConfiguration;

import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.widgets.WidgetsPendingIntentsManager;

public class BroadcastReceiverRouter extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static final String TAG = "BroadcastReceiverRouter";
	/**
	 * Static, so the last seen state is shared across receiver instances; starting at false makes
	 * the first connected broadcast after process start count as a reconnection.
	 */
	private static boolean CONNECTED_PREVIOUSLY = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		WidgetConfiguration widgetConfiguration = new WidgetConfiguration();
		
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean connected = NetworkUtilities.checkNetworkConnection(context);
			if (!CONNECTED_PREVIOUSLY && connected) {
				Settings.setNewsstandUpdateTime(context);
			}
			// Updated after the check so the next broadcast compares against this one.
			CONNECTED_PREVIOUSLY = connected;
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// start all widgets 
			WidgetsPendingIntentsManager.getInstance(widgetConfiguration)
				.startAllWidgets(context.getApplicationContext());
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			// stop all widgets
			WidgetsPendingIntentsManager.getInstance(widgetConfiguration)
				.stopAllWidgets(context.getApplicationContext());
		}
	}

}
