package ao.unitel.android.banca;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import ao.unitel.android.banca.activity.CoversPreviewActivity;

/**
 * Entry screen: shows the splash layout for SPLASH_DISPLAY_TIME ms, then hands over to
 * CoversPreviewActivity and closes itself.
 */
public class Newsstand extends Activity {
	
	public static final String TAG = "Newsstand";
	
	/** Duration of wait **/
    private static final long SPLASH_DISPLAY_TIME = 2000;
	
	private static final boolean useSplash = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Determine if user wants to have a splash screen
		if (useSplash) {
			setContentView(R.layout.splash);

			// post a delayed launch to display splash screen for a period of time,
			// just 2 seconds
			Runnable launcherRunnable = new Runnable() {
				@Override
				public void run() {
					launch();
				}
			};

			// The Handler is created on the UI thread, so launch() runs there once the delay has
			// passed.
			new Handler().postDelayed(launcherRunnable, SPLASH_DISPLAY_TIME);

		} else {
			launch();
		}

	}

	private void launch() {
		Intent mainIntent = new Intent(Newsstand.this,
				CoversPreviewActivity.class);
		// bring main to the front if it is already running
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// spawn main
		startActivity(mainIntent);
		// and finish ourselves - we should always be spawing main
		finish();
	}

}
