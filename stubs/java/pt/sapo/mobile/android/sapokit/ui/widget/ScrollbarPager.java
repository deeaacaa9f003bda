// Stand-in for the SAPO kit's ScrollbarPager: a thin horizontal bar whose handle marks the current page.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ao.unitel.android.banca.R;

public class ScrollbarPager extends View {

    private Drawable handle;
    private int page, pageCount;

    public ScrollbarPager(Context context) {
        this(context, null);
    }

    public ScrollbarPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollbarPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            handle = context.getDrawable(R.drawable.scrollbar_handle_horizontal);
        } catch (Resources.NotFoundException e) {
            handle = new ColorDrawable(Color.GRAY);
        }
    }

    public void setCurrentPage(int page, int pageCount) {
        this.page = page;
        this.pageCount = pageCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0 || page < 0 || page >= pageCount) return;
        float w = (float) getWidth() / pageCount;
        handle.setBounds((int) (page * w), 0, (int) ((page + 1) * w), getHeight());
        handle.draw(canvas);
    }
}
