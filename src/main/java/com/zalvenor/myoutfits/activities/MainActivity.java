/*
 * Builds the main screen once per theme value: onCreate records the current theme preference, sets
 * up the toolbar and, only on a fresh start, puts HomeFragment in the container and fires the
 * start-up requests, whose callbacks fill preferences or show a dialog. onResume compares the
 * recorded theme with the current preference and recreates the screen when they differ. Otherwise
 * it asks for the unread count, whose callback stores it in a field and invalidates the menu so
 * that onCreateOptionsMenu draws it on the inbox icon. onFragmentSwitch builds any fragment
 * through its no-argument constructor and swaps it into the container. Menu items start the other
 * activities or hand the privacy policy link to an ACTION_VIEW intent.
 */
package com.zalvenor.myoutfits.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.fragments.HomeFragment;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.helpers.LocationHelper;
import com.zalvenor.myoutfits.interfaces.FragmentSwitchRequestListener;
import com.zalvenor.myoutfits.utilities.DecorationUtils;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen. It shows HomeFragment (My Outfits / Public Gallery tabs), leads to the other
 * screens through its menu and makes the start-up calls: user location, muted users, latest app
 * version and the saved app version.
 */
public class MainActivity extends BaseActivity implements FragmentSwitchRequestListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The theme preference this screen was built with. BaseActivity applies the theme only in
     * onCreate, so onResume recreates the screen when Settings changed it.
     */
    private String themePrefValue;
    /**
     * Last count received from the server, read by onCreateOptionsMenu each time the menu is
     * rebuilt; 0 until the first reply arrives.
     */
    private int numberOfUnreadInboxItems = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read right after super.onCreate, so it matches the theme applied there; onResume
        // compares against this value.
        themePrefValue = getThemePrefValue();
        setContentView(R.layout.activity_main);
        setToolbar();

        // A recreated screen keeps its fragments and skips the start-up calls.
        if (savedInstanceState == null) {
            // Goes through the same path as switch requests coming from fragments.
            onFragmentSwitch(HomeFragment.class);

            // The flag is read from preferences, so once it has been set later launches skip the
            // location request.
            if (!PrefUtils.getDidSaveUserLocation(this)) {
                LocationHelper.getUserLocation();
            }
            getMutedUserList();
            checkLatestAppVersion();
            // Records the installed versionCode, or 0 if it cannot be read, on every fresh start.
            PrefUtils.setSavedAppVersion(this, getAppVersion());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // recreate runs onCreate again with a saved state, so the new instance skips the start-up
        // calls and keeps its fragment.
        if (!themePrefValue.equals(getThemePrefValue())) {
            recreate();
            // Returning here skips analytics and the badge request for the instance being torn
            // down; the new instance's onResume makes them.
            return;
        }
        Analytics.reportScreenView("Main");
        // Runs on every resume, so coming back from another screen refreshes the count.
        updateUnreadInboxItemsBadge();
    }

    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty framework title leaves only the custom titleTextView showing text.
        toolbar.setTitle("");
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.title_activity_main);
        setSupportActionBar(toolbar);
    }

    private String getThemePrefValue() {
        // The default value resource is used when the key is missing, so onResume's equals call
        // has a string to compare.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_app_theme_color_key),
                getString(R.string.pref_app_theme_color_def_value));
    }

    @Override
    public void onFragmentSwitch(Class fragmentClass) {
        try {
            // newInstance needs an accessible no-argument constructor; a class without one ends in
            // the catch and the container keeps its current fragment.
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            // replace removes whatever fragment the container held, and the transaction is not
            // added to the back stack, so Back leaves the activity instead of undoing the switch.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "Could not create fragment " + fragmentClass.getName());
            e.printStackTrace();
        }
    }

    // region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The inbox icon is a layer-list whose ic_badge layer shows the unread count.
        LayerDrawable inboxIcon = (LayerDrawable) menu.findItem(R.id.action_inbox).getIcon();
        // Uses the stored count; the badge request calls invalidateOptionsMenu, so this runs again
        // with the new value.
        DecorationUtils.setBadgeCount(this, inboxIcon, numberOfUnreadInboxItems);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; unknown ids take the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_inbox:
                startActivity(new Intent(this, InboxActivity.class));
                break;
            case R.id.action_my_profile:
                startActivity(new Intent(this, MyProfileActivity.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_contact_us:
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
            case R.id.action_privacy_policy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PRIVACY_POLICY_LINK)));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Asks the server for the unread inbox count (data {"count": n}) and rebuilds the menu, which
     * puts the count on the inbox icon.
     */
    private void updateUnreadInboxItemsBadge() {
        RestManager.getInstance().getNumberOfUnreadInboxItems(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // The reply can arrive after the user has left; a finishing activity skips the
                // field and menu update.
                if (isFinishing()) return;
                try {
                    // Example: {"count": 3} stores 3; a missing key or a non-number throws into
                    // the catch and the old count stays.
                    numberOfUnreadInboxItems = response.getAsJsonObject().get("count").getAsInt();
                    invalidateOptionsMenu();
                } catch (Exception e) {
                    Log.e(TAG, "Json parsing failed with following error ->");
                    e.printStackTrace();
                }
            }

            @Override
            public void onServerFailure() {}

            @Override
            public void onAuthFailure() {}
        });
    }

    // endregion

    // region Start-up calls

    /**
     * Saves the ids of the users muted by this user (data {"user_ids": ["3","7"]}) as a
     * comma-delimited list.
     */
    private void getMutedUserList() {
        RestManager.getInstance().getMutedUserList(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                try {
                    List<String> userIds = new ArrayList<>();
                    // A missing user_ids array throws into the catch, so the stored list is left
                    // unchanged.
                    for (JsonElement userId : response.getAsJsonObject().getAsJsonArray("user_ids")) {
                        userIds.add(userId.getAsString());
                    }
                    // Example: ["3","7"] is stored as "3,7"; an empty array replaces the earlier
                    // list.
                    PrefUtils.setMutedUserIds(MainActivity.this, TextUtils.join(",", userIds));
                } catch (Exception e) {
                    Log.e(TAG, "Json parsing failed with following error ->");
                    e.printStackTrace();
                }
            }

            @Override
            public void onServerFailure() {}

            @Override
            public void onAuthFailure() {}
        });
    }

    /**
     * Tells the user in a dialog when the server knows a newer version (data {"version_code": n})
     * than this one.
     */
    private void checkLatestAppVersion() {
        RestManager.getInstance().getLatestAppVersion(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // A dialog needs a live window, so nothing is shown once the activity is
                // finishing.
                if (isFinishing()) return;
                try {
                    int latestVersion = response.getAsJsonObject().get("version_code").getAsInt();
                    // Example: a server value of 12 against an installed 11 shows the dialog; an
                    // equal or lower value shows nothing.
                    if (latestVersion > getAppVersion()) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getString(R.string.dialog_new_version_title))
                                .setMessage(String.format(getString(R.string.dialog_new_version_message), latestVersion))
                                .setPositiveButton(getString(android.R.string.ok), null)
                                .show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Json parsing failed with following error ->");
                    e.printStackTrace();
                }
            }

            @Override
            public void onServerFailure() {}

            @Override
            public void onAuthFailure() {}
        });
    }

    /**
     * The versionCode of the installed app, 0 if it cannot be read.
     */
    private int getAppVersion() {
        int appVersion = 0;
        try {
            // Flags of 0 request no extra package details; only versionCode is needed.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    // endregion
}
