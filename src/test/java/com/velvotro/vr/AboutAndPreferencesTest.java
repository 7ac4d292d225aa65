/*
 * Checks the about screen and the preferences screen under Robolectric. The about test compares
 * the about text's typeface with that of a plain TextView, then presses its two buttons and reads
 * the data of each intent they start. The preferences test ticks every checkbox and sets every
 * list to its last entry value, then reads each key back from the default shared preferences.
 */
package com.velvotro.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AboutAndPreferencesTest {

	@Test
	public void aboutShowsTheAppFontAndOpensTheVendorPages() {
		final AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
		// A fresh TextView carries the default typeface, so inequality shows that the about text
		// was given another font.
		assertNotEquals(new TextView(activity).getTypeface(), ((TextView) activity.findViewById(R.id.about2)).getTypeface());
		activity.findViewById(R.id.velvotro_button).performClick();
		assertEquals(Uri.parse("http://www.vendor.example"), shadowOf(activity).getNextStartedActivity().getData());
		activity.findViewById(R.id.market_button).performClick();
		assertEquals(Uri.parse("market://search?q=pub:\"Sample Developer\""), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void preferencesEditEveryKeyTheAppReads() {
		final PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
		for (final String key : new String[] { "record_as_wav", "repeat_playback", "show_date", "show_options" }) {
			((CheckBoxPreference) activity.findPreference(key)).setChecked(true);
			// The value must be stored as soon as it is set, because the other screens read these
			// keys from the default preferences.
			assertTrue(key, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false));
		}
		// Each row is a key followed by its entry values in order. The last value is the one set
		// below, for example "44100 Hz" for sample_rate.
		final String[][] lists = { { "sample_rate", "11025 Hz", "22050 Hz", "44100 Hz" },
				{ "default_name_format", "recordx", "MMddyyyyhhmmss" }, { "date_format_american", "MM/dd/yyyy", "dd.MM.yyyy" } };
		for (final String[] list : lists) {
			final ListPreference preference = (ListPreference) activity.findPreference(list[0]);
			assertEquals(Arrays.asList(list).subList(1, list.length), Arrays.asList(preference.getEntryValues()));
			preference.setValue(list[list.length - 1]);
			assertEquals(list[list.length - 1], PreferenceManager.getDefaultSharedPreferences(activity).getString(list[0], null));
		}
	}
}
