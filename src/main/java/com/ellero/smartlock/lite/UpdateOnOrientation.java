package com.ellero.smartlock.lite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class UpdateOnOrientation extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e("ROBIN", "Screen Change");

		Intent i = new Intent(context, SmartLockBroadcastReceiver.class);
		i.setAction(SmartLock.ACTION_SMARTLOCK_TOGGLEWIDGET);
		// Request code 0 and no flags. Tapping the button starts SmartLockBroadcastReceiver (a
		// Service) with the toggle action.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, 0);

		// Get the layout for the App Widget and attach an on-click listener
		// to the button
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

		// check to see if smartlock service is running
		if (SmartLockService.isRunning){
			views.setImageViewResource(R.id.widget_button, R.drawable.smartlock_enabled);
		}else{
			views.setImageViewResource(R.id.widget_button, R.drawable.smartlock_disabled);
		}

		// The whole view set, both click handler and icon, is rebuilt and pushed to every
		// SmartLockWidget instance.
		ComponentName thisWidget = new ComponentName(context, SmartLockWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, views);
	}

}
