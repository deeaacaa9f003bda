// Stand-in for SapoKit's IAdBanner marker: the activity shows the standard ad banner.
package pt.sapo.mobile.android.sapokit.ads;

public interface IAdBanner {
}
