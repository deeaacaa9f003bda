/*
 * Extends TouchAsyncImageView to load through a shared HTTP client, choose request sizes for
 * thumbnails, and switch scale type by source. Resource images are shown CENTER_INSIDE. Downloaded
 * bitmaps use MATRIX with the inherited matrix, so the touch-driven transform applies to them. The
 * width and height getters use the same rules on their own axis.
 */
package ao.unitel.android.banca.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import ao.unitel.android.banca.utils.MyHttpClientConfiguration;

import org.apache.http.client.HttpClient;

import pt.sapo.mobile.android.sapokit.http.MyHttpClient;
import pt.sapo.mobile.android.sapokit.ui.widget.ImageSizeLimitsConfiguration;
import pt.sapo.mobile.android.sapokit.ui.widget.TouchAsyncImageView;

public class MyTouchAsyncImageView extends TouchAsyncImageView{

	public MyTouchAsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.CENTER_INSIDE);
	}

	public MyTouchAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setScaleType(ScaleType.CENTER_INSIDE);
	}

	private static final int MAX_IMAGE_DIM = 1200;

	@Override
	public HttpClient getHttpClient() {
		// The client comes from MyHttpClient, configured from the application context, rather than
		// from the superclass.
		return MyHttpClient.getInstance(MyHttpClientConfiguration.getInstance(getContext().getApplicationContext())).getHttpClient();
	}
	
	@Override
	protected int getThumbsImageWidth() {
		// An explicit imageWidth wins. If askThumbsImageSizeFlag is set and the view is laid out,
		// the view width is used. Otherwise icon mode halves the configured larger size, and safe
		// mode doubles it capped at 1200. Failing both, the view width is used even when it is 0
		// or less.
		int largerSize;
		if (imageWidth>0) {
			largerSize = imageWidth;
		} else {
			largerSize = ImageSizeLimitsConfiguration.getInstance(getContext().getApplicationContext()).getLargerSize();
			int viewWidth = getWidth();
			if (!askThumbsImageSizeFlag || viewWidth<=0 ) {
				if (thumbsIconFlag) {
					largerSize = 1 * largerSize / 2;
				} else if(thumbsSafeFlag) {
					// With a configured larger size of 800, icon mode gives 400, and safe mode
					// gives min(1200, 1600) = 1200.
					largerSize = Math.min(MAX_IMAGE_DIM, 2*largerSize);
				} else {
					largerSize = viewWidth;
				}
			} else {
				largerSize = viewWidth;
			}
		}
		return largerSize;
	}
	
	@Override
	protected int getThumbsImageHeight() {
		// Same precedence as the width getter, applied to imageHeight and the view height.
		int largerSize;
		if (imageHeight>0) {
			largerSize = imageHeight;
		} else {
			largerSize = ImageSizeLimitsConfiguration.getInstance(getContext().getApplicationContext()).getLargerSize();
			int viewHeight = getHeight();
			if (!askThumbsImageSizeFlag || viewHeight<=0 ) {
				if (thumbsIconFlag) {
					largerSize = 1 * largerSize / 2;
				} else if(thumbsSafeFlag) {
					largerSize = Math.min(MAX_IMAGE_DIM, 2*largerSize);
				} else {
					largerSize = viewHeight;
				}
			} else {
				largerSize = viewHeight;
			}
		}
		return largerSize;
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setScaleType(ScaleType.CENTER_INSIDE);
		super.setImageResource(resId);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Resetting MATRIX and the inherited matrix here means each new bitmap is drawn through
		// the current touch transform.
		super.setScaleType(ScaleType.MATRIX);
		super.setImageMatrix(matrix);
		super.setImageBitmap(bm);
	}
	
	@Override
	public void setSafeImageResource(int resId) {
		super.setScaleType(ScaleType.CENTER_INSIDE);
		super.setSafeImageResource(resId);
	}
	
	@Override
	protected void setSafeImageBitmap(Bitmap bm, String scaleType, int hiddenOverlay) {
		super.setScaleType(ScaleType.MATRIX);
		super.setImageMatrix(matrix);
		// The scale type and overlay passed in are replaced with null and 0.
		super.setSafeImageBitmap(bm, null, 0);
	}
}
