/*
 * Gives the layout a named WebView subclass; the three constructors only forward to WebView, so
 * the view behaves as the platform's and is set up by whoever inflates it.
 */
package ao.unitel.android.banca.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The news detail web view (layout news_detail, R.id.web_news_detail). NewsDetailActivity configures
 * it; no behaviour is added here.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context) {
		super(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
