/*
 * Answers each widget update request by sending one broadcast with a fixed init action, leaving
 * the widget's drawing to whatever receives that broadcast.
 */
package com.ellero.smartlock.lite;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class SmartLockWidget extends AppWidgetProvider {
	public SmartLockWidget() {
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent broadcast = new Intent("com.ellero.smartlock.lite.ACTION_SMARTLOCK_WIDGET_INIT");
		context.sendBroadcast(broadcast);
	}
}
