/*
 * Detects whether the device runs one of two vendor skins and, if so, shows a non-cancelable
 * dialog that sends the user to the system security settings. customSkin probes a vendor settings
 * content provider for a lock timer and then scans the home launchers for one activity class name,
 * caching the results in the two static flags. show calls customSkin first, because the flags it
 * sets decide which dialog, if any, appears. Once both flags are false, later calls skip the
 * probes and return false for the rest of the process.
 */
package com.ellero.smartlock.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class EvoCheck {   

	/**
	 * Both flags start true so that the first call runs the probes; each probe then clears its
	 * flag when it finds nothing.
	 */
	private static boolean senseUI=true;	
	private static boolean motoBlur=true;
	
	private static final String SENSE_UI_LAUNCHER_NAME = "com.htc.launcher.Launcher";
	private static final String SHOW_EVO_CHECK = "SHOW_EVO_CHECK";

	public final static boolean customSkin(Context context){
		if(senseUI || motoBlur){
			// test for motoblur
			try {
				
				Uri moto = Uri.parse("content://com.motorola.android.providers.settings/settings/lock_timer");
				// The cast requires an Activity; a plain Context, a missing provider or a null
				// cursor throws, and the catch below treats that as not motoBlur.
				Cursor cur = ((Activity)context).managedQuery(moto, new String[] { "name" , "value"}, "name = 'lock_timer'", null, null);	

				if (cur.moveToFirst()) {
					motoBlur = true;
					senseUI = false;
					// A found row returns early and skips the launcher scan. senseUI is cleared so
					// show takes the motoBlur branch; a stored value of "-1" returns false and
					// show displays nothing.
					return !cur.getString(cur.getColumnIndex("value")).equals("-1");
				} else {
					motoBlur = false;
				}
			} catch (Exception e) {
				motoBlur = false;
				Log.i("SmartLock", "Not motoBlur");
			}
			
			// test for SenseUI by looking for the HTC home launcher
			PackageManager packageManager = context.getPackageManager();
			
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);

			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			// Cleared before the scan, so a launcher that is no longer installed resets the flag.
			senseUI = false;
			for (ResolveInfo info : list) {
				if ((info.activityInfo != null)
						&& SENSE_UI_LAUNCHER_NAME.equals(info.activityInfo.name)) {
					senseUI = true;
					break;
				}
			}
			// Every path that reaches this line has set motoBlur to false, so the result equals
			// senseUI.
			return (senseUI || motoBlur);
		}else{
			// This branch runs only when both flags are already false, so it always returns false
			// without probing.
			return (senseUI || motoBlur);
		}
	}


	/**
	 * Always returns true, whether or not a dialog appeared. The senseUI dialog needs API level
	 * FROYO or higher and SHOW_EVO_CHECK not yet set to false. The motoBlur dialog needs
	 * ECLAIR_MR1 or higher and offers no opt-out checkbox.
	 */
	static boolean show(final Context context){
		SharedPreferences sharedSettings =  PreferenceManager.getDefaultSharedPreferences(context);	
		
		if(customSkin(context)){
			
			View dialogMessage = LayoutInflater.from(context)
			.inflate(R.layout.custom_dialog_evo, null);
			
			TextView text = (TextView) dialogMessage.findViewById(R.id.text);
			final CheckBox check = (CheckBox) dialogMessage.findViewById(R.id.dont_show_again);
			String title ="Lock phone after";
			
			
			
			if(senseUI && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) && sharedSettings.getBoolean(SHOW_EVO_CHECK, true)){
				text.setText(R.string.evo_check_description);
				
				new AlertDialog.Builder(context)
			.setIcon(R.drawable.smartlock_icon).setTitle(title).setView(dialogMessage)
			.setCancelable(false).setPositiveButton("Change Setting", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The opt-out is stored only when the box is ticked; commit writes it
					// synchronously before the settings screen opens.
					if(check.isChecked()){
						SharedPreferences sharedSettings =  PreferenceManager.getDefaultSharedPreferences(context);
						Editor editor = sharedSettings.edit();
						editor.putBoolean(SHOW_EVO_CHECK, false);
						editor.commit();			}
					
					Intent securityIntent = new Intent("android.settings.SECURITY_SETTINGS");
					context.startActivity(securityIntent);			
				}
			}).setNegativeButton("Already Set", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// "Already Set" only records the opt-out and opens nothing.
					if(check.isChecked()){
						SharedPreferences sharedSettings =  PreferenceManager.getDefaultSharedPreferences(context);
						Editor editor = sharedSettings.edit();
						editor.putBoolean(SHOW_EVO_CHECK, false);
						editor.commit();			}
				}
			}).show();
				
			}else if(motoBlur && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)){			
		   			
				title = "Security lock timer";
				
				new AlertDialog.Builder(context)
			.setIcon(R.drawable.smartlock_icon).setTitle(title).setMessage(R.string.moto_blur_check_description)
			.setCancelable(false).setPositiveButton("Change Setting", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
						
					
					Intent securityIntent = new Intent("android.settings.SECURITY_SETTINGS");
					context.startActivity(securityIntent);			
				}
			}).show();
			}
	    			
			}
		
		return true;
	}

}
