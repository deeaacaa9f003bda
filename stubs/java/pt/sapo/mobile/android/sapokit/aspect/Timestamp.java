// Stand-in for SapoKit's Timestamp aspect (the advice the woven @Timestamp methods call): logs when the method starts.
package pt.sapo.mobile.android.sapokit.aspect;

import android.util.Log;

import org.aspectj.lang.JoinPoint;

public class Timestamp {
    private static final Timestamp INSTANCE = new Timestamp();

    public static Timestamp aspectOf() {
        return INSTANCE;
    }

    public void ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(Object self, JoinPoint.StaticPart jp) {
        Log.v("Timestamp", jp.getSignature().toShortString() + " " + System.currentTimeMillis());
    }
}
