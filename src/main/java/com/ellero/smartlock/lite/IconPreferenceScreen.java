/*
 * A Preference subclass that adds nothing; the two-argument constructor lets XML preference files
 * inflate it with their attributes.
 */
package com.ellero.smartlock.lite;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * An entry that shows its icon beside its title and opens its intent when tapped. The framework's
 * Preference already draws the icon given to setIcon and starts the intent.
 */
public class IconPreferenceScreen extends Preference {

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
