/*
 * Started service that redraws the home-screen widget on each start and, for the toggle action,
 * switches the lock service. It builds fresh widget views, adjusts the icon for the service on/off
 * actions, and on toggle either stops SmartLockService or restores the saved lock type and starts
 * it. The views are then pushed to all SmartLockWidget instances and the service stops itself, so
 * every start is one-shot.
 */
package com.ellero.smartlock.lite;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class SmartLockBroadcastReceiver extends Service
{
	Context mcontext;
 	@Override
 	public IBinder onBind(Intent intent)
 	{
 		// Binding is refused; the service is used only through start requests.
 		return null;
 	}
 	
 	@Override
 	public void onStart(Intent intent, int startId)
 	{
 	    // The application context is used for the toast, activity start and widget updates made
 	    // here.
 	    mcontext = getApplicationContext();
		RemoteViews updateViews = new RemoteViews(mcontext.getPackageName(),R.layout.widget);
		// updateAppWidget below replaces the whole view, so every path sets the click intent, and
		// the icon from SmartLockService.isRunning; the service on/off actions then set their own,
		// and a configuration change needs no more.
		Intent	toggleIntent = new Intent(mcontext,SmartLockBroadcastReceiver.class);
		toggleIntent.setAction(SmartLock.ACTION_SMARTLOCK_TOGGLEWIDGET);
		PendingIntent pendingIntent = PendingIntent.getService(mcontext, 0, toggleIntent, 0);
		if(SmartLockService.isRunning == true)
			updateViews.setImageViewResource(R.id.widget_button, R.drawable.smartlock_enabled);
		else
			updateViews.setImageViewResource(R.id.widget_button, R.drawable.smartlock_disabled);
		updateViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
		
		// A start with no action only refreshes the widget.
		if(intent.getAction() != null)
		{
			 if(intent.getAction().equals(SmartLock.ACTION_SMARTLOCK_SERVICE_ON))
			 {
	 			 updateViews.setImageViewResource(R.id.widget_button, R.drawable.smartlock_enabled);
	 		 }
	 			
	 		 else if(intent.getAction().equals(SmartLock.ACTION_SMARTLOCK_SERVICE_OFF))
	 		 {
	 			updateViews.setImageViewResource(R.id.widget_button, R.drawable.smartlock_disabled);
	 		 }
			 else if(intent.getAction().equals(SmartLock.ACTION_SMARTLOCK_TOGGLEWIDGET))
			 {			 
				 SharedPreferences accSettings = PreferenceManager.getDefaultSharedPreferences(mcontext);
				 // Running service: the toggle stops it. Otherwise it starts only when the
				 // accessibility service is set up; if not, the tap only redraws the widget.
				 if(SmartLockService.isRunning == true)
				 {
					 SmartLockController.startSmartLockService(false,false,mcontext);
				 }
				 else if(SmartLockController.isAccessibilityServiceSetup(mcontext))
				 { 
	     	        // The backed-up lock type, default "Lock Off", is committed as smartlock_type
	     	        // before setSmartLocktype is checked.
	     	        String orientation_type_backup = accSettings.getString("orientation_type_backup", "Lock Off");
	
					 Editor accEdit = accSettings.edit();
					 accEdit.putString("smartlock_type", orientation_type_backup);
					 accEdit.commit();
					 
					if(SmartLockController.setSmartLocktype(mcontext,orientation_type_backup))
					{	
						SmartLockController.startSmartLockService(true,false,mcontext);
					}
					else
					{
						Toast.makeText(mcontext, R.string.backup_not_ready, Toast.LENGTH_LONG).show();
						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
						// non-activity context.
						Intent smartLockControllerIntent = new Intent(mcontext, SmartLockController.class);
						smartLockControllerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mcontext.startActivity(smartLockControllerIntent);	
					}
				 }
			 }
		 }
		 
         ComponentName thisWidget = new ComponentName(mcontext, SmartLockWidget.class);
         AppWidgetManager manager = AppWidgetManager.getInstance(mcontext);
         manager.updateAppWidget(thisWidget, updateViews);	
         
 		// Stopping at once keeps the service alive only for this one request.
 		this.stopSelf();
 		
 	}
}
