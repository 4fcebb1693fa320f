/*
 * Runs a background service that watches screen, keyguard and sensor events and turns the device
 * keyguard on or off. The decision depends on how the phone is held, whether music is playing and
 * what the proximity sensor reads. onCreate loads the stored mode ("Child Lock", "Smart Lock" or
 * "No Lock") and its options into mostly static fields, registers six broadcast receivers and the
 * accelerometer and proximity listeners, and then creates the keyguard lock. The screen receivers
 * reset state and add or drop sensors, while onSensorChanged and the proximity listener call
 * lockscreen and wakeLock. showNotification reports each state in one ongoing notification, and
 * onDestroy undoes the registrations. The static methods use fields that onCreate sets, so they
 * assume the service has been created.
 */
package com.ellero.smartlock.lite;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartLockService extends Service implements SensorEventListener {
	
	//variables
	PowerManager.WakeLock wl;
	/**
	 * Assigned near the end of onCreate; the static lockscreen and onDestroy use it through lock.
	 */
	static KeyguardManager keyguardManager;
	/**
	 * The single keyguard lock that lockscreen and onDestroy disable and re-enable.
	 */
	static KeyguardManager.KeyguardLock lock;
	
	/**
	 * Each receiver is kept in a field so onDestroy can unregister exactly the instance onCreate
	 * registered.
	 */
	private BroadcastReceiver userPresentReceiver; /** Receive the ACTION_USER_PRESENT intent */
	private BroadcastReceiver screenOnReceiver; /** Receive the ACTION_SCREEN_ON intent */
	private BroadcastReceiver screenOffReceiver; /** Receive the ACTION_SCREEN_OFF intent */
	private BroadcastReceiver alarmReceiver; /** Receive proximity alarm and wakeOff intents */
	private BroadcastReceiver smartLockOnReceiver; /** Receive custom On intent */
	private BroadcastReceiver smartLockOffReceiver; /** Receive custom Off intent */
	
	/**
	 * Overwritten from the "proximity_lock" preference in onCreate; together with the mode, it
	 * decides whether the proximity listener is ever registered.
	 */
	private static boolean proximityLock = true;
	
	/**
	 * Refreshed from inKeyguardRestrictedInputMode on start, screen on and user present;
	 * onSensorChanged acts only while it is true.
	 */
	public static boolean smartLocked = false;
	RemoteViews widgets;
	
	/**
	 * Records the last action taken by onSensorChanged: -1 means none since screen on, 0 unlocked,
	 * 1 locked by tilt, 2 locked by privacy. It stops the same action from being repeated on every
	 * sensor event.
	 */
	int locked = -1;
	/**
	 * Subtracted from orientationSensativiy to get the lock threshold; with UPSIDE_DOWN (2) the
	 * phone locks once the y reading drops below -4.
	 */
	private final int orientationDiff = 6;
	

	//Preferences
	private SharedPreferences sharedSettings;
	/**
	 * Holds "Child Lock", "Smart Lock" or "No Lock"; it defaults to "Child Lock" when the
	 * preference is unset.
	 */
	private static String lock_type;
	private boolean lockSync;
	private boolean alwaysSync;
	
	private static SensorManager mSensorManager;
	private static Sensor pSensor;

	
	private boolean musicOnly;
	private boolean isMusicPlaying = false;
	private boolean recentScreenOn;
	
	/**
	 * Re-entry guard for onSensorChanged: it is cleared while an event is being handled and set
	 * again at the end.
	 */
	private boolean raceConditionBlocker = true;
	/**
	 * These codes are passed to showNotification and stored in currentNotification.
	 */
	static final int SERVICE_STARTED = 1;
	static final int SERVICE_RESTARTED =3;
	static final int CANT_SMART_LOCK = 4;
	
    /**
     * These values are passed as the type to lockscreen; UPSIDE_DOWN also serves as an
     * orientationSensativiy value.
     */
    private static final int RIGHTSIDE_UP = 1;
    private static final int UPSIDE_DOWN = 2;
    private static final int IGNORE_ORIENTATION = 3;
	
	private boolean privacy = false;
	private static boolean autoOn = false;
	public static boolean isRunning = false;
	private static boolean restart = false;
	public static boolean lockNotificationBar = true;
	/**
	 * One of the NOTIFY_ constants; showNotification posts nothing while it holds NOTIFY_NONE.
	 */
	private static int textNotifications = 1;
	
	//Notification types
	private static final int NOTIFY_NONE = -1;
	private static final int NOTIFY_ICON_ONLY = 0;
	private static final int NOTIFY_ALL = 1;
	/**
	 * Set by every showNotification branch; onSensorChanged reads it so it does not keep reposting
	 * the restarted notice.
	 */
	private static int currentNotification = SERVICE_STARTED;
	
	
	//Lock logic
	private static final int APP_PRIVACY = 5;
	/**
	 * Notification codes share numbers with the lockscreen type codes (5 with PROXIMITY_CLOSE, 2
	 * with UPSIDE_DOWN), so the two sets must not be mixed.
	 */
	private static final int APP_SMARTLOCKED = 2;
	private boolean lockHomeScreen;
	
	
	/**
	 * Type codes for lockscreen; only RIGHTSIDE_UP, IGNORE_ORIENTATION and PRIVACY produce a
	 * notification.
	 */
	private static final int PRIVACY = 4;
	private static final int PROXIMITY_CLOSE = 5;
	private static final int PROXIMITY_FAR = 6;
	
	/**
	 * Cleared on every screen on and set again by an alarm 4 s later; until then the proximity
	 * listener ignores readings.
	 */
	private static boolean proximityAlarm = false;
	private static PowerManager powerManager;
	public static boolean close_proximity;
	/**
	 * The proximity sensor's maximum range; a reading below it (other than exactly 1) counts as
	 * close.
	 */
	private static float farValue;
	public static boolean childLock = true;
	public static boolean screenOff = false;
	
	/**
	 * Proximity handling. In auto-on mode a close reading locks and a far reading unlocks;
	 * otherwise it acts only while smartLocked and the phone was last judged upright.
	 */
	protected static SensorEventListener proximitySensor = new SensorEventListener() {
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			Log.e("proximitySensor", "" + event.values[0]);
			if(autoOn && !SmartLockAccessibility.isHomeScreen() && proximityAlarm){
				// With a maximum range of 5, a reading of 0 locks, while 5 or exactly 1 takes the
				// unlock path.
				if(event.values[0]<farValue && event.values[0] !=1){
					lockscreen(true, PROXIMITY_CLOSE, mcontext);
					// Drops the upright wake lock and the accelerometer listener (onlyOrientation
					// true), so a covered phone can let the screen turn off.
					if(wl2 != null && wl2.isHeld()){ wl2.release();Log.e("wl2", "release");}
					unregisterSensor(mcontext, true);
				}else{
					lockscreen(false, PROXIMITY_FAR, mcontext);
					wakeLock(false);
					// A far reading brings the accelerometer listener back; the proximity listener
					// was never removed.
					registerSensor(mcontext, true);
				}
			}else if (isRightsideUp && !SmartLockAccessibility.isHomeScreen() && proximityAlarm){
				Log.e("GoldFishView", "sensorEvent Fired TYPE_PROXIMITY");
				if(smartLocked){	
					if(event.values[0]<farValue && event.values[0] !=1){
						lockscreen(true, PROXIMITY_CLOSE, mcontext);
					}else{
						lockscreen(false, PROXIMITY_FAR, mcontext);
						wakeLock(false);
					}
				}	
			}
		}
	};

	/**
	 * Accelerometer used by the service's own onSensorChanged; it is only assigned when
	 * orientation was not ignored at startup.
	 */
	private static Sensor mSensor;

	/**
	 * The running service instance; registerSensor and unregisterSensor cast it to
	 * SensorEventListener, so it must be this service.
	 */
	static Context mcontext;
	
	// 0 means the orientation is ignored
	private static int orientationSensativiy;
	private static NotificationManager mNM;
	/**
	 * Set on a screen on at the home screen so onSensorChanged posts the "can't lock" notice only
	 * once per screen on.
	 */
	private boolean screenOnHome = false;
	
	/**
	 * Wake lock created by wakeLock(true); it is released by the "wakeOff" alarm or by a close
	 * proximity reading.
	 */
	public static PowerManager.WakeLock wl2;
	/**
	 * Armed on each screen off and cleared when the accelerometer sees the wake-up pose in auto-on
	 * mode.
	 */
	public boolean wakeUp = false;
	boolean turningScreenOff = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be true before showNotification below, which posts nothing while the service is
		// marked as not running.
		isRunning = true;
		mcontext = this;
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		Intent serviceIntent = new Intent(this, SmartLockBroadcastReceiver.class);
		serviceIntent.setAction("com.ellero.smartlock.lite.ACTION_SMARTLOCK_SERVICE_ON");
		startService(serviceIntent);
		
		Intent intent = new Intent("com.ellero.smartlock.lite.ACTION_SMARTLOCK_SERVICE_ON");
		sendBroadcast(intent);
		
		// Load preferences
		sharedSettings = PreferenceManager.getDefaultSharedPreferences(this);
		lock_type = sharedSettings.getString("smartlock_type", "Child Lock");
		lockSync = sharedSettings.getBoolean("sync", false);
		alwaysSync = sharedSettings.getBoolean("always_sync", false);
		proximityLock = sharedSettings.getBoolean("proximity_lock", false);
		autoOn = sharedSettings.getBoolean("auto_on", false);
		restart = false;
		// Unless "from_approved" is set, the current mode is copied to "orientation_type_backup".
		if(!sharedSettings.getBoolean("from_approved", false)){
			SharedPreferences.Editor editor = sharedSettings.edit();
			editor.putString("orientation_type_backup", lock_type);
			editor.commit();
		}
		 String orientation_type = sharedSettings.getString("orientation_type", "ignore_orientation");
		// Child Lock always ignores orientation and turns off music-only and privacy, whatever the
		// stored options say.
		if("Child Lock".equals(lock_type)){ 
			musicOnly = false; 
			privacy = false;
			childLock = true;
			orientationSensativiy = 0;
			lockNotificationBar = true;
		}
		else if("Smart Lock".equals(lock_type)){
			musicOnly = sharedSettings.getBoolean("music_only", false);
			privacy = sharedSettings.getBoolean("privacy", false);
			childLock = false;
			lockNotificationBar = sharedSettings.getBoolean("notification_bar", true);
			if(orientation_type.equals("upside_down")){
				orientationSensativiy = UPSIDE_DOWN;
			}else if (orientation_type.equals("upside_down_flat")){
				orientationSensativiy = 7;
			}else if (orientation_type.equals("ignore_orientation")){
				orientationSensativiy = 0;
			}
		}else if("No Lock".equals(lock_type)){
			musicOnly = false; 
			privacy = false;
			childLock = false;
			lockNotificationBar = false;
			if(orientation_type.equals("upside_down")){
				orientationSensativiy = UPSIDE_DOWN;
			}else if (orientation_type.equals("upside_down_flat")){
				orientationSensativiy = 7;
			}else if (orientation_type.equals("ignore_orientation")){
				orientationSensativiy = 0;
			}
			lockHomeScreen = sharedSettings.getBoolean("lock_home", false);
	        
		}
		
		//set notification type.
		String notfication_type = sharedSettings.getString("notification_type", "icons_text");
		// An unrecognised value keeps the previous textNotifications, which starts as NOTIFY_ALL.
		if(notfication_type.equals("icons_text")){
			textNotifications = NOTIFY_ALL;
		}else if(notfication_type.equals("icons")){
			textNotifications = NOTIFY_ICON_ONLY;
		}else if(notfication_type.equals("neither")){
			textNotifications = NOTIFY_NONE;
		}
		
		// create filter for broadcast listener
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		registerReceiver(userPresentReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {

				// The user has dismissed the keyguard, so the state is re-read and the restarted
				// notice shown. Clearing mantainHardLock lets lockscreen act again.
				smartLocked = keyguardManager.inKeyguardRestrictedInputMode();
				if(!smartLocked){
					showNotification(SERVICE_RESTARTED, context);
				}
				SmartLockAccessibility.mantainHardLock = false;
			}
		}, filter);
		
		// create filter for broadcast listener
		IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenOnReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// In auto-on mode the sensors were never dropped on screen off, so they only need
				// registering here otherwise.
				if(!autoOn){
					registerSensor(SmartLockService.this, false);
				}
				screenOff = false;
				smartLocked = keyguardManager.inKeyguardRestrictedInputMode();
				if(SmartLockAccessibility.isHomeScreen()){
					screenOnHome = true;
					showNotification(CANT_SMART_LOCK, context);//can't Smart Lock can't work on home screen
				}else{					
					recentScreenOn = true;
					// If orientation is ignored, the phone unlocks as soon as the screen comes on.
					// In music-only mode it unlocks only while music plays. Otherwise
					// onSensorChanged makes the decision.
					if(orientationSensativiy == 0 && !musicOnly){
						lockscreen(false, IGNORE_ORIENTATION, mcontext);
					}else if (musicOnly) {
						AudioManager musicService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
						isMusicPlaying = musicService.isMusicActive();
						if(isMusicPlaying){
							lockscreen(false, IGNORE_ORIENTATION, mcontext);
						}
					}
				}
				if(proximityLock){
					// Proximity readings are muted for 4 s after screen on. For example, a screen
					// on at t gives an alarm at t+4 s, and alarmReceiver then sets proximityAlarm
					// again.
					proximityAlarm = false;
					Intent i = new Intent("com.ellero.smartlock.lite.ACTION_SMARTLOCK_PROXIMITY_ALARM");
					PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, 0);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					cal.add(Calendar.SECOND, 4);
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
				}
			}
		}, filter2);
		
		// create filter for broadcast listener
		IntentFilter filter3 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOffReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only in auto-on mode do the sensors stay registered while the screen is off, so
				// the accelerometer can detect the wake-up pose.
				if(!autoOn){
					unregisterSensor(SmartLockService.this, false);
				}
				wakeUp = true;
				screenOff = true;
				// Records the name of a foreground process that is not in the excluded list into
				// SmartLockAccessibility.packageName; if several match, the last one wins.
				if (!"No Lock".equals(lock_type)) {
					ActivityManager actvityManager = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager
							.getRunningAppProcesses();
					for (int i = 0; i < procInfos.size(); i++) {
						if (procInfos.get(i).processName.compareTo("system") != 0
								&& procInfos.get(i).processName
										.compareTo("com.android.phone") != 0
								&& procInfos.get(i).processName
										.compareTo("com.android.settings") != 0
								&& procInfos.get(i).processName
										.compareTo("android.process.acore") != 0
								&& procInfos.get(i).processName
										.compareTo("android.process.media") != 0
								&& procInfos.get(i).processName
										.compareTo("com.google.process.gapps") != 0
								&& procInfos.get(i).processName
										.compareTo("com.android.mms") != 0
								&& procInfos.get(i).processName
										.compareTo("com.sonyericsson.timescape.providers") != 0
								&& procInfos
										.get(i).processName
										.compareTo("com.sonyericsson.android.timescape.pluginmanager.framework.application:provider") != 0
								&& procInfos.get(i).processName
										.compareTo("com.goldfishview.smartlock") != 0
								&& procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							try{
								SmartLockAccessibility.packageName = procInfos.get(i).processName;
							}catch (NullPointerException e){
								Log.e("GoldFishView", "Accessibilty Service is not running");
							} 
						}
					}
				}
			}
		}, filter3);
		
		 mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		IntentFilter filter4 = new IntentFilter("com.ellero.smartlock.lite.ACTION_SMARTLOCK_PROXIMITY_ALARM");
		filter4.addAction("wakeOff");
		registerReceiver(alarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// Both actions are scheduled by this service: the proximity alarm from the
				// screen-on receiver and "wakeOff" from wakeLock(true).
				if(i.getAction().equals("com.ellero.smartlock.lite.ACTION_SMARTLOCK_PROXIMITY_ALARM")){
					proximityAlarm = true;
				}else if (i.getAction().equals("wakeOff")){
					if(wl2 != null && wl2.isHeld()){ wl2.release(); Log.e("ROBIN wl2", "released");}
				}

			}
		}, filter4);

		IntentFilter filter5 = new IntentFilter("com.goldfishview.smartlock.ACTION_SMARTLOCK_ON");
		// These two receivers only log the ON and OFF broadcasts that lockscreen sends.
		registerReceiver(smartLockOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("GoldFishView", "ACTION_SMARTLOCK_ON intent fired");
			}
		}, filter5);
		
		IntentFilter filter6 = new IntentFilter("com.goldfishview.smartlock.ACTION_SMARTLOCK_OFF");
		registerReceiver(smartLockOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("GoldFishView", "ACTION_SMARTLOCK_OFF intent fired");
			}
		}, filter6);
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Display a notification about us starting.  We put an icon in the status bar.
		showNotification(SERVICE_STARTED, this);
		// get reference to sensor manager
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered only when orientation matters and the device has one.
		if(orientationSensativiy!=0 && orientationSensor != null){
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		//detect if device has proximity sensor
		if(proximityLock && !"Child Lock".equals(lock_type)){
			try{
				pSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if(pSensor != null){
					farValue = pSensor.getMaximumRange();
					mSensorManager.registerListener( proximitySensor , pSensor, SensorManager.SENSOR_DELAY_NORMAL);
					proximityAlarm = true;
				}
				
			}catch (NullPointerException e){
				
			}
		}
		
		// Sensor and broadcast callbacks registered above run on the main thread, so they cannot
		// run before onCreate returns and lock is set.
		keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		lock = keyguardManager.newKeyguardLock("Smart Lock");
		smartLocked = keyguardManager.inKeyguardRestrictedInputMode(); //Check to see if the phone is currently locked when we start up
		
        // Reports the loaded settings as strings in the lite build; concatenating with "" turns
        // booleans and nulls into text.
        if(((SmartLock) this.getApplication()).LITE_VERSION){
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			Map<String, String> mp = new HashMap<String, String>();
			mp.put("lock_type", lock_type + "");
			mp.put("lockSync", lockSync + "");
			mp.put("lockNotificationBar", lockNotificationBar + "");
			mp.put("orientation_type", orientation_type + "");
			mp.put("alwaysSync", alwaysSync + "");
			mp.put("proximityLock", proximityLock + "");
			mp.put("autoOn", autoOn + "");
			mp.put("musicOnly", musicOnly + "");
			mp.put("notfication_type", notfication_type + "");
			mp.put("childLock", childLock + "");
			FlurryAgent.onEvent("Service", mp); 
        }    	
	}
	
	/**
	 * Toggles the keyguard: shouldILock true ends with it enabled, false ends with it disabled and
	 * the screen briefly kept on. It then posts a notification for some types.
	 */
	protected static void lockscreen(boolean shouldILock, int type, Context context) {
	    Log.e("GoldFishView", "I'm suppose to lockscreen " + String.valueOf(shouldILock) + String.valueOf(type));
	    // Does nothing while SmartLockAccessibility.mantainHardLock is set; the user-present
	    // receiver clears that flag.
	    if (!SmartLockAccessibility.mantainHardLock) {
	        if (shouldILock) {
                // Disabling and then re-enabling after 5 ms forces the keyguard back on; a close
                // proximity reading skips the disable and only re-enables it.
                if(type != PROXIMITY_CLOSE){
                	lock.disableKeyguard();
                }
	            try {
	                Thread.sleep(5);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	            lock.reenableKeyguard();
	            Intent bCast = new Intent("com.goldfishview.smartlock.ACTION_SMARTLOCK_OFF");
	            context.sendBroadcast(bCast);
            } else {
	            lock.disableKeyguard();
	            try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // When the lock screen is showing, an extra re-enable and disable cycle is run and
                // then ON is broadcast; a far proximity reading skips this.
                if(SmartLockAccessibility.isShowingLock && type != PROXIMITY_FAR){
                    lock.reenableKeyguard();
                    lock.disableKeyguard();
                    SmartLockAccessibility.isShowingLock = false;
                    Intent bCast = new Intent("com.goldfishview.smartlock.ACTION_SMARTLOCK_ON");
                    context.sendBroadcast(bCast);
                }
	            wakeLock(false);
	        }
	        // PRIVACY posts two notifications under the same id, so the smart-locked one replaces
	        // the privacy one.
	        switch (type) {
                case RIGHTSIDE_UP:
                case IGNORE_ORIENTATION:
                    showNotification(APP_SMARTLOCKED, context);
                    break;
                case PRIVACY:
                    showNotification(APP_PRIVACY, context);
                    showNotification(APP_SMARTLOCKED, context);
                    break;
	        }
	    }
	}
	
	/**
	 * The accelerometer listener is added only when orientation is not ignored; the proximity
	 * listener is added only when the options allow it and onlyOrientation is false.
	 */
	public static void registerSensor(Context context, boolean onlyOrientation){
		if(orientationSensativiy!=0) mSensorManager.registerListener((SensorEventListener) context, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		if(proximityLock && !"Child Lock".equals(lock_type) && !onlyOrientation){
			try{
				mSensorManager.registerListener(proximitySensor , pSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}catch (NullPointerException e){
				Log.e("GoldFishView", "registerSensor:No proximity sensor" + e);
			}
		}
	}
	
	/**
	 * With onlyOrientation true the proximity listener stays registered and only this service's
	 * listener is removed; a NullPointerException is logged and ignored.
	 */
	public static void unregisterSensor(Context context, boolean onlyOrientation){
		try { 				
			if(!onlyOrientation) mSensorManager.unregisterListener(proximitySensor);
			mSensorManager.unregisterListener((SensorEventListener) context);
		}catch (NullPointerException e){
			Log.e("GoldFishView", "Sensor already unregistered");
		}
	}
	
	
	@Override
    public void onLowMemory() {
        super.onLowMemory();
    }
	
	@Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// Cancel the persistent notification.
		mNM.cancelAll();
		isRunning = false;
		
		Intent serviceIntent = new Intent(this, SmartLockBroadcastReceiver.class);
		serviceIntent.setAction("com.ellero.smartlock.lite.ACTION_SMARTLOCK_SERVICE_OFF");
		startService(serviceIntent);
		// Each receiver registered in onCreate is unregistered exactly once.
		unregisterReceiver(userPresentReceiver);
		unregisterReceiver(screenOnReceiver);
		unregisterReceiver(screenOffReceiver);
		unregisterReceiver(alarmReceiver);
		unregisterReceiver(smartLockOnReceiver);
		unregisterReceiver(smartLockOffReceiver);
		unregisterSensor(this, false);
		try{
			// Removes this service from every sensor, including the accelerometer.
			mSensorManager.unregisterListener(this);  
		}catch (NullPointerException e){
			
		}
	    // The disable and re-enable cycle leaves the keyguard enabled when the service stops.
	    lock.disableKeyguard();
		
	    try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    lock.reenableKeyguard();
		
		if(((SmartLock) this.getApplication()).LITE_VERSION) FlurryAgent.onEndSession(mcontext);
		
	    keyguardManager.exitKeyguardSecurely(null);
	}

	public boolean isCameraLandscape = false;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	// ///////////////////-MAIN BODY OF PROGRAM-/////////////////////////////////////
	@Override
	public void onSensorChanged(SensorEvent event) {
		// While one event is being handled the flag is false, so an overlapping call skips
		// straight to resetting it.
		if(raceConditionBlocker){
			raceConditionBlocker = false;
			Log.e("GoldFishView", "sensorEvent Fired " + event.values[0] + " " + event.values[1] + " " + event.values[2]);
			
			if(!isRunning){
				keyguardManager.exitKeyguardSecurely(null);//Checks for heart beat of Service
			}
			
			if(!smartLocked && currentNotification != SERVICE_RESTARTED){//Keeps the user informed
				showNotification(SERVICE_RESTARTED, this);
			}
			//Logic Only Fires When Music Is Playing
			boolean lockit = true;
			// In music-only mode the screen is locked or unlocked only while music is active.
			if(musicOnly){
				AudioManager musicService   = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				isMusicPlaying = musicService.isMusicActive();
				if(isMusicPlaying){ lockit = true;}
				else{ lockit =false;}
			}
			//CAN'T SMART LOCK ON HOME SCREEN
			if(SmartLockAccessibility.isHomeScreen()){
				lockit = false; 
				// Posts the "can't lock" notice once per screen on at the home screen; after that
				// the flag is cleared.
				if(screenOnHome){
					smartLocked = false;
					showNotification(CANT_SMART_LOCK, this);
					screenOnHome = false;
				}
			}
			if(!isRunning){
				lockit = false; 
			}
			
			// In auto-on mode, after a screen off, a reading such as (0.2, 8, 4) turns the screen
			// on once, since x is within ±1, y > 0 and z is between 0 and 6. A reading of (0.2, 8,
			// 9) does not.
			if(wakeUp && autoOn){
				if(event.values[0] < 1 && event.values[0] > -1
						&&
				   (event.values[1] > 0) && event.values[2] > 0 && event.values[2] < 6){
					Log.e("wakeUp", "true");
					wakeLock(true);
					wakeUp = false;
				}
			}
			// Acts only while the keyguard was last seen in restricted input mode and the screen
			// is on.
			if(lockit && smartLocked && !screenOff){
				if(recentScreenOn){
					// The first event after a screen on clears locked, so the next lock or unlock
					// always goes through.
					locked = -1;
					recentScreenOn = false;
				}
			
				//Detection Logic to smart lock or unlock
				if(orientationSensativiy!=0){
					// With UPSIDE_DOWN, a reading with y > -4, x > 5 and z > 0 is upright in
					// landscape; otherwise y above the setting (2 or 7) with z > 0 is upright in
					// portrait.
					if(orientationSensativiy == UPSIDE_DOWN && (event.values[1]> (orientationSensativiy  - orientationDiff) && (event.values[0] > 5) && event.values[2]> 0)){
						isRightsideUp = true;
						isCameraLandscape = true;
					}else if ((event.values[1]> orientationSensativiy ) && event.values[2]> 0){
						isRightsideUp = true;
						isCameraLandscape = false;
					}
					// With UPSIDE_DOWN, a reading with y = -5 (below -4) locks once and sets
					// locked to 1; later readings do not lock again, and a privacy lock (2) is
					// also kept.
					if ((event.values[1] < (orientationSensativiy - orientationDiff)) && locked != 1 && locked != 2) {//Lock Phone
						lockscreen(true, UPSIDE_DOWN, mcontext);
						locked = 1;
						isRightsideUp = false;
					}else if ( isRightsideUp && (locked != 0)) {//UnLock Phone
						lockscreen(false, RIGHTSIDE_UP, mcontext);
						wakeLock(false);
						locked = 0;
						isRightsideUp = false;
					}
				}else if(locked==-1 && lockit){// If Orientation is ignored
					showNotification(APP_SMARTLOCKED, this);
					locked = 0;//This is to enforce only one notifacation at a time
				}

				//Check for privacy
				if(event.values[1]<9.9 && event.values[2]< 0 && locked != 2 && privacy && !SmartLockAccessibility.isCamera){
					lockscreen(true ,PRIVACY, mcontext);
					locked = 2;
				}
					
			}
			
		}
		raceConditionBlocker= true;
	}

	
	//////////////-Boolean Logic-/////////
	private static boolean isRightsideUp = true;
	
	/**
	 * true replaces any held upright wake lock with one that turns the screen on. It holds the
	 * calling thread for 1 s and schedules "wakeOff" for one screen timeout later. false keeps the
	 * screen on briefly from a background thread.
	 */
	public static void wakeLock(boolean upRightWakeLock){
		if(upRightWakeLock){
			if(wl2 != null && wl2.isHeld()) wl2.release();
			wl2 =  powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "Smart Lock Upright");
			wl2.acquire();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			// With a 30000 ms system timeout, wl2 is released about 30 s later by alarmReceiver;
			// if the setting is missing, the value 0 makes the alarm fire at once.
			int screenTimeout = android.provider.Settings.System.getInt(mcontext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
			Intent i = new Intent("wakeOff");
			// The same action and request code give an equal PendingIntent each time, so a new
			// call replaces the earlier alarm.
			PendingIntent pending = PendingIntent.getBroadcast(mcontext, 0, i, 0);
			AlarmManager am = (AlarmManager) mcontext.getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + screenTimeout, pending);
            
		}else{
			new Thread(new Runnable(){
				@Override
				public void run() {
					 PowerManager powerManager = (PowerManager) mcontext.getSystemService(Context.POWER_SERVICE);

			            // ON_AFTER_RELEASE resets the user activity timer on release, so the
			            // screen stays on for a while after this 1 s hold.
			            PowerManager.WakeLock wl =  powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "Smart Lock");
			            wl.acquire();
			            try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			            wl.release();
				}
			}).start();
		}
	}
	
	//////////////-/Notification-/////////
	static void showNotification(int type, Context context) {
		
		// Posts only when the setting is icon-only or full text and the service is marked as
		// running.
		if(textNotifications> NOTIFY_NONE && isRunning){		
		
			// The mode is re-read from preferences so the icon and text follow the stored value;
			// an unknown mode keeps the default icons.
			SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(context);
			String lock_type = sharedSettings.getString("smartlock_type", "Child Lock");
			
			int smartlock_status_black = R.drawable.smartlock_status;
			int smartlock_status_red = R.drawable.smartlock_status_red;
			if("Child Lock".equals(lock_type)){ 
				smartlock_status_black = R.drawable.smartlock_status_black_c;
				smartlock_status_red = R.drawable.smartlock_status_red_c;
			}
			else if("Smart Lock".equals(lock_type)){
				smartlock_status_black = R.drawable.smartlock_status;
				smartlock_status_red = R.drawable.smartlock_status_red;
			}else if("No Lock".equals(lock_type)){
				smartlock_status_black = R.drawable.smartlock_status_black_n;
				smartlock_status_red = R.drawable.smartlock_status_red_n;
			}
			
			
			if(type == SERVICE_STARTED){
				currentNotification = SERVICE_STARTED;
				// Every "Smart Lock" in the resource text becomes the mode name, for example
				// "Child Lock".
				CharSequence text = ((String) context.getResources().getText(R.string.engaged)).replaceAll("Smart Lock", lock_type);
		
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(smartlock_status_black, text, System.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				
				// In icon-only mode the ticker is blanked so only the status icon appears.
				if(textNotifications== NOTIFY_ICON_ONLY){
					notification.tickerText="";
				}
		
				// The PendingIntent to launch our activity if the user selects this notification
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, SmartLockController.class), 0);

				CharSequence notifyText = ((String) context.getResources().getText(R.string.engaged_details)).replaceAll("Smart Lock", lock_type);
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(context, text, notifyText, contentIntent);
		
				// Send the notification.
				// We use a string id because it is a unique number. We use it later to cancel.
				mNM.notify(R.string.local_service_started, notification);
			}else if(type == SERVICE_RESTARTED){
				currentNotification = SERVICE_RESTARTED;
				CharSequence text = ((String) context.getResources().getText(R.string.reengaged)).replaceAll("Smart Lock", lock_type);
		
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(smartlock_status_black, text, System.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				
				if(textNotifications==NOTIFY_ICON_ONLY){
					notification.tickerText="";
				}
		
				// The PendingIntent to launch our activity if the user selects this notification
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, SmartLockController.class), 0);

				CharSequence notifyText = ((String) context.getResources().getText(R.string.engaged_details)).replaceAll("Smart Lock", lock_type);
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(context, text, notifyText, contentIntent);
		
				// Send the notification.
				// We use a string id because it is a unique number. We use it later to cancel.
				mNM.notify(R.string.local_service_started, notification);
			}else if(type == APP_SMARTLOCKED){
				currentNotification = APP_SMARTLOCKED;
				CharSequence text = ((String) context.getResources().getText(R.string.application_smart_locked)).replaceAll("Smart Lock", lock_type);
		
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(smartlock_status_red, text, System.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				
				if(textNotifications==NOTIFY_ICON_ONLY){
					notification.tickerText="";
				}
		
				// The PendingIntent to launch our activity if the user selects this notification
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, SmartLockController.class), 0);

				String str = (String) context.getResources().getText(R.string.lock_on_details);
				CharSequence notifyText = "";
				// In No Lock mode the detail line stays empty.
				if(!"No Lock".equals(lock_type)){
					notifyText = str.replaceAll("Smart Lock", lock_type);
				}
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(context, text, notifyText, contentIntent);
		
				// Send the notification.
				// We use a string id because it is a unique number. We use it later to cancel.
				mNM.notify(R.string.local_service_started, notification);
			}else if(type == APP_PRIVACY){
				currentNotification = APP_PRIVACY;
				// This text is used without the mode substitution, and the smart-locked title is
				// shown in the panel.
				CharSequence text = context.getResources().getText(R.string.application_privacy);
		
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(smartlock_status_red, text, System.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				
				if(textNotifications==NOTIFY_ICON_ONLY){
					notification.tickerText="";
				}
		
				// The PendingIntent to launch our activity if the user selects this notification
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						new Intent(context, SmartLockController.class), 0);
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(context, context.getResources().getText(R.string.application_smart_locked), "", contentIntent);
		
				// Send the notification.
				// We use a string id because it is a unique number. We use it later to cancel.
				mNM.notify(R.string.local_service_started, notification);
			}else if(type == CANT_SMART_LOCK){
				currentNotification = CANT_SMART_LOCK;
				CharSequence notifyText = ((String) context.getResources().getText(R.string.home_screen_service)).replaceAll("Smart Lock", lock_type);
			
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(smartlock_status_black, notifyText, System.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				
				// The home-screen ticker message is set before the icon-only check, so icon-only
				// mode still blanks it.
				if(sharedSettings.getBoolean("lock_home", false) && "No Lock".equals(lock_type)){
					notification.tickerText = "Lock Home Screen is Enabled";
				}
					
				if(textNotifications==NOTIFY_ICON_ONLY){
					notification.tickerText="";
				}
				
				// The PendingIntent to launch our activity if the user selects this notification
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, SmartLockController.class), 0);
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(context, notifyText, notifyText, contentIntent);
				// Send the notification.
				// We use a string id because it is a unique number. We use it later to cancel.
				mNM.notify(R.string.local_service_started, notification);
			}
		}
	}
	
	public static void startIt(){
		// Re-enables notifications and locking decisions without restarting the service.
		isRunning= true;
	}
	
	public static void stopIt(){
		// Stops notifications, and onSensorChanged then never locks or unlocks.
		isRunning = false;
	}
	
	public static void restart(){
		// onCreate clears this flag again.
		restart = true;
	}
}
