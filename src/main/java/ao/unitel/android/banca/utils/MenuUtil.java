package ao.unitel.android.banca.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ao.unitel.android.banca.R;
import ao.unitel.android.banca.Settings;
import ao.unitel.android.banca.activity.CoversGalleryActivity;
import ao.unitel.android.banca.activity.CoversPreviewActivity;
import ao.unitel.android.banca.activity.FavCoversGalleryActivity;
import ao.unitel.android.banca.activity.MediaActivity;
import ao.unitel.android.banca.activity.NewsActivity;
import ao.unitel.android.banca.activity.NewsDetailActivity;
import ao.unitel.android.banca.activity.PhotoDetailActivity;
import ao.unitel.android.banca.activity.PhotoGalleryActivity;
import pt.sapo.mobile.android.sapokit.about.aspect.AboutInsertion;

/**
 * Builds the options menu from main_menu. That resource must contain the four item ids used below,
 * or findItem returns null and the calls on it throw.
 */
public class MenuUtil {
		
	public static void buildMenu(Menu menu, Activity activity) {
		
		// The About item that @AboutInjection on the caller's onCreateOptionsMenu asks for.
		AboutInsertion.insertAbout(activity, menu);
		MenuInflater inflater = activity.getMenuInflater();
		
		// Inflate the menu XML resource.
		inflater.inflate(R.menu.main_menu, menu);
		
		// if current view is News (or news detail) disable the options in menu
		// else add to the intent the main news view 
		if (activity instanceof  NewsActivity || activity instanceof  NewsDetailActivity) {
			
			// News detail belongs to the news section, so the news entry is disabled there as
			// well.
			MenuItem newsItem = menu.findItem(R.id.menu_item_news);
			newsItem.setEnabled(false);
		} else {
			
			MenuItem newsItem = menu.findItem(R.id.menu_item_news);
			Intent newsIntent = new Intent(activity, NewsActivity.class);
			// avoid history
			newsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newsItem.setIntent(newsIntent);
		}
		
		// if current view is CoversPreviewActivity(or Gallery) disable the options in menu
		// else add to the intent the main CoversPreviewActivity view 
		if (activity instanceof  CoversPreviewActivity || activity instanceof CoversGalleryActivity 
				|| activity instanceof FavCoversGalleryActivity) {
			
			MenuItem coversItem = menu.findItem(R.id.menu_item_covers);
			coversItem.setEnabled(false);
		} else {
			
			MenuItem coversItem = menu.findItem(R.id.menu_item_covers);
			Intent coversIntent = new Intent(activity, CoversPreviewActivity.class);
			// avoid history
			coversIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			coversItem.setIntent(coversIntent);
		}
		
		// if current view is MediaActivity(or photo gallery / detail) disable the options in menu
		// else add to the intent the main MediaActivity view 
		if (activity instanceof  MediaActivity || activity instanceof PhotoGalleryActivity 
				|| activity instanceof PhotoDetailActivity) {
			
			MenuItem multimediaItem = menu.findItem(R.id.menu_item_multimedia);
			multimediaItem.setEnabled(false);
		} else {
			
			MenuItem multimediaItem = menu.findItem(R.id.menu_item_multimedia);
			Intent multimediaIntent = new Intent(activity, MediaActivity.class);
			// avoid history
			multimediaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			multimediaItem.setIntent(multimediaIntent);
		}
		
		// if current view is Setting disable the options in menu
		// else add to the intent the Setting view
		if (activity instanceof  Settings) {
			
			MenuItem settingsItem = menu.findItem(R.id.menu_item_settings);
			settingsItem.setEnabled(false);
		} else {
			
			MenuItem settingsItem = menu.findItem(R.id.menu_item_settings);
			Intent settingsIntent = new Intent(activity, Settings.class);
			// avoid history
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			settingsItem.setIntent(settingsIntent);
		}
	}
}
