/*
 * Builds the root settings screen for the app. It loads the XML preferences, appends three entries
 * for the lock modes, each of which launches its own settings activity, and routes the
 * accessibility entry to the system accessibility screen. A listener on the default shared
 * preferences restarts the lock controller when most keys change; it is registered in onCreate and
 * removed in onDestroy. In lite builds, an analytics session runs from onCreate to onStop.
 */
package com.ellero.smartlock.lite;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Where all the options for the application can be found.
 */
public class Preferances extends PreferenceActivity{

	/**
	 * Set in onCreate and used later by the click and change listeners, which run after onCreate
	 * has returned.
	 */
	private Context mcontext;
	
	public static final String KEY_PROXIMITY_LOCK = "proximity_lock";
	public static final String KEY_FROM_APPROVED = "from_approved";
	public static final String KEY_ALWAYS_SYNC = "always_sync";
	public static final String KEY_AUTO_ON =  "auto_on";
	public static final String KEY_SMARTLOCK_TYPE =  "smartlock_type";
	public static final String VALUE_SMARTLOCK_NO_LOCK =  "No Lock";
	public static final String VALUE_SMARTLOCK_OFF =  "Lock Off";
	public static final String VALUE_SMARTLOCK_CLASSIC =  "Smart Lock";
	public static final String VALUE_SMARTLOCK_CHILD =  "Child Lock";
	public static final String KEY_SMARTLOCK_TYPE_BACKUP =  "orientation_type_backup";
    public static final String KEY_FULLSCREEN =  "fullscreen";
    public static final String KEY_LOCK_HOME = "lock_home";
    public static final String KEY_NOTIFICATION_BAR = "notification_bar";
    public static final String KEY_SYNC = "sync";
    public static final String KEY_NOTIFICATION_TYPE = "notification_type";
	public static final String KEY_ORIENTATION_TYPE = "orientation_type";
	public static final String KEY_PRIVACY = "privacy";
	public static final String KEY_MUSIC_ONLY = "music_only";

	public static final String VALUE_ORIENTATION_FLAT = "upside_down_flat";
	public static final String VALUE_ORIENTATION_IGNORE = "ignore_orientation";
	public static final String VALUE_ORIENTATION_UPSIDE_DOWN = "upside_down";
	public static final String VALUE_NOTIFICATION_NEITHER ="neither";
	public static final String VALUE_NOTIFICATION_ICONS ="icons";
	public static final String VALUE_NOTIFICATION_ICONS_TEXT ="icons_text";

	/**
	 * Key constants shared with the mode screens, for example KEY_ALWAYS_SYNC, which they write
	 * and the listener below skips.
	 */
	public static final String KEY_VERSION = "version";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext =this;
		addPreferencesFromResource(R.xml.preferences);
		
		// Start with the common preferences and add one entry per lock mode
		PreferenceCategory root = (PreferenceCategory)findPreference("preference_mode");
		
		// A null attribute set builds the entry purely in code; the Intent set on it makes a tap
		// open the matching activity.
		IconPreferenceScreen childLock = new IconPreferenceScreen(mcontext, null);
		childLock.setKey("child_lock");
		childLock.setTitle("儿童锁");
		childLock.setIntent(new Intent(this, PreferancesChildLock.class));
		childLock.setIcon(getResources().getDrawable(R.drawable.smartlock_list_white_c));
		root.addPreference(childLock);
		
		IconPreferenceScreen smartLock = new IconPreferenceScreen(mcontext, null);
		smartLock.setKey("smart_lock_classic");
		smartLock.setTitle("传统智能锁");
		smartLock.setIntent(new Intent(this, PreferancesSmartLock.class));
		smartLock.setIcon(getResources().getDrawable(R.drawable.smartlock_list_white_s));
		root.addPreference(smartLock);	
		
		IconPreferenceScreen noLock = new IconPreferenceScreen(mcontext, null);
		noLock.setKey("no_lock");
		noLock.setTitle("解除锁定");
		noLock.setIntent(new Intent(this, PreferencesNoLock.class));
		noLock.setIcon(getResources().getDrawable(R.drawable.smartlock_list_white_n));
		root.addPreference(noLock);
		
		
		// The XML must define the "accessibility_service" screen, otherwise
		// setOnPreferenceClickListener throws a NullPointerException.
		PreferenceScreen accessibilityService = (PreferenceScreen)findPreference("accessibility_service");
		accessibilityService.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				// The explicit component opens the settings app's accessibility activity directly
				// rather than letting the system resolve the action.
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.AccessibilitySettings" ));
				mcontext.startActivity(intent);
				// Returning false leaves the click unhandled, so the preference's default click
				// handling still runs.
				return false;
			}
		});
		
	
				
		
		SharedPreferences sharedSettings =  PreferenceManager.getDefaultSharedPreferences(this);	
		// The listener is kept in a field because SharedPreferences holds registered listeners
		// only weakly; a local anonymous listener could be garbage-collected and stop firing.
		sharedSettings.registerOnSharedPreferenceChangeListener(allPrefsListener);
		
		//FLURRY make sure flurry key is for lite preferences class and not in full version
		if(((SmartLock)this.getApplication()).LITE_VERSION){
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		 Map<String, String> mp = new HashMap<String, String>();
		 FlurryAgent.onEvent("Preferances", mp);
		 }
	}
	
	/**
	 * On each preference write, calls SmartLockController.startItUp with false, except for the
	 * three app-managed keys.
	 */
	OnSharedPreferenceChangeListener allPrefsListener = new OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreference,
				String key) {

			// The keys are compared with != against the constants, so a key skips the restart only
			// when it is the same String instance as the constant.
			if (((key != KEY_SMARTLOCK_TYPE_BACKUP) && (key != KEY_FROM_APPROVED) && (key != KEY_ALWAYS_SYNC))){
				SmartLockController.startItUp(mcontext, false);
			}
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		//FLURRY make sure flurry key is for lite preferences class and not in full version
		if(((SmartLock)this.getApplication()).LITE_VERSION){
			// Closes the analytics session opened in onCreate, under the same lite-build check.
			FlurryAgent.onEndSession(mcontext);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy so that no change callbacks reach the activity once
		// it is destroyed.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(allPrefsListener);
		super.onDestroy();
	}
	 
}
