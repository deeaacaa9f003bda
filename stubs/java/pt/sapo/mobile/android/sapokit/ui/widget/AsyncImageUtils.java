// Stand-in for the SAPO kit's AsyncImageUtils: the async image cache folder and its clean-up by age
// (R.string.async_image_cache_ttl_days) and total size (R.string.async_image_cache_max_size_bytes).
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import ao.unitel.android.banca.R;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

public class AsyncImageUtils {

    private static final AsyncImageUtils INSTANCE = new AsyncImageUtils();

    public static AsyncImageUtils getInstance() {
        return INSTANCE;
    }

    /** The cache file for an image URL: always the same path for the same URL. */
    static File cacheFile(Context context, String url) {
        return new File(new File(context.getCacheDir(), "images"), UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    /** Deletes expired files, then the oldest ones beyond the size limit; in a background thread when async. */
    public void cleanUpCache(Context context, boolean async) {
        final File dir = new File(context.getCacheDir(), "images");
        final long ttl = 86400000L * setting(context, R.string.async_image_cache_ttl_days, 7);
        final long maxBytes = setting(context, R.string.async_image_cache_max_size_bytes, 20L * 1024 * 1024);
        Runnable cleanUp = () -> {
            File[] files = dir.listFiles();
            if (files == null) return;
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            long now = System.currentTimeMillis(), total = 0;
            for (File f : files) {
                total += f.length();
                if ((now - f.lastModified() > ttl || total > maxBytes) && !f.delete()) Log.w("AsyncImageUtils", "Cannot delete " + f);
            }
        };
        if (async) new Thread(cleanUp, "async-image-cleanup").start();
        else cleanUp.run();
    }

    private static long setting(Context context, int resId, long fallback) {
        try {
            return Long.parseLong(context.getString(resId).trim());
        } catch (Resources.NotFoundException | NumberFormatException e) {
            return fallback;
        }
    }
}
