/*
 * Supplies ad settings to the ad library through two lazily created static instances: one for
 * contexts that implement IAdBannerCustomUrl and one for all other contexts. A custom instance
 * gets uniqueId 4 and keeps the latest such context, and getURL returns that context's getAdUrl
 * result. The default instance keeps uniqueId 0 and returns the serviceAdsGeneral string resource.
 * Banner size is fixed at 0 and traffic stats are off.
 */
package ao.unitel.android.banca;

import android.content.Context;

import ao.unitel.android.banca.utils.MyHttpClientConfiguration;

import pt.sapo.mobile.android.sapokit.ads.IAdBannerCustomUrl;
import pt.sapo.mobile.android.sapokit.ads.IAdConfiguration;
import pt.sapo.mobile.android.sapokit.http.IHttpClientConfiguration;

public class AdConfiguration implements IAdConfiguration {
	private static final long serialVersionUID = 1L;
	@SuppressWarnings("unused")
	private static final String TAG = "AdConfiguration";
	
	private String url;
	private MyHttpClientConfiguration myHttpClientConfiguration;
	private IAdBannerCustomUrl adBannerCustomUrlActivity;
	/**
	 * Stays at its default 0 unless the constructor saw a custom-URL context; getURL branches on
	 * it.
	 */
	private int uniqueId;
	
	private static final int UNIQUE_ID_CUSTOM = 4;
	
	private static IAdConfiguration defaultInstance = null;
	private static IAdConfiguration contextAwareInstance = null;
	
	private AdConfiguration(Context context) {
		if (context instanceof IAdBannerCustomUrl) {
			this.adBannerCustomUrlActivity = (IAdBannerCustomUrl) context;
			this.uniqueId = UNIQUE_ID_CUSTOM;
		}
		
		this.url = context.getString(R.string.serviceAdsGeneral);		
		this.myHttpClientConfiguration = MyHttpClientConfiguration.getInstance(context.getApplicationContext());
		
	}
		
	public static IAdConfiguration getInstance(Context context) {
		IAdConfiguration returnValue = null;
		if (context instanceof IAdBannerCustomUrl) {
			// A later custom-URL context replaces the stored one, so getURL asks the newest caller
			// for its URL.
			if (contextAwareInstance == null)
				contextAwareInstance = new AdConfiguration(context);
			else 
				((AdConfiguration)contextAwareInstance).adBannerCustomUrlActivity  = (IAdBannerCustomUrl) context;
			returnValue = contextAwareInstance;
		} else {
			if (defaultInstance == null)
				defaultInstance = new AdConfiguration(context);
			returnValue = defaultInstance;
		}
		return returnValue;
	}
	
	@Override
	public IHttpClientConfiguration getHttpClientConfiguration() {
		return myHttpClientConfiguration;
	}

	@Override
	public String getNotificationURI() {
		// The URI ends in the id, giving .../ad0 for the default instance and .../ad4 for the
		// custom one.
		return "context://ao.unitel.android.banca/ad" + uniqueId();
	}

	@Override
	public String getURL() {
		String returnValue = null;
		
		if (uniqueId != UNIQUE_ID_CUSTOM) {
			returnValue = this.url;
		} else {
			if (adBannerCustomUrlActivity != null)
				returnValue = adBannerCustomUrlActivity.getAdUrl();
		}
		
		return returnValue;
	}

	@Override
	public int uniqueId() {
		return this.uniqueId; 
	}

	@Override
	public int getBannerWidth() {
		return 0;
	}
	@Override
	public int getBannerHeight() {
		return 0;
	}

	@Override
	public boolean enableTrafficStatsIfPossible() {
		return false;
	}

}
