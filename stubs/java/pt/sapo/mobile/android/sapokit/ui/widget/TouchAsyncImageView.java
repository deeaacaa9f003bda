// Stand-in for the SAPO kit's TouchAsyncImageView: an async image view whose loaded bitmap is fitted into the
// view through the image matrix and can be pinch-zoomed (ScaleGestureDetector) and panned while zoomed.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class TouchAsyncImageView extends AbstractAsyncImageView {

    public interface OnZoomChangedListener {
        void onZoomChanged(TouchAsyncImageView view, float scale);
    }

    private static final float MAX_ZOOM = 4f;
    private ScaleGestureDetector scaleDetector;
    private OnZoomChangedListener zoomListener;
    private float fitScale = 1f, lastX, lastY;
    private boolean panning;

    public TouchAsyncImageView(Context context) {
        this(context, null);
    }

    public TouchAsyncImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float[] v = new float[9];
                matrix.getValues(v);
                float scale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, v[Matrix.MSCALE_X] * d.getScaleFactor()));
                matrix.postScale(scale / v[Matrix.MSCALE_X], scale / v[Matrix.MSCALE_X], d.getFocusX(), d.getFocusY());
                keepInView();
                if (zoomListener != null) zoomListener.onZoomChanged(TouchAsyncImageView.this, scale / fitScale);
                return true;
            }
        });
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    /** True unless the image is zoomed wider than the view. */
    public boolean isScaledWithinWidth() {
        RectF r = shownRect();
        return r == null || r.width() <= getWidth() + 1;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setScaleType(ScaleType.MATRIX);
        super.setImageBitmap(bm);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (shownRect() == null) return super.onTouchEvent(ev);
        scaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && panning && !scaleDetector.isInProgress() && !isScaledWithinWidth()) {
            matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
            keepInView();
        }
        panning = ev.getPointerCount() == 1 && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP;
        lastX = ev.getX();
        lastY = ev.getY();
        return true;
    }

    /** Where the bitmap is drawn under the zoom matrix, or null when no matrix-scaled image is shown. */
    private RectF shownRect() {
        Drawable d = getDrawable();
        if (d == null || getScaleType() != ScaleType.MATRIX || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    private void fit() {
        Drawable d = getDrawable();
        if (shownRect() == null || getWidth() == 0 || getHeight() == 0) return;
        fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(fitScale, fitScale);
        keepInView();
    }

    /** Centres the image on an axis where it fits, otherwise keeps the view covered. */
    private void keepInView() {
        RectF r = shownRect();
        if (r == null) return;
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        return end - start <= size ? (size - end - start) / 2 : start > 0 ? -start : end < size ? size - end : 0;
    }
}
