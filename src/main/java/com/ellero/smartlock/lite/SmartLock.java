/*
 * Application subclass holding shared constants: the intent action strings that the accessibility
 * service, the widget code and the toggle service register for, broadcast or set on intents, plus
 * a LITE_VERSION flag that starts true.
 */
package com.ellero.smartlock.lite;

import android.app.Application;

public class SmartLock extends Application{

	protected boolean LITE_VERSION = true;
	public static final String ACTION_SMARTLOCK_SERVICE_ON ="com.ellero.smartlock.lite.ACTION_SMARTLOCK_SERVICE_ON"; 
	public static final String ACTION_SMARTLOCK_SERVICE_OFF ="com.ellero.smartlock.lite.ACTION_SMARTLOCK_SERVICE_OFF"; 
	/**
	 * These two actions use a different prefix from the rest; senders and receivers compare action
	 * strings exactly, so any change must match on both sides.
	 */
	public static final String ACTION_SMARTLOCK_ON ="com.goldfishview.smartlock.ACTION_SMARTLOCK_ON"; 
	public static final String ACTION_SMARTLOCK_OFF ="com.goldfishview.smartlock.ACTION_SMARTLOCK_OFF"; 
	
	protected static final String	ACTION_SMARTLOCK_PROXIMITY_ALARM	=	"com.ellero.smartlock.lite.ACTION_SMARTLOCK_PROXIMITY_ALARM";
	protected static final String	ACTION_SMARTLOCK_WIDGET_CONFIG_CHANGE = "com.ellero.smartlock.lite.ACTION_SMARTLOCK_WIDGET_CONFIG_CHANGE";
	protected static final String	ACTION_SMARTLOCK_WIDGET_INIT 		  = "com.ellero.smartlock.lite.ACTION_SMARTLOCK_WIDGET_INIT";
	public static final String		ACTION_SMARTLOCK_TOGGLEWIDGET		  = "com.ellero.smartlock.lite.ACTION_SMARTLOCK_TOGGLEWIDGET";
}
