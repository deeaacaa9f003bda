// Stand-in for SapoKit's AboutCommons: loads sapokit_about_url into the About activity's WebView and offers a share item.
package pt.sapo.mobile.android.sapokit.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutCommons {
    private final Activity mActivity;
    private final WebView mWebView;

    public AboutCommons(Activity activity) {
        mActivity = activity;
        mWebView = (WebView) activity.findViewById(id(activity, "webviewAbout", "id"));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ((AboutInterface) mActivity).startRefreshAnimation();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                stopRefreshAnimation();
            }
        });
        mWebView.loadUrl(string(activity, "sapokit_about_url"));
    }

    /** The app's resource id by name (the kit has no R of its own here). */
    static int id(Context c, String name, String type) {
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    static String string(Context c, String name) {
        return c.getString(id(c, name, "string"));
    }

    public void stopRefreshAnimation() {
        ((AboutInterface) mActivity).stopRefreshAnimation();
    }

    public void clearWebView() {
        mWebView.stopLoading();
        mWebView.clearHistory();
        mWebView.clearCache(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, string(mActivity, "sapokit_about_share_title"))
                .putExtra(Intent.EXTRA_TEXT, string(mActivity, "sapokit_about_share_body"));
        menu.add(string(mActivity, "sapokit_about_share_title"))
                .setIntent(Intent.createChooser(send, string(mActivity, "sapokit_about_share_chooser")));
        return true;
    }
}
