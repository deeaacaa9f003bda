/*
 * Supplies the generic widget configuration screen with what is specific to the news widget: the
 * provider class, the category key and name array resources, where the chosen category is stored
 * and how the news service is started. getUpdateIntent and saveChosenCategory both derive the same
 * preferences name from the provider component and the widget id. Because of this, the intent
 * points the service at the file where the category was written.
 */
package ao.unitel.android.banca.latest.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.Settings;
import ao.unitel.android.banca.appwidget.NewsWidgetService;
import ao.unitel.android.banca.appwidget.WidgetConfigurationActivity;

public class LatestNewsWidgetConfigure extends WidgetConfigurationActivity {

	/* (non-Javadoc)
	 * @see ao.unitel.android.banca.appwidget.WidgetConfigurationActivity#getWidgetProviderClass()
	 */
	@Override
	protected Class<?> getWidgetProviderClass() {
		return LatestNewsWidgetProvider.class;
	}

	/* (non-Javadoc)
	 * @see ao.unitel.android.banca.appwidget.WidgetConfigurationActivity#getCategoriesKeysRes()
	 */
	@Override
	protected int getCategoriesKeysRes() {
		return R.array.news_categories_keys_widgets;
	}

	/* (non-Javadoc)
	 * @see ao.unitel.android.banca.appwidget.WidgetConfigurationActivity#getCategoriesNamesRes()
	 */
	@Override
	protected int getCategoriesNamesRes() {
		return R.array.news_categories_names_widgets;
	}

	/* (non-Javadoc)
	 * @see ao.unitel.android.banca.appwidget.WidgetConfigurationActivity#getUpdateIntent()
	 */
	@Override
	protected Intent getUpdateIntent() {
		Intent updateIntent = new Intent(this, NewsWidgetService.class);
		Bundle extras = new Bundle();
		extras.putInt("appWidgetId", getAppWidgetId());
		// The step sent here is 0, whereas the provider's periodic update sends 1 and its buttons
		// send 1 or -1.
		extras.putInt("next", 0);
		// The component is built from getWidgetProviderClass, so it is always the base
		// LatestNewsWidgetProvider, even for the general news subclass.
		ComponentName componentName = new ComponentName(getApplicationContext(), getWidgetProviderClass());
		extras.putString("preferencesName", LatestNewsWidgetProvider.getPreferencesName(componentName, getAppWidgetId()));
		extras.putInt("update_feed", NewsWidgetService.NEWS_UPDATE);
		updateIntent.putExtras(extras);
		return updateIntent;
	}

	/* (non-Javadoc)
	 * @see ao.unitel.android.banca.appwidget.WidgetConfigurationActivity#saveChosenCategory(java.lang.String)
	 */
	@Override
	protected void saveChosenCategory(String whichFeed) {
		ComponentName componentName = new ComponentName(getApplicationContext(), getWidgetProviderClass());
		String prefName = LatestNewsWidgetProvider.getPreferencesName(componentName, getAppWidgetId());
		SharedPreferences sharedPreferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stored per widget, under that widget's own preferences file.
		editor.putString("prf_pub_category", whichFeed);
		// commit writes synchronously and only returns once the value is stored.
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see ao.unitel.android.banca.appwidget.WidgetConfigurationActivity#saveUpdateTime()
	 */
	@Override
	protected void saveUpdateTime() {
		// This timestamp lives in the app-wide Settings, so it is shared by all widgets rather
		// than kept per widget.
		Settings.setNewsLastUpdateTime(getApplicationContext());
	}

}
