// Stand-in for the SAPO kit's ImageSizeLimitsConfiguration: image size limits from the display size.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.util.DisplayMetrics;

public class ImageSizeLimitsConfiguration {

    private static final ImageSizeLimitsConfiguration INSTANCE = new ImageSizeLimitsConfiguration();
    private DisplayMetrics metrics;

    public static ImageSizeLimitsConfiguration getInstance(Context context) {
        INSTANCE.metrics = context.getResources().getDisplayMetrics();
        return INSTANCE;
    }

    /** The larger display dimension in pixels. */
    public int getLargerSize() {
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
