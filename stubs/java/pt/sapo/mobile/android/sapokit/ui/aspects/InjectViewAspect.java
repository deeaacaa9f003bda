// Stand-in for SapoKit's InjectViewAspect: no project field asks for view injection, so the advice does nothing.
package pt.sapo.mobile.android.sapokit.ui.aspects;

import android.app.Activity;

public class InjectViewAspect {
    private static final InjectViewAspect INSTANCE = new InjectViewAspect();

    public static InjectViewAspect aspectOf() {
        return INSTANCE;
    }

    public void ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(Activity self) {
    }
}
