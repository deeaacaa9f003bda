/*
 * Runs the settings screen: it shows preferences from an XML resource and keeps the widget
 * schedule and rotation values in a separate named store, PREFS_NAME, which other code reads
 * through this class's static helpers. Each preference gets a click or change listener that opens
 * a picker or dialog, writes the result to that store, and then reschedules the covers alarm or
 * resets the matching widgets. Cover update time and news update frequency are stored as int
 * minutes; the two rotation intervals are stored as long milliseconds. The static methods schedule
 * a daily covers refresh with AlarmManager and record last-update timestamps against any Context.
 * onCreate must load the XML before the setup methods run, because each one looks up its
 * preference by key.
 */
package ao.unitel.android.banca;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import ao.unitel.android.banca.appwidget.CoversWidgetService;
import ao.unitel.android.banca.appwidget.WidgetConfiguration;
import ao.unitel.android.banca.covers.widget.CoversWidgetProvider;
import ao.unitel.android.banca.latest.widget.LatestNewsWidgetProvider;
import ao.unitel.android.banca.model.HighlightArchive;
import ao.unitel.android.banca.model.HighlightMostViewed;
import ao.unitel.android.banca.model.HighlightNormal;
import ao.unitel.android.banca.model.MediaHighlight;
import ao.unitel.android.banca.model.NewsArchive;
import ao.unitel.android.banca.model.NewsMostSeen;
import ao.unitel.android.banca.model.NewsNormal;
import ao.unitel.android.banca.model.NewsSearch;
import ao.unitel.android.banca.model.PhotoGallery;
import ao.unitel.android.banca.model.PhotoGalleryContents;
import ao.unitel.android.banca.model.Publication;
import ao.unitel.android.banca.model.Video;
import ao.unitel.android.banca.utils.MenuUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import pt.sapo.mobile.android.sapokit.annotation.AboutInjection;
import pt.sapo.mobile.android.sapokit.common.AppInfoHelper;
import pt.sapo.mobile.android.sapokit.common.FileUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ActiveRecord;
import pt.sapo.mobile.android.sapokit.ui.widget.FrequencyPickerDialog;
import pt.sapo.mobile.android.sapokit.ui.widget.NumberPicker;
import pt.sapo.mobile.android.sapokit.widgets.WidgetsPendingIntentsManager;

public class Settings extends PreferenceActivity {
    private static final String TAG = "Settings";

    /**
     * Per-feed timestamp keys: a uri is appended to this prefix, so each feed gets its own key in
     * PREFS_NAME.
     */
    private static final String PRF_COVER_LASTUPDATE_TIME_PREFIX =
        "prf_covers_lastrun_time_";

    private static final String PRF_NEWS_LASTUPDATE_TIME_PREFIX =
        "prf_news_lastrun_time_";

    /**
     * Holds the wall-clock millis of the last covers refresh; setNewsstandUpdateTime reads it with
     * -1 meaning no refresh was ever recorded.
     */
    private static final String PRF_COVER_LASTUPDATE_TIME =
        "prf_covers_lastrun_time";

    /**
     * Holds the wall-clock millis of the last news refresh; getNewsLastUpdateTime reads it with 0
     * as the default.
     */
    private static final String PRF_NEWS_LASTUPDATE_TIME = "prf_news_lastrun_time";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used as the repeat interval of the covers
     * refresh alarm.
     */
    public static final long PRF_COVER_UPDATE_FREQUENCY_DEFAULT =
        1000 * 60 * 60 * 24;
    
    public static final String PRF_COVER_ROTATION_TIME = "prf_covers_rotation_time";
    
    /**
     * 1000 * 30 = 30,000 ms, so covers rotate every 30 seconds until the user picks another value.
     */
    public static final long PRF_COVER_ROTATION_TIME_DEFAULT = 1000*30;
    
    public static final String PRF_NEWS_ROTATION_FREQUENCY = "prf_news_rotation_frequency";
    
    /**
     * 20,000 ms, so news items rotate every 20 seconds by default.
     */
    public static final long PRF_NEWS_ROTATION_FREQUENCY_DEFAULT = 20000;
    
    public static final long PRF_GENERAL_COVER_ROTATION_TIME_DEFAULT = 1000*30;
    
    private static final String PRF_COVER_UPDATE_TIME = "prf_covers_update_time";
    
    /**
     * Minutes since midnight: 480 / 60 = 8 hours and 480 % 60 = 0 minutes, so the default refresh
     * runs at 8:00.
     */
    private static final int PRF_COVER_UPDATE_TIME_DEFAULT = 480;
    
    private static final String PRF_NEWS_UPDATE_FREQUENCY = "prf_news_update_frequency";
    
    /**
     * Measured in minutes, the same unit the news frequency picker writes back.
     */
    public static final int PRF_NEWS_UPDATE_FREQUENCY_DEFAULT = 30;
    
    /**
     * This key names both the checkbox in the XML and the boolean in PREFS_NAME that setupIsActive
     * keeps in step with it.
     */
    public static final String PRF_COVER_WIDGET_IS_ACTIVE = "prf_covers_widget_active";
    
    private static final String PRF_LOAD_FACTORY_DEFAULTS = "prf_load_factory_defaults";
    
    private WidgetConfiguration mWidgetConfiguration;

    private Calendar mTime;
    private DateFormat mDateFormat;
    
    private Preference mCoverUpdateTime;
    
    private Preference mCoverRotationTime;
    
    private Preference mNewsUpdateFrequency;

    private Preference mNewsRotationFrequency;
    
    private CheckBoxPreference mCoverWidgetIsActive;
    private Preference mLoadFactoryDefaults;
    
	/**
	 * Evaluates to the package name followed by ".ApplicationSettings", the store file that every
	 * read and write in this class uses.
	 */
	public static final String PREFS_NAME = Settings.class.getPackage().getName() + ".ApplicationSettings";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the setup calls below; until the XML is loaded, findPreference returns
        // null and each setup method would fail when it adds a listener.
        addPreferencesFromResource(R.xml.settings);
        mWidgetConfiguration = new WidgetConfiguration();
        
        SimpleTimeZone utcTz = new SimpleTimeZone(0, TimeZone.getDefault().getID());
        mTime = Calendar.getInstance(utcTz);
        mTime.setLenient(false);
        
        mDateFormat = new SimpleDateFormat("H:mm:ss");
        mDateFormat.setTimeZone(utcTz);
        mDateFormat.setLenient(false);
        
        setLoadDefaultSettings();
        setupIsActive();
        setCoverUpdateTime();
        setCoverRotationTime();
        setNewsUpdateFrequency();
        setNewsRotationFrequency();

    }

    /**
     * Static so that code without this activity gets the same default that setupIsActive computes
     * inline for the checkbox.
     */
    public static boolean getPreferenceCoverWidgetIsActiveDefault(Context ctx) {
        /*
         * The newsstand is active by default unless installed as a system app
         */
        return !AppInfoHelper.isSystem(ctx);
    }

    private void setupIsActive() {
        boolean defaultValue = !AppInfoHelper.isSystem(this);
        Log.i(TAG, "setupIsActive: defaultValue = " + defaultValue);
        
        // A stored value overrides the system-app default; the default applies only while the key
        // is absent, for example just after a factory reset.
        defaultValue = getSharedPreferences(PREFS_NAME, 0).getBoolean(
            PRF_COVER_WIDGET_IS_ACTIVE, defaultValue);

        mCoverWidgetIsActive = (CheckBoxPreference) findPreference(PRF_COVER_WIDGET_IS_ACTIVE);
        // The box shows the value the widgets read from PREFS_NAME (or the default). That store is
        // separate from the preference manager's own, which is why the listener mirrors changes
        // there.
        mCoverWidgetIsActive.setChecked(defaultValue);

        mCoverWidgetIsActive.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(
                            Preference preference, Object newValue) {
                        Log.i(TAG, "changing isActive to " + newValue);
                        getSharedPreferences(PREFS_NAME, 0).edit().
                            putBoolean(PRF_COVER_WIDGET_IS_ACTIVE,
                                       (Boolean) newValue).commit();
                        // Returning true accepts the change, so the checkbox updates its own
                        // checked state as well as the copy written above.
                        return true;
                    }
                });

    }

    /**
     * Wires the factory reset entry: a click opens a confirmation dialog, and only the positive
     * button clears anything.
     */
    private void setLoadDefaultSettings(){
        mLoadFactoryDefaults  = findPreference(PRF_LOAD_FACTORY_DEFAULTS);
        mLoadFactoryDefaults.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {

                final Context ctx = preference.getContext();

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(preference.getTitle());
                builder.setMessage(R.string.settings_factory_defaults_detail);
                builder.setCancelable(true);
                // A null listener means "no" just closes the dialog and leaves all data untouched.
                builder.setNegativeButton(android.R.string.no, null);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Removes every stored row of each model type, so lists and widgets have
                        // no cached content until the next fetch.
                        ActiveRecord.delete(HighlightNormal.class);
                        ActiveRecord.delete(HighlightArchive.class);
                        ActiveRecord.delete(HighlightMostViewed.class);
                        
                        ActiveRecord.delete(NewsSearch.class);
                        ActiveRecord.delete(NewsNormal.class);
                        ActiveRecord.delete(NewsMostSeen.class);
                        ActiveRecord.delete(NewsArchive.class);
                        ActiveRecord.delete(Publication.class);
                        ActiveRecord.delete(MediaHighlight.class);
                        
                        ActiveRecord.delete(PhotoGalleryContents.class);
                        ActiveRecord.delete(PhotoGallery.class);
                        ActiveRecord.delete(Video.class);
                        // Removes the files in the app cache directory as well, so media cached on
                        // disk goes with the records.
                        FileUtils.delete(Settings.this.getCacheDir());

                        /* Clear the preference manager's preferences */
                        Settings.this.getPreferenceManager().getSharedPreferences().edit().clear().commit();

                        /* Clear the application settings */
                        Settings.this.getSharedPreferences(PREFS_NAME, 0).edit().clear().commit();
                        
                        // Runs after both stores are cleared, so the widgets restart and read
                        // defaults instead of the values that were just removed.
                        WidgetsPendingIntentsManager.getInstance(mWidgetConfiguration).startAllWidgets(Settings.this);
                    }
                });
                
                builder.create().show();
                
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
    
    private void setCoverUpdateTime(){
    	mCoverUpdateTime = findPreference(PRF_COVER_UPDATE_TIME);
    	
    	mCoverUpdateTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
    			// The stored value is minutes since midnight; for example, the default 480
    			// pre-fills the picker at 8 hours and 0 minutes.
    			int prefTime = mCoverUpdateTime.getContext().getSharedPreferences(PREFS_NAME, 0).getInt(PRF_COVER_UPDATE_TIME, PRF_COVER_UPDATE_TIME_DEFAULT);
    			int prefTimeHours = prefTime/60;
    			int prefTimeMinutes = prefTime%60;
    			
                // The last argument, true, opens the picker in 24-hour mode, so hourOfDay runs
                // 0–23 and matches the minutes-since-midnight encoding.
                final TimePickerDialog timeDialog = new TimePickerDialog(Settings.this, 
                		new TimePickerDialog.OnTimeSetListener() {

                			@Override
                			public void onTimeSet(TimePicker view, int hourOfDay,
                					int minute) {

                				// Storing the time and rescheduling the alarm happen together
                				// there, so the new time applies without waiting for the next
                				// reschedule.
                				actionSetCoversUpdateTime(mCoverUpdateTime, hourOfDay, minute);
                			}

                }, prefTimeHours,
                prefTimeMinutes, 
                true);
                
                timeDialog.setTitle(R.string.settings_covers_update_detail);
                timeDialog.show();

                return true;
    		}        	
    	});
    }
    
    private void setCoverRotationTime(){
    	mCoverRotationTime = findPreference(PRF_COVER_ROTATION_TIME);
    	mCoverRotationTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(final Preference preference) {
    			// Splits the stored milliseconds into whole minutes and leftover seconds; for
    			// example 90,000 gives 90,000 / 60,000 = 1 minute and (90,000 / 1000) % 60 = 30
    			// seconds, and the default 30,000 gives 0 minutes and 30 seconds.
    			long prefTime = preference.getContext().getSharedPreferences(PREFS_NAME, 0).getLong(PRF_COVER_ROTATION_TIME, PRF_COVER_ROTATION_TIME_DEFAULT);
    			int prefTimeMinutes = (int)prefTime/60000;
    			int prefTimeSeconds = (int)(prefTime/1000)%60;
    			
                final FrequencyPickerDialog timeDialog = new FrequencyPickerDialog(Settings.this, 
                		new FrequencyPickerDialog.OnFrequencySetListener() {
                           
							@Override
							public void onFrequencySet(NumberPicker numberPicker, NumberPicker numberPicker2, int minute, int seconds) {

                				actionSetCoversRotationTime(preference, minute, seconds);
                			}

                }, prefTimeMinutes,
                prefTimeSeconds);
                
                timeDialog.setTitle(R.string.settings_covers_rotation_detail);
                timeDialog.show();

                return true;
    		}        	
    	});
    }

    private void setNewsUpdateFrequency(){
    	mNewsUpdateFrequency = findPreference(PRF_NEWS_UPDATE_FREQUENCY);
		
		mNewsUpdateFrequency.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
    			// The time picker is used here for a duration, not a clock time: hours and minutes
    			// are taken from a stored total in minutes, so the default 30 shows as 0 h 30 m.
    			int prefTime = mNewsUpdateFrequency.getContext().getSharedPreferences(PREFS_NAME, 0).getInt(PRF_NEWS_UPDATE_FREQUENCY, 30);
    			int prefTimeHours = prefTime/60;
    			int prefTimeMinutes = prefTime%60;
    			
                final TimePickerDialog timeDialog = new TimePickerDialog(Settings.this, 
                		new TimePickerDialog.OnTimeSetListener() {

                			@Override
                			public void onTimeSet(TimePicker view, int hourOfDay,
                					int minute) {

    	    					// Writes the total back in minutes; for example 1 h 15 m becomes 1
    	    					// * 60 + 15 = 75.
    	    					mNewsUpdateFrequency.getContext().getSharedPreferences(PREFS_NAME, 0).edit().putInt(PRF_NEWS_UPDATE_FREQUENCY, hourOfDay*60+minute).commit();
                			}

                }, prefTimeHours,
                prefTimeMinutes, 
                true);
                
            	timeDialog.setTitle(getString(R.string.settings_news_update_detail));
                timeDialog.show();

                // Find the dialog's TimePicker to update the title as the value changes
                final TimePicker timePicker = findLayout(timeDialog.findViewById(android.R.id.content), TimePicker.class);
                // If no TimePicker is found in the dialog's views, no listener is added and the
                // title keeps the fixed detail text set above.
                if (timePicker != null)
                    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                        @Override
                        public void onTimeChanged(android.widget.TimePicker timePicker, int hour, int minute) {
                            // Zero hours are left out of the title: 0 h 30 m shows "30m" and 1 h 5
                            // m shows "1h 5m".
                            String title = "";
                            if (hour != 0)
                                title += hour + "h ";
                            title += minute + "m";
                            timeDialog.setTitle(title);
                        }
                    });
                
                return true;
    		}        	
    	});
    }

    private void setNewsRotationFrequency(){
    	mNewsRotationFrequency = findPreference(PRF_NEWS_ROTATION_FREQUENCY);
		
		mNewsRotationFrequency.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(final Preference preference) {
    			// Same millisecond split as the covers rotation: the default 20,000 gives 0
    			// minutes and 20 seconds.
    			long prefTime = preference.getContext().getSharedPreferences(PREFS_NAME, 0).getLong(PRF_NEWS_ROTATION_FREQUENCY, PRF_NEWS_ROTATION_FREQUENCY_DEFAULT);
    			int prefTimeMinutes = (int)prefTime/60000;
    			int prefTimeSeconds = (int)(prefTime/1000)%60;
    			
                final FrequencyPickerDialog timeDialog = new FrequencyPickerDialog(Settings.this, 
                		new FrequencyPickerDialog.OnFrequencySetListener() {
                           
							@Override
							public void onFrequencySet(NumberPicker numberPicker, NumberPicker numberPicker2, int minute, int seconds) {
								// Converts the picked values to milliseconds; for example 0
								// minutes and 20 seconds gives (0 * 60 + 20) * 1000 = 20,000.
								long time = (minute * 60 + seconds) * 1000;
                				preference.getContext().getSharedPreferences(PREFS_NAME, 0).edit().putLong(PRF_NEWS_ROTATION_FREQUENCY, time).commit();
							    // Resets only the latest-news widgets, so they restart with the
							    // interval just stored.
							    WidgetsPendingIntentsManager.getInstance(mWidgetConfiguration).resetAllWidget(Settings.this, LatestNewsWidgetProvider.class);
                			}

                }, prefTimeMinutes,
                prefTimeSeconds);
                
                timeDialog.setTitle(getString(R.string.settings_news_rotation_detail));
                timeDialog.show();

                return true;
    		}        	
    	});
    }

	/**
	 * Searches depth-first through the tree under view and returns the first view whose class is
	 * oneToFind or a subclass of it; returns null when view is null or nothing matches.
	 */
	@SuppressWarnings("unchecked")
	private <T> T findLayout(View view, Class<T> oneToFind) {
	    if (view == null)
	        return null;
	    // Checked before looking at children, so a ViewGroup that is itself a match is returned
	    // rather than one of its descendants.
	    if (oneToFind.isAssignableFrom(view.getClass()))
	        return (T) view;
	    if (ViewGroup.class.isAssignableFrom(view.getClass())) {
	        for (int i = 0, n = ((ViewGroup) view).getChildCount(); i < n; ++ i) {
	            View child = ((ViewGroup) view).getChildAt(i);
	            // Returns as soon as a child subtree yields a match, so a match found earlier in
	            // child order wins over later siblings.
	            T found = findLayout(child, oneToFind);
	            if (found != null)
	                return found;
	        }
	    }
	    return null;
	}

    /**
     * Stores the picked time as minutes since midnight, for example 7:30 as 7 * 60 + 30 = 450,
     * then schedules the alarm for today's date at that hour and minute with seconds set to 0.
     */
    private void actionSetCoversUpdateTime(Preference preference, int hourOfDay, int minute) {
            int preferenceCoverUpdateTime = hourOfDay*60+minute;			
	    preference.getContext().getSharedPreferences(Settings.PREFS_NAME, 0).edit().putInt(PRF_COVER_UPDATE_TIME, preferenceCoverUpdateTime).commit();
		Time coverUpdateSchedule = new Time();
			coverUpdateSchedule.setToNow();
			coverUpdateSchedule.hour = hourOfDay;
			coverUpdateSchedule.minute = minute;
			coverUpdateSchedule.second = 0;
			setCoversWidgetUpdateTime(preference.getContext(), coverUpdateSchedule);
    }

    /**
     * Stores the interval in milliseconds, for example 1 minute 30 seconds as 90,000, and then
     * resets the covers widgets so they rotate at the new pace.
     */
    private void actionSetCoversRotationTime(Preference preference, int minute, int seconds) {
            long time = (minute * 60 + seconds) * 1000;
            preference.getContext().getSharedPreferences(Settings.PREFS_NAME, 0).edit().putLong(PRF_COVER_ROTATION_TIME, time).commit();
            WidgetsPendingIntentsManager.getInstance(mWidgetConfiguration).resetAllWidget(Settings.this, CoversWidgetProvider.class);
    }

    /**
     * The request code 0 and the same service intent with FLAG_UPDATE_CURRENT give the same
     * PendingIntent each time, so setRepeating replaces any earlier covers alarm instead of adding
     * another one.
     */
    private synchronized static void setCoversWidgetUpdateTime(Context newsstand,
                                                               Time scheduled) {

        Time nowTime = new Time();
        nowTime.setToNow();
        
        
        Intent update = getCoversWidgetUpdateAllFeedIntent(newsstand);

        PendingIntent updateCoverWidgets = PendingIntent.getService(newsstand, 0, update, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager alarmManager = (AlarmManager) newsstand.getSystemService(Context.ALARM_SERVICE);

        // RTC runs on wall-clock time and does not wake the device; after the first trigger the
        // alarm repeats once a day.
        alarmManager.setRepeating(AlarmManager.RTC, scheduled.toMillis(true), PRF_COVER_UPDATE_FREQUENCY_DEFAULT, updateCoverWidgets);

    }

    /**
     * Builds the intent that starts CoversWidgetService with the "update_feed" extra set to
     * ALL_CATEGORY_UPDATE.
     */
    private static Intent getCoversWidgetUpdateAllFeedIntent(Context newsstand) {

        Intent updateCover = new Intent(newsstand, CoversWidgetService.class);
        Bundle extras = new Bundle();
        extras.putInt("update_feed", CoversWidgetService.ALL_CATEGORY_UPDATE);
        updateCover.putExtras(extras);
        return updateCover;
    }

    /**
     * Works out today's configured refresh time, then the last and next occurrences around now,
     * and schedules the alarm at the next one unless the last occurrence was missed. Example with
     * the 8:00 default: at 10:00, last is today 8:00 and next is tomorrow 8:00; if the recorded
     * refresh was at 7:00 today, 7:00 is before today 8:00, so the alarm is set for today 8:00.
     */
    public synchronized static void setNewsstandUpdateTime(Context newsstand) {
    
	    Time now = new Time();
	    now.setToNow();		
    	
        int prefTime = newsstand.getSharedPreferences(PREFS_NAME, 0).getInt(PRF_COVER_UPDATE_TIME, PRF_COVER_UPDATE_TIME_DEFAULT);
        int prefTimeHours = prefTime/60;
        int prefTimeMinutes = prefTime%60;
    
        Time configuredUpdateTime = new Time();
            configuredUpdateTime.setToNow();
                configuredUpdateTime.hour = prefTimeHours;
                configuredUpdateTime.minute = prefTimeMinutes;
            configuredUpdateTime.second = 0;
    
        Time lastExpectedUpdate = new Time();
            lastExpectedUpdate.setToNow();
            lastExpectedUpdate.hour = prefTimeHours;
            lastExpectedUpdate.minute = prefTimeMinutes;
            lastExpectedUpdate.second = 0;
    
        Time nextExpectedUpdate = new Time();
            nextExpectedUpdate.setToNow();
                nextExpectedUpdate.hour = prefTimeHours;
                nextExpectedUpdate.minute = prefTimeMinutes;
            nextExpectedUpdate.second = 0;
            
        // Strictly greater: exactly at the configured time, the else branch runs and treats
        // today's time as still upcoming.
        if (now.toMillis(true) > configuredUpdateTime.toMillis(true)) {
            nextExpectedUpdate.monthDay += 1;
            // normalize carries the extra day into the month and year, so the 31st of a 31-day
            // month becomes the 1st of the next month.
            nextExpectedUpdate.normalize(true);
        } else {
            lastExpectedUpdate.monthDay -= 1;
            lastExpectedUpdate.normalize(true);
        }

        // find if last update was successful.
        long lastCoverUpdateTimeInMs = newsstand.getSharedPreferences(Settings.PREFS_NAME, 0).getLong(PRF_COVER_LASTUPDATE_TIME, -1);

        if (lastCoverUpdateTimeInMs!=-1){
            Time lastUpdate = new Time();
            lastUpdate.set(lastCoverUpdateTimeInMs);
        }

        // A last refresh older than the most recent expected time means that occurrence was
        // missed, so the alarm is set at that time instead of waiting for the next one.
        if (lastCoverUpdateTimeInMs < lastExpectedUpdate.toMillis(true)) {
          	nextExpectedUpdate = lastExpectedUpdate;
        }

        setCoversWidgetUpdateTime(newsstand, nextExpectedUpdate);
        
    }

    /**
     * Records the current wall-clock time under the key that setNewsstandUpdateTime compares
     * against.
     */
    public synchronized static void setCoverLastUpdateTime(Context ctx) {
        ctx.getSharedPreferences(Settings.PREFS_NAME, 0)
            .edit().putLong(PRF_COVER_LASTUPDATE_TIME, System.currentTimeMillis()).commit();
    }

    public synchronized static void setNewsLastUpdateTime(Context ctx) {
        ctx.getSharedPreferences(Settings.PREFS_NAME, 0)
            .edit().putLong(PRF_NEWS_LASTUPDATE_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * Returns 0 when no news refresh has been recorded.
     */
    public synchronized static long getNewsLastUpdateTime(Context ctx) {
        return ctx.getSharedPreferences(Settings.PREFS_NAME, 0)
            .getLong(PRF_NEWS_LASTUPDATE_TIME, 0);
    }

    /**
     * Records the current time under the covers prefix plus uri, giving each feed its own
     * timestamp.
     */
    public synchronized static void setLastNewsstandUpdateTime(Context ctx, String uri) {
        ctx.getSharedPreferences(Settings.PREFS_NAME, 0)
            .edit().putLong(PRF_COVER_LASTUPDATE_TIME_PREFIX + uri, System.currentTimeMillis()).commit();
    }

    /**
     * Same as above but under the news prefix, so news and covers times for the same uri do not
     * collide.
     */
    public synchronized static void setLastNewsUpdateTime(Context ctx, String uri) {
        ctx.getSharedPreferences(Settings.PREFS_NAME, 0)
            .edit().putLong(PRF_NEWS_LASTUPDATE_TIME_PREFIX + uri, System.currentTimeMillis()).commit();
    }
    
	/**
	 * Fills the options menu through MenuUtil; returning true lets the menu show.
	 */
	@Override
	@AboutInjection(buildOptionsMenu = true, enableAboutMenuItem = false, includeAboutInOptionsMenu = true)
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuUtil.buildMenu(menu, this);
		return true;
	}
}
