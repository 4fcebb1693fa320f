/*
 * Builds the classic smart-lock settings screen. Depending on the API level, it adds a privacy
 * checkbox or a status-bar notification checkbox, then adds a sync checkbox and, only if the
 * device has a proximity sensor, an experimental proximity-lock option. The music-only checkbox
 * disables and unchecks the orientation, proximity and privacy controls, both when the screen
 * opens and whenever it changes. In lite builds, an analytics session runs from onCreate to
 * onStop.
 */
package com.ellero.smartlock.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class PreferancesSmartLock extends PreferenceActivity {

	private Context mcontext;
	/**
	 * These are fields so that the music-only listener can reach them after onCreate has returned.
	 */
	private ListPreference orientation_type;
	private CheckBoxPreference privacy_mode;
	private CheckBoxPreference auto_on;
	private CheckBoxPreference proximity_lock;

	
	public static final String KEY_MUSIC_ONLY = "music_only";
	public static final String KEY_NOTIFICATION_BAR = "notification_bar";
	public static final String KEY_SYNC = "sync";
	public static final String KEY_PRIVACY = "privacy";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext =this;
		addPreferencesFromResource(R.xml.preferences_smart_lock);
		
		PreferenceScreen smart_lock_root = (PreferenceScreen)findPreference("smart_lock_classic");
		
		
		// Both categories must exist in the XML; a missing one makes the addPreference calls below
		// throw.
		PreferenceCategory smart_lock_classic = (PreferenceCategory)findPreference("smart_lock_classic_special");

		PreferenceCategory smart_lock_classic_notification = (PreferenceCategory)findPreference("smart_lock_classic_notification");

		PreferenceCategory experimental_cat = new PreferenceCategory(this);
		
		
		// Both checkboxes are always created, but only one is attached. For example, on ECLAIR or
		// later, privacy_mode stays detached, and later setChecked calls on it store nothing.
		privacy_mode = new CheckBoxPreference(this);
		
		CheckBoxPreference notification_bar = new CheckBoxPreference(this);
		
		// privacy mode below API 5, status bar notification otherwise
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR){
			privacy_mode.setKey(KEY_PRIVACY);
			privacy_mode.setTitle("Enable Privacy Mode");
			privacy_mode.setSummary("Will show the lock screen when your phone is tilted forward");
			smart_lock_classic.addPreference(privacy_mode);

		}else{
			notification_bar.setKey(KEY_NOTIFICATION_BAR);
			notification_bar.setTitle(R.string.lock_status_bar);
			notification_bar.setSummary(R.string.lock_status_bar_summary);
			smart_lock_classic_notification.addPreference(notification_bar);
		}
		
		CheckBoxPreference sync = new CheckBoxPreference(mcontext);
		
		sync.setKey(KEY_SYNC);
		sync.setTitle(R.string.sync_title);
		sync.setSummary(R.string.sync_summary);
		sync.setOrder(1);
		smart_lock_classic.addPreference(sync);
		
		// Same rule as the sync checkbox elsewhere: any toggle writes always_sync as false and
		// accepts the new value.
		sync.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences sharedSettings =  PreferenceManager.getDefaultSharedPreferences(mcontext);
				Editor editor = sharedSettings.edit();
    			editor.putBoolean(Preferances.KEY_ALWAYS_SYNC, false);
				editor.commit();
				return true;
			}
		});
		
		// Created before the sensor check so that the music-only code can refer to it even when it
		// is never attached.
		proximity_lock = new CheckBoxPreference(mcontext);
		
		orientation_type = (ListPreference) findPreference("orientation_type");
		
		// The XML must contain the music_only checkbox; otherwise setOrder throws a
		// NullPointerException.
		CheckBoxPreference music_only = (CheckBoxPreference) findPreference(KEY_MUSIC_ONLY);
		
		music_only.setOrder(6);
		
		// Enabled state is not saved, so it is rebuilt here from the stored music_only value each
		// time the screen opens.
		if(music_only.isChecked()){
			orientation_type.setEnabled(false);
			proximity_lock.setChecked(false);
			proximity_lock.setEnabled(false);
			privacy_mode.setEnabled(false);
			privacy_mode.setChecked(false);
		}
		
		
		music_only.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {				
				// The new value is the checkbox's Boolean; toString gives "true" or "false", which
				// parses back to the same flag.
				boolean musicOnly = Boolean.parseBoolean(newValue.toString());
				orientation_type.setEnabled(!musicOnly);
				proximity_lock.setEnabled(!musicOnly);
				// Proximity and privacy are unchecked in both directions. For example, turning
				// music-only off re-enables them but leaves them unchecked.
				proximity_lock.setChecked(false);
				privacy_mode.setEnabled(!musicOnly);
				privacy_mode.setChecked(false);
				return true;
			}
		});

		//check sensors an see whether proximity lock is available
		SensorManager mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no proximity sensor; the experimental
		// category and proximity lock are then never added.
		if(mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null){
			
	        experimental_cat.setKey("experimental");
			experimental_cat.setTitle("试验性功能");
			smart_lock_root.addPreference(experimental_cat);
				
				
	        proximity_lock.setKey(Preferances.KEY_PROXIMITY_LOCK);
			proximity_lock.setTitle("感应锁");
			proximity_lock.setSummary("当手机放在口袋或钱包时显示锁定界面");
			// Order 4 places proximity lock within the experimental category; music_only uses
			// order 6 in its own group.
			proximity_lock.setOrder(4);
			experimental_cat.addPreference(proximity_lock);		
			// Attached only now, so the music-only uncheck above is stored here.
			if(music_only.isChecked())
				proximity_lock.setChecked(false);
		}
		
		//FLURRY make sure flurry key is for lite preferences class and not in full version
		if(((SmartLock)this.getApplication()).LITE_VERSION){
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		 Map<String, String> mp = new HashMap<String, String>();
		 FlurryAgent.onEvent("Preferances Smart Lock", mp);
		 }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//FLURRY make sure flurry key is for lite preferences class and not in full version
		if(((SmartLock)this.getApplication()).LITE_VERSION){
			FlurryAgent.onEndSession(mcontext);
		}
	}

}
