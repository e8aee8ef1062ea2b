/*
 * Sets the theme preference to each option in turn and compares ResourcesUtils.getColorAccent with
 * the colour resource expected for it. The two arrays run in parallel. PINK checks that matching
 * ignores case, blue is a plain match, and orange is an unknown value that falls back to purple.
 */
package com.zalvenor.myoutfits.utilities;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResourcesUtilsTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule: the accent follows the theme option, ignoring case; an unknown value gives purple.
     */
    @Test
    public void accentFollowsThemeOption() {
        Context context = RuntimeEnvironment.getApplication();
        String[] options = {"PINK", "blue", "orange"};
        int[] accents = {R.color.colorAccentPink, R.color.colorAccentBlue, R.color.colorAccentPurple};
        for (int i = 0; i < options.length; i++) {
            // commit() writes at once, so getColorAccent reads this option in the same pass.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.pref_app_theme_color_key), options[i]).commit();
            // The option string is the assertion message, so a failure names the option that
            // broke.
            assertEquals(options[i], context.getResources().getColor(accents[i]), ResourcesUtils.getColorAccent(context));
        }
    }
}
