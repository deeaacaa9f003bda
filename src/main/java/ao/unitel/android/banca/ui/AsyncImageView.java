/*
 * Gives layouts a concrete image view over the kit's abstract asynchronous image view; each
 * constructor only passes its arguments on, so all loading behaviour comes from the parent class.
 */
package ao.unitel.android.banca.ui;

import android.content.Context;
import android.util.AttributeSet;

import pt.sapo.mobile.android.sapokit.ui.widget.AbstractAsyncImageView;

/**
 * The app's image view for list and grid thumbnails: the SAPO kit's asynchronous, cached URL loader.
 */
public class AsyncImageView extends AbstractAsyncImageView {

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
