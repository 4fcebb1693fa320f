package com.ellero.smartlock.lite;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * No-lock settings. The only option added in code is the proximity lock, and only when a sensor
 * exists.
 */
public class PreferencesNoLock extends PreferenceActivity {

	private CheckBoxPreference proximity_lock;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_no_lock);
		
		PreferenceScreen smart_lock_root = (PreferenceScreen)findPreference("no_lock");
		
		PreferenceCategory experimental_cat = new PreferenceCategory(this);
		
		proximity_lock = new CheckBoxPreference(this);
		
		//check sensors an see whether proximity lock is available
		SensorManager mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// Without a proximity sensor, no experimental category is added and the screen shows only
		// the XML preferences.
		if(mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null){
			
	        experimental_cat.setKey("experimental");
			experimental_cat.setTitle("试验性功能");
			smart_lock_root.addPreference(experimental_cat);
				
				
	        // Uses the same key as the smart-lock screen, so both screens read and write one
	        // stored setting.
	        proximity_lock.setKey(Preferances.KEY_PROXIMITY_LOCK);
			proximity_lock.setTitle("感应锁");
			proximity_lock.setSummary("当手机放在口袋或钱包时显示锁定界面");
			proximity_lock.setOrder(4);
			experimental_cat.addPreference(proximity_lock);		
		}
		
		//FLURRY make sure flurry key is for lite preferences class and not in full version
		if(((SmartLock)this.getApplication()).LITE_VERSION){
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		 Map<String, String> mp = new HashMap<String, String>();
		 FlurryAgent.onEvent("Preferances No Lock", mp);
		 }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//FLURRY make sure flurry key is for lite preferences class and not in full version
		if(((SmartLock)this.getApplication()).LITE_VERSION){
			FlurryAgent.onEndSession(this);
		}
	}

}
