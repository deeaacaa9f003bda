// Stand-in for SapoKit's IContentAware: ads chosen from the content shown.
package pt.sapo.mobile.android.sapokit.ads;

public interface IContentAware extends IAdBannerCustomUrl {
}
