// Stand-in for SapoKit's SapoActivity: shows a placeholder ad banner (fetches nothing) per @AdBanner or launchAdBanner().
package pt.sapo.mobile.android.sapokit.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.sapo.mobile.android.sapokit.ads.IAdConfiguration;
import pt.sapo.mobile.android.sapokit.annotation.AdBanner;

public class SapoActivity extends Activity {
    private TextView mBanner;
    private boolean mLaunched;
    private int mCovers;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (mLaunched || getClass().isAnnotationPresent(AdBanner.class)) mBanner = showBanner(this, mBanner);
    }

    public void launchAdBanner() {
        mLaunched = true;
        mBanner = showBanner(this, mBanner);
    }

    /** Counts covers viewed; every @AdBanner(rotation) covers the banner is refreshed. */
    public void incrementCoversCount(int count) {
        AdBanner ad = getClass().getAnnotation(AdBanner.class);
        mCovers += count;
        if (ad != null && ad.rotation() > 0 && mCovers >= ad.rotation()) {
            mCovers = 0;
            mBanner = showBanner(this, mBanner);
        }
    }

    /** Puts a grey banner under the activity's content (once per content) showing the ad URL from <package>.AdConfiguration. */
    static TextView showBanner(Activity a, TextView banner) {
        ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
        if (banner == null || banner.getParent().getParent() != root) {
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            while (root.getChildCount() > 0) {
                View v = root.getChildAt(0);
                root.removeViewAt(0);
                box.addView(v, new LinearLayout.LayoutParams(-1, 0, 1f));
            }
            banner = new TextView(a);
            banner.setBackgroundColor(Color.LTGRAY);
            banner.setTextColor(Color.BLACK);
            box.addView(banner, -1, -2);
            root.addView(box, -1, -1);
        }
        String url = null;
        try {
            url = ((IAdConfiguration) Class.forName(a.getPackageName() + ".AdConfiguration")
                    .getMethod("getInstance", Context.class).invoke(null, a)).getURL();
        } catch (ReflectiveOperationException e) {
            Log.w("SapoActivity", "no ad configuration", e);
        }
        banner.setText(url == null ? "Ad" : "Ad: " + url);
        return banner;
    }
}
