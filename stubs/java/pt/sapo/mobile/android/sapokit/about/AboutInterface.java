// Stand-in for SapoKit's AboutInterface: what an About activity offers AboutCommons.
package pt.sapo.mobile.android.sapokit.about;

public interface AboutInterface {
    boolean activateIndeterminateProgress();
    void initializeCustomTitleBar();
    void startRefreshAnimation();
    void stopRefreshAnimation();
}
