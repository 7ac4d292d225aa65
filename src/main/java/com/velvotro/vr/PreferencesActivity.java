package com.velvotro.vr;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default shared preferences that the recorder screens read, as listed in
 * res/xml/preferences.xml.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
