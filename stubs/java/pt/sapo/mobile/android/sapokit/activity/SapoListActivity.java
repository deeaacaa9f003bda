// Stand-in for SapoKit's SapoListActivity: ListActivity with the same placeholder ad banner as SapoActivity.
package pt.sapo.mobile.android.sapokit.activity;

import android.app.ListActivity;
import android.widget.TextView;

import pt.sapo.mobile.android.sapokit.annotation.AdBanner;

public class SapoListActivity extends ListActivity {
    private TextView mBanner;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (getClass().isAnnotationPresent(AdBanner.class)) mBanner = SapoActivity.showBanner(this, mBanner);
    }
}
