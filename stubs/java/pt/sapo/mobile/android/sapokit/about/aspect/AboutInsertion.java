// Stand-in for SapoKit's AboutInsertion aspect: adds the About item to menus whose onCreateOptionsMenu carries @AboutInjection.
package pt.sapo.mobile.android.sapokit.about.aspect;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.Menu;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

import java.lang.reflect.Method;

import pt.sapo.mobile.android.sapokit.about.AboutInterface;
import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;

public class AboutInsertion {
    private static final AboutInsertion INSTANCE = new AboutInsertion();

    public static AboutInsertion aspectOf() {
        return INSTANCE;
    }

    public void ajc$before$pt_sapo_mobile_android_sapokit_about_aspect_AboutInsertion$1$dd61b4ec(Activity self, Menu menu, JoinPoint.StaticPart jp) {
        insertAbout(self, menu, ((MethodSignature) jp.getSignature()).getMethod());
    }

    /** Entry for code that is not woven: uses the @AboutInjection on self's onCreateOptionsMenu. */
    public static void insertAbout(Activity self, Menu menu) {
        try {
            INSTANCE.insertAbout(self, menu, self.getClass().getMethod("onCreateOptionsMenu", Menu.class));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the item opening the package's AboutInterface activity, once per menu. */
    public void insertAbout(Activity self, Menu menu, Method annotated) {
        AboutInjection about = annotated == null ? null : annotated.getAnnotation(AboutInjection.class);
        String pkg = self.getPackageName();
        int id = self.getResources().getIdentifier("sapokit_menu_item_about", "id", pkg);
        if (about == null || !about.includeAboutInOptionsMenu() || menu.findItem(id) != null) return;
        try {
            for (ActivityInfo ai : self.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
                if (AboutInterface.class.isAssignableFrom(Class.forName(ai.name, false, self.getClassLoader()))) {
                    String title = self.getString(self.getResources().getIdentifier("sapokit_about_icon_title", "string", pkg));
                    menu.add(Menu.NONE, id, Menu.CATEGORY_SECONDARY, title).setIntent(new Intent().setClassName(self, ai.name));
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            Log.w("AboutInsertion", "no About activity", e);
        }
    }
}
