/*
 * Builds every activity the manifest lists for MAIN/LAUNCHER through create, start, resume and
 * visible, then prints its content view tree depth-first. A dialog is printed only when the latest
 * dialog changed during that launch and is still showing.
 */
package com.ellero.smartlock.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, on Robolectric as the Android host: each MAIN/LAUNCHER
 * entry of the manifest is launched, and what its screen shows is printed.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launchEachLauncherEntry() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			// Kept so that a dialog from an earlier entry is not printed again under this one.
			Dialog before = ShadowDialog.getLatestDialog();
			Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			// asSubclass throws ClassCastException if the entry's class is not an Activity.
			Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
					.setup().get();
			System.out.println("== " + entry.activityInfo.name + " \"" + activity.getTitle() + "\"");
			print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The comparison is by reference: getting the same Dialog object back means this
			// launch opened none.
			if (dialog != before && dialog.isShowing()) {
				System.out.println("  dialog:");
				print(dialog.findViewById(android.R.id.content), "    ");
			}
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			// A view that is not VISIBLE is skipped together with its whole subtree.
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			// Prints the short id name, e.g. typeOff for R.id.typeOff; views without an id print
			// only their class.
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof Checkable) {
			line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
		}
		if (!view.isEnabled()) {
			line.append(" disabled");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Each level adds two spaces, so the indent width shows the depth.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
