// Stand-in for the SAPO kit's AbstractAsyncImageView: an ImageView whose setImageURI(http(s) URL) shows the
// layout's placeholder, downloads the image off the UI thread into a per-URL cache file and then shows it.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import ao.unitel.android.banca.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import pt.sapo.mobile.android.sapokit.http.MyHttpClient;

public class AbstractAsyncImageView extends ImageView {

    private static final String TAG = "AsyncImageView";
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "async-image");
        t.setDaemon(true);
        return t;
    });

    protected int imageWidth, imageHeight;
    protected boolean askThumbsImageSizeFlag, thumbsIconFlag, thumbsSafeFlag;
    protected Matrix matrix = new Matrix();
    private final Drawable placeholder;
    private final String scaleTypeAfterDownloading;
    private final int hiddenOverlayId;
    private String url, filepath;

    public AbstractAsyncImageView(Context context) {
        this(context, null);
    }

    public AbstractAsyncImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        placeholder = getDrawable();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView, defStyle, 0);
        imageWidth = a.getLayoutDimension(R.styleable.AsyncImageView_android_layout_width, 0);
        imageHeight = a.getLayoutDimension(R.styleable.AsyncImageView_android_layout_height, 0);
        askThumbsImageSizeFlag = a.getBoolean(R.styleable.AsyncImageView_ask_thumbs_image_size, false);
        thumbsIconFlag = a.getBoolean(R.styleable.AsyncImageView_thumbs_icon, false);
        thumbsSafeFlag = a.getBoolean(R.styleable.AsyncImageView_thumbs_safe, false);
        scaleTypeAfterDownloading = a.getString(R.styleable.AsyncImageView_scale_type_after_downloading);
        hiddenOverlayId = a.getResourceId(R.styleable.AsyncImageView_hidden_overlay_id, 0);
        a.recycle();
    }

    public HttpClient getHttpClient() {
        return MyHttpClient.getInstance(null).getHttpClient();
    }

    /** Requested image size: the decoded bitmap is subsampled down to about this size (<= 0 = no limit). */
    protected int getThumbsImageWidth() {
        return imageWidth > 0 ? imageWidth : getWidth();
    }

    protected int getThumbsImageHeight() {
        return imageHeight > 0 ? imageHeight : getHeight();
    }

    /** Local cache file of the current URL image (it may not be downloaded yet), or null. */
    public String getFilepath() {
        return filepath;
    }

    @Override
    public void setImageURI(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            url = filepath = null;
            super.setImageURI(uri);
            return;
        }
        final String u = url = uri.toString();
        final File file = AsyncImageUtils.cacheFile(getContext(), u);
        filepath = file.getPath();
        super.setImageDrawable(placeholder);
        setImageLevel(0);
        final HttpClient client = getHttpClient();
        final int w = getThumbsImageWidth(), h = getThumbsImageHeight();
        LOADER.execute(() -> {
            try {
                if (file.exists()) {
                    file.setLastModified(System.currentTimeMillis());
                } else {
                    download(client, u, file);
                }
            } catch (Exception e) {
                Log.w(TAG, "Loading " + u + " failed: " + e);
                return;
            }
            // Decoded on the UI thread: Robolectric's native graphics take no bitmap work from other threads.
            onUiThread(() -> {
                if (!u.equals(url)) return;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), o);
                o.inSampleSize = 1;
                if (w > 0 || h > 0) {
                    while ((w <= 0 || o.outWidth / (o.inSampleSize * 2) >= w) && (h <= 0 || o.outHeight / (o.inSampleSize * 2) >= h)) {
                        o.inSampleSize *= 2;
                    }
                }
                o.inJustDecodeBounds = false;
                Bitmap bm = BitmapFactory.decodeFile(file.getPath(), o);
                if (bm == null) {
                    file.delete();
                } else {
                    setSafeImageBitmap(bm, scaleTypeAfterDownloading, hiddenOverlayId);
                }
            });
        });
    }

    private void download(HttpClient client, final String u, File file) throws IOException {
        File dir = file.getParentFile();
        dir.mkdirs();
        HttpResponse response = client.execute(new HttpGet(u));
        HttpEntity entity = response.getEntity();
        try {
            if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                throw new IOException(response.getStatusLine().toString());
            }
            File tmp = File.createTempFile("download", ".tmp", dir);
            long length = entity.getContentLength(), done = 0;
            int tenth = 0;
            try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    if (length > 0 && 10 * done / length != tenth) {
                        final int level = (tenth = (int) (10 * done / length)) * 1000;
                        onUiThread(() -> {
                            if (u.equals(url)) setImageLevel(level);
                        });
                    }
                }
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }

    private static void onUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public void setImageResource(int resId) {
        url = filepath = null;
        super.setImageResource(resId);
    }

    public void setSafeImageResource(int resId) {
        try {
            setImageResource(resId);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "setSafeImageResource: " + e);
        }
    }

    /** Shows a downloaded bitmap; scaleType ("centerCrop" or android:scaleType number) and overlay come from the attrs. */
    protected void setSafeImageBitmap(Bitmap bm, String scaleType, int hiddenOverlayId) {
        if (scaleType != null) {
            try {
                String name = scaleType.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.US);
                // The attr is declared as an integer: android:scaleType's values follow ScaleType's order.
                setScaleType(name.matches("\\d+") ? ScaleType.values()[Integer.parseInt(name)] : ScaleType.valueOf(name));
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                Log.w(TAG, "Unknown scale type " + scaleType);
            }
        }
        setImageBitmap(bm);
        View overlay = hiddenOverlayId != 0 && getParent() instanceof View ? ((View) getParent()).findViewById(hiddenOverlayId) : null;
        if (overlay != null) {
            overlay.setVisibility(GONE);
        }
    }
}
