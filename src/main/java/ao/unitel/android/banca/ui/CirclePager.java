/*
 * Draws a row of page-indicator dots, centred horizontally and vertically in the view. The dot for
 * the current page is filled with the active colour and every other dot with the inactive colour.
 * Colours come from styled attributes, while radius and spacing come from dimension resources.
 * Each setter stores its value and calls postInvalidate(), so onDraw repaints from the latest
 * count and page. Nothing is drawn until onMeasure has recorded a non-zero size.
 */
package ao.unitel.android.banca.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ao.unitel.android.banca.R;

public class CirclePager extends View {
	private static final String TAG = "CirclePager";

	private Paint paintActive;
	private Paint paintInactive;
	private float radius;
	private float circleSpacing;

	/**
	 * Zero-based index of the highlighted dot.
	 */
	private int mCurrentPage;
	private int mPageCount;

	private int viewWidth;
	private int viewHeight;


	public CirclePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Both start at 0, so onDraw draws nothing until setPageCount() or setCurrentPage(int,
		// int) supplies a positive count.
		mPageCount = 0;
		mCurrentPage = 0;
		
		parseAttributes(attrs);
		
		
	}


	private void parseAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CirclePager);
		if(a != null) {
			
			// A colour that is not set in the layout defaults to 0x00000000, which is fully
			// transparent.
			int activeColor = a.getInt(R.styleable.CirclePager_activeColor, 0x00000000);
			int  inactiveColor = a.getInt(R.styleable.CirclePager_inactiveColor, 0x00000000);
			paintActive = new Paint();
			paintInactive = new Paint();
			paintActive.setColor(activeColor);
			paintInactive.setColor(inactiveColor);
			// Radius and spacing are read from resources, not from the styled attributes.
			radius = getResources().getDimension(R.dimen.circle_radius);
			circleSpacing = getResources().getDimension(R.dimen.circle_spacing);
			a.recycle();
		}
	}
	
	public void setPageCount(int pages){
		mPageCount = pages;
		// postInvalidate() queues a redraw and, unlike invalidate(), may be called off the UI
		// thread.
		postInvalidate();
	}
	
	public void setCurrentPage(int currentPage){
		mCurrentPage = currentPage;
		postInvalidate();
	}
	
	/**
	 * Sets both values before a single redraw, so no frame is painted with a mismatched pair.
	 */
	public void setCurrentPage(int currentPage, int pages){
		mPageCount = pages;
		mCurrentPage = currentPage;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Stores the spec sizes rather than the resolved measured size. For an AT_MOST spec this
		// is the upper bound.
		this.viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		this.viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		// An index equal to mPageCount passes this check; the loop then finds no matching dot and
		// all dots draw inactive.
		if (mPageCount <= 0 || mCurrentPage < 0
						|| mCurrentPage > mPageCount) {
			return;
		}

		
		// Zero until onMeasure runs, which avoids centring against an unknown size.
		if(viewWidth == 0 || viewHeight == 0) return;

		
		// Row width is count diameters plus count-1 gaps. With radius 5, spacing 4, 3 pages and
		// width 100: 14*2+10 = 38, so the row's left edge is 50-19 = 31 and the first centre is
		// one radius further, 36. Note that viewWidth/2 uses integer division.
		float initialX = (viewWidth / 2)
				- ((((radius * 2) + circleSpacing)
				* (mPageCount - 1) + (radius * 2)) / 2);

		// Integer division: a height of 25 puts the row at y = 12.
		float initialY = viewHeight/2;
		
		float x = initialX + radius;
		float y = initialY;
		
		for (int i = 0; i < mPageCount; i++) {
			if (mCurrentPage == i) {
				canvas.drawCircle(x, y, radius, paintActive);
			} else {
				canvas.drawCircle(x, y, radius, paintInactive);
			}
			// Advances one diameter plus one gap. With radius 5 and spacing 4, the centres are 36,
			// 50 and 64.
			x += (radius * 2) + circleSpacing;
		}
		
	}

}
