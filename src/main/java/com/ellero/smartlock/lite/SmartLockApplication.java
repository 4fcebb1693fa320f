/*
 * Application subclass with one public isRunning flag, initially false.
 */
package com.ellero.smartlock.lite;

import android.app.Application;

public class SmartLockApplication extends Application 
{
    public boolean isRunning = false;
}
