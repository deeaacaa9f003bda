// Stand-in for the SAPO kit's AwesomeGallery: a ViewGroup paging horizontally through an Adapter, one page
// (the adapter's getView result) per item. Swipes change the page, taps report item clicks.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

public class AwesomeGallery extends ViewGroup {

    public interface OnItemSelectedListener {
        void onItemSelected(ViewGroup parent, View view, int position, long id);

        void onNothingSelected(ViewGroup parent);
    }

    public interface OnItemClickListener {
        void onItemClick(ViewGroup parent, View view, int position, long id);
    }

    private final SparseArray<View> pages = new SparseArray<>();
    private final int touchSlop, flingVelocity;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = getCount();
            selected = count == 0 ? -1 : Math.max(0, Math.min(selected, count - 1));
            populate(true);
            post(AwesomeGallery.this::fireSelected);
        }

        // Invalidated data (a cursor being closed, maybe by its finalizer) is not read, as in
        // AdapterView; the next onChanged repopulates.
        @Override
        public void onInvalidated() {
        }
    };
    private Adapter adapter;
    private OnItemSelectedListener selectedListener;
    private OnItemClickListener clickListener;
    private VelocityTracker velocity;
    private int selected = -1, notified = Integer.MIN_VALUE, offset;
    private boolean touchEnabled = true, dragging;
    private float downX, downY;

    public AwesomeGallery(Context context) {
        this(context, null);
    }

    public AwesomeGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AwesomeGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        flingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(Adapter a) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = a;
        if (a != null) a.registerDataSetObserver(observer);
        pages.clear();
        removeAllViewsInLayout();
        selected = getCount() > 0 ? 0 : -1;
        notified = Integer.MIN_VALUE;
        populate(false);
        post(this::fireSelected);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setSelection(int position) {
        if (getCount() == 0) return;
        selected = Math.max(0, Math.min(position, getCount() - 1));
        populate(false);
        post(this::fireSelected);
    }

    public int getSelectedItemPosition() {
        return selected;
    }

    public Object getSelectedItem() {
        return selected < 0 ? null : adapter.getItem(selected);
    }

    public long getSelectedItemId() {
        return selected < 0 ? AdapterView.INVALID_ROW_ID : adapter.getItemId(selected);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void moveToNext() {
        if (selected >= 0 && selected < getCount() - 1) moveTo(selected + 1);
    }

    public void moveToPrev() {
        if (selected > 0) moveTo(selected - 1);
    }

    /** Replaces any listener set before. */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        selectedListener = listener;
        post(this::fireSelected);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    private void moveTo(int position) {
        selected = position;
        populate(false);
        fireSelected();
    }

    private void fireSelected() {
        if (selectedListener == null || selected == notified) return;
        notified = selected;
        if (selected < 0) {
            selectedListener.onNothingSelected(this);
        } else {
            selectedListener.onItemSelected(this, pages.get(selected), selected, adapter.getItemId(selected));
        }
    }

    /** Keeps the pages of the selected item and its neighbours; rebind asks the adapter for all of them again. */
    private void populate(boolean rebind) {
        SparseArray<View> old = pages.clone();
        pages.clear();
        offset = 0;
        int count = getCount();
        for (int p = Math.max(0, selected - 1); selected >= 0 && p <= Math.min(count - 1, selected + 1); p++) {
            View v = old.get(p);
            if (v != null && !rebind) pages.put(p, v);
        }
        List<View> spare = new ArrayList<>();
        for (int i = 0; i < old.size(); i++) {
            if (pages.get(old.keyAt(i)) == null && (!rebind || old.keyAt(i) < selected - 1 || old.keyAt(i) > selected + 1)) spare.add(old.valueAt(i));
        }
        for (int p = Math.max(0, selected - 1); selected >= 0 && p <= Math.min(count - 1, selected + 1); p++) {
            if (pages.get(p) != null) continue;
            View convert = rebind && old.get(p) != null ? old.get(p) : spare.isEmpty() ? null : spare.remove(0);
            pages.put(p, adapter.getView(p, convert, this));
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (pages.indexOfValue(getChildAt(i)) < 0) removeViewInLayout(getChildAt(i));
        }
        for (int i = 0; i < pages.size(); i++) {
            View v = pages.valueAt(i);
            if (v.getParent() == this) continue;
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            LayoutParams lp = v.getLayoutParams();
            addViewInLayout(v, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int h = resolveSize(measurePages(w, heightSpec), heightSpec);
        setMeasuredDimension(w, h);
        measurePages(w, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    private int measurePages(int w, int heightSpec) {
        int h = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightSpec);
            h = Math.max(h, getChildAt(i).getMeasuredHeight());
        }
        return h;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placePages();
    }

    private void placePages() {
        for (int i = 0; i < pages.size(); i++) {
            int x = (pages.keyAt(i) - selected) * getWidth() + offset;
            pages.valueAt(i).layout(x, 0, x + getWidth(), getHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && dragging) {
            offset = (int) (ev.getX() - downX);
            if (offset > 0 && selected <= 0 || offset < 0 && selected >= getCount() - 1) offset /= 3;
            placePages();
        } else if (action == MotionEvent.ACTION_UP && dragging) {
            velocity.computeCurrentVelocity(1000);
            float v = velocity.getXVelocity();
            int target = selected;
            if (offset < 0 && (offset < -getWidth() / 4 || v < -flingVelocity)) target++;
            if (offset > 0 && (offset > getWidth() / 4 || v > flingVelocity)) target--;
            if (target != selected && target >= 0 && target < getCount()) moveTo(target);
        } else if (action == MotionEvent.ACTION_UP && clickListener != null && selected >= 0
                && Math.abs(ev.getX() - downX) <= touchSlop && Math.abs(ev.getY() - downY) <= touchSlop) {
            playSoundEffect(SoundEffectConstants.CLICK);
            clickListener.onItemClick(this, pages.get(selected), selected, adapter.getItemId(selected));
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            offset = 0;
            placePages();
        }
        return true;
    }

    /** Starts a drag on a clear horizontal one-finger move, taking the gesture from scrolling parents. */
    private void track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocity == null) velocity = VelocityTracker.obtain();
            velocity.clear();
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        }
        if (velocity != null) velocity.addMovement(ev);
        float dx = Math.abs(ev.getX() - downX);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && touchEnabled && ev.getPointerCount() == 1
                && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            downX = ev.getX();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
