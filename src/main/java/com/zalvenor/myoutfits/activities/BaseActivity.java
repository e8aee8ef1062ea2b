/*
 * Applies the color theme stored in the default shared preferences before any activity content is
 * created. The stored value, or the default string resource when the preference is unset, is
 * compared without case to the pink, blue and green options; a value matching none of them keeps
 * the theme the activity already has. setTheme runs before super.onCreate, so layouts inflated by
 * subclasses use the chosen theme.
 */
package com.zalvenor.myoutfits.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.zalvenor.myoutfits.R;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String themePrefValue = sharedPref.getString(getString(R.string.pref_app_theme_color_key), getString(R.string.pref_app_theme_color_def_value));

        if (themePrefValue.equalsIgnoreCase(getString(R.string.pref_app_theme_color_option_pink))) {
            setTheme(R.style.AppThemePink);
        }
        else if (themePrefValue.equalsIgnoreCase(getString(R.string.pref_app_theme_color_option_blue))) {
            setTheme(R.style.AppThemeBlue);
        }
        else if (themePrefValue.equalsIgnoreCase(getString(R.string.pref_app_theme_color_option_green))) {
            setTheme(R.style.AppThemeGreen);
        }

        super.onCreate(savedInstanceState);
    }
}
