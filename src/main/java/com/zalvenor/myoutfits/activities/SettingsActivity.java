/*
 * Shows the preference screen through the framework fragment manager and watches the default
 * shared preferences only between onResume and onPause. Every change reported in that window sets
 * RESULT_OK, and nothing resets it, so changing a value and then changing it back still reports
 * OK. Up finishes the screen with whatever result has been set.
 */
package com.zalvenor.myoutfits.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;

/**
 * Settings screen: theme colour, recently-worn duration and notification sound, kept in the
 * default shared preferences (res/xml/preferences). The result is RESULT_OK once any of them
 * changed.
 */
public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setToolbar();
        if (savedInstanceState == null) {
            // getFragmentManager, not the support version, because SettingsFragment extends the
            // framework PreferenceFragment.
            getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new SettingsFragment()).commit();
        }
    }

    /**
     * Listens from onResume on, after the preference screen was inflated: inflating it the first
     * time writes the default values, which is no change by the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so changes are only counted while this screen
        // is in front.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.title_activity_settings);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Marks Up as handled after finishing.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called for every key in the default preferences, including keys this screen does not
        // show, for as long as the listener is registered.
        setResult(RESULT_OK);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each row built from the XML reads and writes its own key in the default shared
            // preferences.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
