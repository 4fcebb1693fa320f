/*
 * Accessibility service that watches window, click and selection events to track whether the user
 * is on a home launcher, the system lock screen or another app, kept in public static flags that
 * other classes read. When a launcher comes to the front, the status bar opens with
 * notification-bar locking on, or a new app appears while the keyguard restricts input, it briefly
 * disables and re-enables the keyguard through SmartLockService and broadcasts the lock-off
 * action. The launcher list is filled in onServiceConnected. onCreate registers receivers that
 * redraw the widget and forward configuration changes, and onDestroy unregisters them.
 */
package com.ellero.smartlock.lite;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.util.List;

public class SmartLockAccessibility extends AccessibilityService
{
	public static final boolean 	DEBUG 							= false;
	public static final String      DEBUG_NAME						= "GoldFishView";
	
	private BroadcastReceiver configChangeReceiver;
	private BroadcastReceiver widgetInitReceiver;
	//Remember the last package name sent to the event. Used to avoid multiple triggers.
	public static CharSequence packageName;
	//Stores whether or not the user is on the home screen.
	public static boolean isHomeScreen = false;
	/**
	 * Per-event working value: recomputed against the launcher list, then copied into isHomeScreen
	 * unless the event comes from the android package.
	 */
	public static boolean isHomeScreenTemp = true;
	/**
	 * Null until onServiceConnected fills it.
	 */
	private String[] blackListApps; //package names of the home launchers
	
	//Stores whether or not a lock screen is appearing over the top.
	public static boolean isShowingLock = false;
	/**
	 * Set to 1 in onCreate and 0 in onDestroy, and to -2 when the newest instance is finalized.
	 */
	public static int AccessibilityRunning = 0;
	//Counts the instances made; only the newest one's finalizer may mark the service as gone.
	private static int instances = 0;
	private final int instance = ++instances;
	public static boolean isCamera = false;
	
	
	public static boolean isHomeScreen()
	{
		return isHomeScreen;
	}
	
	/**
	 * Set when this app comes forward with child lock on; the next otherPackage call then only
	 * records the package and clears the flag, skipping the lock check once.
	 */
	public static boolean launchReset = false;
	public static boolean mantainHardLock = false;
	@Override
	protected void onServiceConnected()
	{
		    //Initializes Accessibility Service

	        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	        info.eventTypes  = AccessibilityEvent.TYPE_VIEW_SELECTED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_VIEW_CLICKED  ;
	        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
	        // A zero timeout delivers each event at once rather than batching events within a
	        // delay.
	        info.notificationTimeout = 0;
	        info.flags =  AccessibilityServiceInfo.DEFAULT;
	        setServiceInfo(info);
	        
	    	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    	mainIntent.addCategory(Intent.CATEGORY_HOME);
	    	// Every activity answering the HOME intent counts as a launcher; the list is built
	    	// only here, so launchers installed later are not matched until the service connects
	    	// again.
	    	List<ResolveInfo> mApps = getPackageManager().queryIntentActivities(mainIntent, 0);  
	    
	    	int count = mApps.size();
	    	blackListApps = new String[count]; // list all home launcher packages.
	    

	    	for (int i = 0; i < count; i++)
	    	{	 
	    		ResolveInfo c = mApps.get(i);
	    		blackListApps[i] = c.activityInfo.packageName;
	    	}
	        super.onServiceConnected();
	}
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{ 
		//Called every time the windows have changed.
	    SharedPreferences accSettings = PreferenceManager.getDefaultSharedPreferences(this);
	    // Preferences are read on each event, so a changed lock type applies from the next event
	    // without restarting the service.
	    String lock_type = accSettings.getString("smartlock_type", "Lock Off");
	    boolean lockHomeScreen = accSettings.getBoolean("lock_home", false); //disable
		
	    // With No Lock and home locking off, only the lock screen flag is tracked and nothing is
	    // unlocked.
	    if ("No Lock".equals(lock_type) && !lockHomeScreen)
	    {
			if("android".equals(event.getPackageName()))
				isShowingLock	 = true;
	    }
	    else if(event != null)
	    {
				int i = 0;
				// Any exception, such as from a null package or class name, ends handling of this
				// event with the flags as already set.
				try
				{
					// Example: launchers ["com.android.launcher", "com.htc.launcher"] and an event
					// from com.htc.launcher; index 0 misses and sets the temp flag false, index 1
					// matches, sets it true and breaks, so isHomeScreen becomes true.
					while (i < blackListApps.length) { 
						if(event.getPackageName().equals(blackListApps[i]) )
						{
							//Only if app is launched from home screen.
					            isHomeScreenTemp = true;
					            isShowingLock	 = false;
					            if(isHomeScreen == false)
					            	lockscreen(true);
							break;
						}
						//If packageName has changed
						else if(!event.getPackageName().equals("android"))
					    {
							isHomeScreenTemp = false;	//otherwise Home Screen is false;
					    }
						i++;
					}
					// Events from the android package leave isHomeScreen unchanged, since that
					// package draws the lock screen and status bar over whatever was in front.
					if(!event.getPackageName().equals("android"))
						isHomeScreen =	isHomeScreenTemp;
					if(isHomeScreen == true)
					{
							// Clicking a launcher icon clears the home flag, so the next launcher
							// event again counts as a return to home and unlocks.
							if(event.getClassName().equals("com.android.launcher.BubbleTextView") ||
									event.getClassName().equals("com.android.launcher2.BubbleTextView") ||
									event.getClassName().equals("com.htc.launcher.BubbleTextView"))
								isHomeScreen = false;
					}
					else if(event.getPackageName().equals("android")) 
					{
						//Lock Screen is used
						isShowingLock	 = true;
						
        	        		// Opening the status bar unlocks only when SmartLockService has
        	        		// notification-bar locking on.
        	        		if(event.getClassName().toString().startsWith(
            	   					"com.android.server.status.StatusBarService"))
        	        		{	
        	        			if(SmartLockService.lockNotificationBar == true){
	       	        				isShowingLock	 = false;
        	        				lockscreen(true);
        	        			}
        	        	}
					}
					else if(event.getPackageName().equals("com.android.camera"))
						isCamera = true;	
					else if(!"No Lock".equals(lock_type))
						otherPackage(event);
				}catch(Exception e){
					//Do nothing
				}
	    }
	}
	/**
	 * Handles an event from an ordinary app: clears the home, lock and camera flags, and unlocks
	 * if the foreground package changed while the keyguard is in restricted input mode.
	 */
	private void otherPackage(AccessibilityEvent event)
	{
		try
		{
			if(event.getPackageName().equals("com.ellero.smartlock.lite") && SmartLockService.childLock==true)
			{
				launchReset = true;
			}
		}catch(Exception e){}
		if(launchReset==true)
		{
			packageName = event.getPackageName();
			launchReset = false;
		}
		else
		{  
			isHomeScreen = false;
			isShowingLock = false;
			isCamera      = false;
        	// Only a change of foreground package is checked, so repeated events from one app
        	// unlock at most once.
        	if (!event.getPackageName().equals(packageName)) 
        	{	
        		if(SmartLockService.keyguardManager.inKeyguardRestrictedInputMode())
        		{		
						mantainHardLock = true;
	    	    		lockscreen(true);
        		}
        	}
        	packageName = event.getPackageName();
	    }
	}

	
	/**
	 * Does nothing unless SmartLockService reports running; otherwise disables the keyguard,
	 * re-enables it 5 ms later, asks the keyguard manager to exit, and broadcasts the lock-off
	 * action.
	 */
	private void lockscreen(boolean turnOn) {
		if(SmartLockService.isRunning)
		{
			SmartLockService.lock.disableKeyguard();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		    SmartLockService.lock.reenableKeyguard();
		   SmartLockService.keyguardManager.exitKeyguardSecurely(null);
		   Intent msgIntent = new Intent(SmartLock.ACTION_SMARTLOCK_OFF);
		   sendBroadcast(msgIntent);
		}
	}

	@Override
	public void onCreate()
	{
		AccessibilityRunning = 1;
    	// Rebuilds the widget with an icon from SmartLockService.isRunning and a click that starts
    	// the toggle service, then pushes it to every SmartLockWidget instance.
    	widgetInitReceiver =
    	new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	            	Log.v(DEBUG_NAME,"ACTION_SMARTLOCK_WIDGET_INIT Accessibility");
	        		 RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget);
	
	        		 Intent toggleIntent = new Intent(context, SmartLockBroadcastReceiver.class);
	        		 toggleIntent.setAction(SmartLock.ACTION_SMARTLOCK_TOGGLEWIDGET);
	        		 PendingIntent pendingIntent = PendingIntent.getService(context, 0, toggleIntent, 0);
	        		 
	        		 if(SmartLockService.isRunning == true)
	        		 {
	        			 updateViews.setImageViewResource(R.id.widget_button, R.drawable.smartlock_enabled);
	        		 }
	        		 else
	        		 {
	        			updateViews.setImageViewResource(R.id.widget_button, R.drawable.smartlock_disabled);
	        		 }
	        		 updateViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
	
	                 ComponentName thisWidget = new ComponentName(context, SmartLockWidget.class);
	
	                 AppWidgetManager manager = AppWidgetManager.getInstance(context);
	                 manager.updateAppWidget(thisWidget, updateViews);
	         }
	       };
	  registerReceiver( widgetInitReceiver, new IntentFilter(SmartLock.ACTION_SMARTLOCK_WIDGET_INIT) );

	  // Forwards each device configuration change to the toggle service, which redraws the widget.
	  configChangeReceiver = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	         	Intent configIntent = new Intent(context, SmartLockBroadcastReceiver.class);
	         	configIntent.setAction(SmartLock.ACTION_SMARTLOCK_WIDGET_CONFIG_CHANGE);
	         	startService(configIntent);
	         }
	       };  
	       registerReceiver(configChangeReceiver,new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));	
	       super.onCreate(); 
	}
	@Override
	protected void finalize() throws Throwable
	{
		// Only the most recently created instance may set the -2 state, so collecting an older
		// instance does not overwrite the current status.
		if (instance == instances)
			AccessibilityRunning = -2;
		super.finalize();
	}
	@Override
	public void onInterrupt()
	{
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public void onDestroy()
	{
		AccessibilityRunning = 0;
		// Both receivers are registered in onCreate, so they must be released here or they leak
		// past the service.
		unregisterReceiver(configChangeReceiver);	
		unregisterReceiver(widgetInitReceiver);
		super.onDestroy();
		
	}
}
