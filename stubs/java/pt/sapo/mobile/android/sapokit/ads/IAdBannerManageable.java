// Stand-in for SapoKit's IAdBannerManageable: the activity starts its banner itself (launchAdBanner).
package pt.sapo.mobile.android.sapokit.ads;

public interface IAdBannerManageable extends IAdBannerCustomUrl {
}
