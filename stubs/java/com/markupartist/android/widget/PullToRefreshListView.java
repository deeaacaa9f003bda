// Stand-in for Johan Nilsson's android-pulltorefresh PullToRefreshListView: a ListView whose header refreshes on tap or pull-down.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private View header, image, progress;
    private TextView text, updatedAt;
    private int headerTop, baseHeight;
    private float anchorY = -1;
    private boolean release, refreshing;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        header = LayoutInflater.from(context).inflate(res("pull_to_refresh_header", "layout"), this, false);
        text = header.findViewById(res("pull_to_refresh_text", "id"));
        image = header.findViewById(res("pull_to_refresh_image", "id"));
        progress = header.findViewById(res("pull_to_refresh_progress", "id"));
        updatedAt = header.findViewById(res("pull_to_refresh_updated_at", "id"));
        headerTop = header.getPaddingTop();
        header.setOnClickListener(v -> refresh());
        addHeaderView(header, null, false);
        resetHeader();
    }

    private int res(String name, String type) {
        // These resources are looked up by name in the app's own package, unlike the library,
        // which ships them itself. A missing one gives 0, and inflating layout 0 throws.
        return getResources().getIdentifier(name, type, getContext().getPackageName());
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** A null date hides the label. */
    public void setLastUpdated(CharSequence lastUpdated) {
        updatedAt.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
        updatedAt.setText(lastUpdated);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        setSelection(1);
    }

    /** Shows the refreshing state. */
    public void prepareForRefresh() {
        refreshing = true;
        release = false;
        header.setPadding(header.getPaddingLeft(), headerTop, header.getPaddingRight(), header.getPaddingBottom());
        image.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        text.setText(res("pull_to_refresh_refreshing_label", "string"));
    }

    public void onRefresh() {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void refresh() {
        if (!refreshing) {
            prepareForRefresh();
            onRefresh();
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        resetHeader();
        if (getFirstVisiblePosition() == 0) {
            invalidateViews();
            setSelection(1);
        }
    }

    private void resetHeader() {
        release = false;
        header.setPadding(header.getPaddingLeft(), headerTop, header.getPaddingRight(), header.getPaddingBottom());
        image.setRotation(0);
        image.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        text.setText(res("pull_to_refresh_tap_label", "string"));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (getFirstVisiblePosition() == 0 && header.getTop() >= 0) {
                if (anchorY < 0) {
                    anchorY = ev.getY();
                    baseHeight = header.getHeight();
                }
                int pull = (int) (ev.getY() - anchorY) / 2;
                header.setPadding(header.getPaddingLeft(), headerTop + Math.max(pull, 0), header.getPaddingRight(), header.getPaddingBottom());
                release = pull > baseHeight;
                // The arrow flips by setting its rotation at once, where the library turns it with
                // a rotate animation.
                image.setRotation(release ? 180 : 0);
                text.setText(res(release ? "pull_to_refresh_release_label" : "pull_to_refresh_pull_label", "string"));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            anchorY = -1;
            if (release && ev.getAction() == MotionEvent.ACTION_UP) {
                refresh();
            } else {
                resetHeader();
            }
            break;
        }
        return super.onTouchEvent(ev);
    }
}
