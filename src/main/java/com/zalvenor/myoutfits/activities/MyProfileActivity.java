/*
 * Picks the profile screen from the stored registration flag: on a fresh start it places
 * MyProfileRegisteredFragment or MyProfileUnregisteredFragment in the container, and after
 * recreation the fragment manager restores whichever one was there. The toolbar shows a custom
 * title with an Up arrow, and Up only finishes the activity.
 */
package com.zalvenor.myoutfits.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.fragments.MyProfileRegisteredFragment;
import com.zalvenor.myoutfits.fragments.MyProfileUnregisteredFragment;
import com.zalvenor.myoutfits.utilities.PrefUtils;

/**
 * Hosts the registered user's profile, or the registration choices for a user who has not
 * registered. The fragments set this activity's result.
 */
public class MyProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        setToolbar();
        // Without this guard a rotation would add a second fragment over the restored one, and the
        // choice could change if the flag changed while the screen was open.
        if (savedInstanceState == null) {
            Fragment fragment = PrefUtils.getDidRegisterUser(this) ?
                    new MyProfileRegisteredFragment() : new MyProfileUnregisteredFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        }
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty framework title leaves only the custom titleTextView showing text.
        toolbar.setTitle("");
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.title_activity_my_profile);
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
                // Up finishes the activity instead of navigating to a parent, so the caller
                // receives whatever result the fragments set.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
