/*
 * Builds the child-lock settings screen from its XML and adds, in code, a category holding a sync
 * checkbox. Toggling sync also writes false to the shared always_sync flag. In lite builds, an
 * analytics session runs from onCreate to onStop.
 */
package com.ellero.smartlock.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class PreferancesChildLock extends PreferenceActivity {

	/**
	 * Holds the activity so that the change listener can reach the default shared preferences.
	 */
	private Context mcontext;
	private CheckBoxPreference sync;
	
	public static final String KEY_SYNC = "sync";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext =this;
		addPreferencesFromResource(R.xml.preferences_child_lock);
		// The XML must define a screen with the key "child_lock"; root.addPreference would
		// otherwise throw a NullPointerException.
		PreferenceScreen root = (PreferenceScreen)findPreference("child_lock");

		PreferenceCategory special_cat = new PreferenceCategory(mcontext);
		
		sync = new CheckBoxPreference(mcontext);
		
		special_cat.setTitle(R.string.special_cat);
		// The order value decides where the category sits among the XML-defined children of the
		// root screen.
		special_cat.setOrder(2);
		root.addPreference(special_cat);
		
		sync.setKey(KEY_SYNC);
		sync.setTitle(R.string.sync_title);
		sync.setSummary(R.string.sync_summary);
		sync.setOrder(1);
		special_cat.addPreference(sync);
		
		// Runs before the new sync value is stored. always_sync is set to false for either new
		// value, and returning true lets the checkbox save its change.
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
		

		//FLURRY make sure flurry key is for lite preferences class and not in full version
		if(((SmartLock)this.getApplication()).LITE_VERSION){
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			 Map<String, String> mp = new HashMap<String, String>();
			 FlurryAgent.onEvent("Preferances Child Lock", mp);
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
