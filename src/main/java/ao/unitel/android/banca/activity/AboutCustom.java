/*
 * Shows the About screen. onCreate runs the Timestamp aspect's before advice, asks for the
 * indeterminate-progress window feature, inflates main_about with view injection, and then builds
 * an AboutCommons on this activity. AboutCommons supplies the options menu. The activity stops the
 * refresh animation on pause, and on back it clears the web view before finishing.
 * startRefreshAnimation and stopRefreshAnimation show and hide the title-bar spinner.
 */
package ao.unitel.android.banca.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;

import ao.unitel.android.banca.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.mobile.android.sapokit.about.AboutCommons;
import pt.sapo.mobile.android.sapokit.about.AboutInterface;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

public class AboutCustom extends Activity implements AboutInterface
{
	// Static
	private static JoinPoint.StaticPart onCreateJoinPoint = null;
	// Dynamic
	private AboutCommons aboutCommons;

	private static void initJoinPoints()
	{
		Factory factory = new Factory("AboutCustom.java", AboutCustom.class);
		// Built once in the static initialiser, so the Timestamp advice at the start of onCreate
		// always gets a non-null join point for that method.
		onCreateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("4", "onCreate", "ao.unitel.android.banca.activity.AboutCustom", "android.os.Bundle", "savedInstanceState", "", "void"), 22);
	}

	static
	{
		AboutCustom.initJoinPoints();
	}

	@Override
	@Timestamp
	protected void onCreate(Bundle savedInstanceState)
	{
		pt.sapo.mobile.android.sapokit.aspect.Timestamp.aspectOf().ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(this, onCreateJoinPoint);
		super.onCreate(savedInstanceState);

		// Android requires window features before setContentView; this feature is what lets
		// setProgressBarIndeterminateVisibility show a spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		try
		{
			setContentView(R.layout.main_about);
		} finally
		{
			// Sits in finally, so the view-injection advice runs even if inflating the layout
			// throws.
			InjectViewAspect.aspectOf().ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}

		// Created last, and onPause, onBackPressed and onCreateOptionsMenu all use it, so those
		// calls rely on onCreate having finished.
		aboutCommons = new AboutCommons(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		aboutCommons.stopRefreshAnimation();
	}

	@Override
	public void onBackPressed()
	{
		// Free memory
		aboutCommons.clearWebView();
		// Close activity
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return aboutCommons.onCreateOptionsMenu(menu);
	}

	/**
	 * Show progress in title bar.
	 */
	public void startRefreshAnimation()
	{
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Hide progress.
	 */
	public void stopRefreshAnimation()
	{
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean activateIndeterminateProgress()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initializeCustomTitleBar()
	{

	}
}
