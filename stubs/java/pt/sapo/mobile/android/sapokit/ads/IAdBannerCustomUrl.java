// Stand-in for SapoKit's IAdBannerCustomUrl: an activity that picks its own ad URL.
package pt.sapo.mobile.android.sapokit.ads;

public interface IAdBannerCustomUrl {
    String getAdUrl();
}
