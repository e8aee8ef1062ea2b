/*
 * Wraps each app setting in a get and set pair over SharedPreferences. Every value except the
 * recently worn duration lives in the private file named by Constants.PREF_FILE_KEY; that duration
 * is read from the default preferences used by settings screens. Each setter writes with apply,
 * which updates the in-memory values at once and saves to disk in the background, so a getter
 * called right after a setter sees the new value. Getters return a fixed default (0, false, an
 * empty string or ALL) for a key never written. Muted users are kept as one comma-joined string
 * that the add and remove helpers rewrite whole.
 */
package com.zalvenor.myoutfits.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.global.Constants;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Logic for getting and saving shared preferences values
 */
public class PrefUtils {

    // App version
    public static int getSavedAppVersion(Context ctx) {
        // Returns 0 until setSavedAppVersion has run once.
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        return sharedPref.getInt(Constants.PREF_KEY_SAVED_APP_VERSION, 0);
    }
    public static void setSavedAppVersion(Context ctx, int newAppVersion) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Constants.PREF_KEY_SAVED_APP_VERSION, newAppVersion);
        editor.apply();
    }

    // Registered server user
    public static boolean getDidRegisterUser(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // False until setDidRegisterUser(true); FirebaseRegistrationService checks it before
        // uploading a token on refresh.
        return sharedPref.getBoolean(Constants.PREF_KEY_DID_REGISTER_USER, false);
    }
    public static void setDidRegisterUser(Context ctx, boolean didRegister) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.PREF_KEY_DID_REGISTER_USER, didRegister);
        editor.apply();
    }

    // Did save user location
    public static boolean getDidSaveUserLocation(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(Constants.PREF_KEY_DID_SAVE_USER_LOCATION, false);
    }
    public static void setDidSaveUserLocation(Context ctx, boolean didSave) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.PREF_KEY_DID_SAVE_USER_LOCATION, didSave);
        editor.apply();
    }

    // Firebase registration done after user registration completed (to the backend server)
    public static boolean getDidRegisterFirebaseToken(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // FirebaseRegistrationService clears this on each token refresh and when the server says
        // the device is unknown, and sets it true only after the server accepts an upload.
        return sharedPref.getBoolean(Constants.PREF_KEY_DID_REGISTER_FIREBASE_TOKEN, false);
    }
    public static void setDidRegisterFirebaseToken(Context ctx, boolean didRegister) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.PREF_KEY_DID_REGISTER_FIREBASE_TOKEN, didRegister);
        editor.apply();
    }

    // Manually registered user
    public static void setUserId(Context ctx, String userId) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.PREF_KEY_USER_ID, userId);
        editor.apply();
    }

    public static String getUserId(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // Empty string when no user ID was saved.
        return sharedPref.getString(Constants.PREF_KEY_USER_ID, "");
    }

    public static void setUserPassword(Context ctx, String password) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the given string unchanged under the hash key; no hashing is done here.
        editor.putString(Constants.PREF_KEY_USER_HASH, password);
        editor.apply();
    }

    public static String getUserPassword(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // Empty string when nothing was saved.
        return sharedPref.getString(Constants.PREF_KEY_USER_HASH, "");
    }

    // Time since last login
    public static long getGenericNotifTimeSinceLastLogin(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // Holds the time in milliseconds of the last visit reminder shown by
        // FirebaseNotificationService; the default 0 means none, which lets the next reminder
        // through.
        return sharedPref.getLong(Constants.PREF_KEY_GENERIC_NOTIF_TIME_SINCE_LAST_LOGIN, 0);
    }
    public static void setGenericNotifTimeSinceLastLogin(Context ctx, long time) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(Constants.PREF_KEY_GENERIC_NOTIF_TIME_SINCE_LAST_LOGIN, time);
        editor.apply();
    }

    // Did press skip registration
    public static boolean getDidPressSkipRegistration(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // False until a skip is recorded with setDidPressSkipRegistration(true).
        return sharedPref.getBoolean(Constants.PREF_KEY_DID_PRESS_SKIP_REGISTRATION, false);
    }
    public static void setDidPressSkipRegistration(Context ctx, boolean didSkip) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.PREF_KEY_DID_PRESS_SKIP_REGISTRATION, didSkip);
        editor.apply();
    }

    // Is user choice to show untagged photos is checked (Wear a New Outfit)
    public static boolean getIsUntaggedPhotosOptionChecked(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // Unchecked by default until a choice is saved.
        return sharedPref.getBoolean(Constants.PREF_KEY_IS_UNTAGGED_PHOTOS_OPTION_CHECKED, false);
    }
    public static void setIsUntaggedPhotosOptionChecked(Context ctx, boolean isChecked) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.PREF_KEY_IS_UNTAGGED_PHOTOS_OPTION_CHECKED, isChecked);
        editor.apply();
    }

    // Keep state for my outfits filters - is should hide recently worn?
    public static boolean getShouldHideRecentlyWorn(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // Recently worn outfits are shown by default until a choice is saved.
        return sharedPref.getBoolean(Constants.PREF_KEY_SHOULD_HIDE_RECENTLY_WORN, false);
    }
    public static void setShouldHideRecentlyWorn(Context ctx, boolean shouldHide) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.PREF_KEY_SHOULD_HIDE_RECENTLY_WORN, shouldHide);
        editor.apply();
    }

    // Keep state for my outfits filters - access type filter
    public static void setAccessTypeToFilterBy(Context ctx, OutfitAccessType accessType) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saved as the enum's int value rather than its name, so the stored ints must keep their
        // meaning; a null accessType throws a NullPointerException here.
        editor.putInt(Constants.PREF_KEY_ACCESS_TYPE_FILTER, accessType.getValue());
        editor.apply();
    }
    public static OutfitAccessType getAccessTypeToFilterBy(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // Falls back to ALL's value when no filter was saved; the int is turned back into an enum
        // by OutfitAccessType.getAccessTypeByValue.
        int value = sharedPref.getInt(Constants.PREF_KEY_ACCESS_TYPE_FILTER,
                OutfitAccessType.ALL.getValue());
        return OutfitAccessType.getAccessTypeByValue(value);
    }

    /**
     * Maps the settings choice to a number of days: 7 or 14 for those options, otherwise 30,
     * including for a stored string that matches none of the three options.
     */
    public static int getLastWornDurationPreference(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Read from the default preferences rather than the private file the rest of this class
        // uses; the resource default applies until the user picks an option.
        String recentlyWornDurationPrefStr = sharedPref.getString(ctx.getString(R.string.pref_recently_worn_duration_key),
                ctx.getString(R.string.pref_recently_worn_duration_def_value));

        int recentlyWornDuration = 30;
        if (recentlyWornDurationPrefStr.equals(ctx.getString(R.string.pref_recently_worn_duration_option_7_days))) {
            recentlyWornDuration = 7;
        }
        else if (recentlyWornDurationPrefStr.equals(ctx.getString(R.string.pref_recently_worn_duration_option_14_days))) {
            recentlyWornDuration = 14;
        }
        else if (recentlyWornDurationPrefStr.equals(ctx.getString(R.string.pref_recently_worn_duration_option_30_days))) {
            recentlyWornDuration = 30;
        }

        return recentlyWornDuration;
    }

    // Keep state for muted user IDs - setter / getter of string containing comma delimited list of ids
    public static void setMutedUserIds(Context ctx, String userIdListString) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Replaces the whole list, so callers pass the already joined string, for example "a,b".
        editor.putString(Constants.PREF_KEY_MUTED_USER_IDS, userIdListString);
        editor.apply();
    }
    public static String getMutedUserIds(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // An empty string means nobody is muted.
        return sharedPref.getString(Constants.PREF_KEY_MUTED_USER_IDS, "");
    }

    // Keep state for muted user IDs - add a user ID to the saved comma delimited list (i.e. muted)
    public static void addMutedUserId(Context ctx, String userIdToMute) {
        // Get current list string
        String currentListString = getMutedUserIds(ctx);

        // Construct new comma delimited list string
        if (TextUtils.isEmpty(currentListString)) {
            // There is no duplicate check: muting "b" when the list is "a,b" stores "a,b,b".
            currentListString = userIdToMute;
        } else {
            currentListString = String.format("%s,%s", currentListString, userIdToMute);
        }

        // Save new list back to preferences
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.PREF_KEY_MUTED_USER_IDS, currentListString);
        editor.apply();
    }

    // Keep state for muted user IDs - remove a user ID from the saved comma delimited list (i.e. un-mute)
    public static void removeMutedUserId(Context ctx, String userIdToUnMute) {
        // Get current list string
        String currentListString = getMutedUserIds(ctx);

        // Construct new comma delimited list string
        if (!TextUtils.isEmpty(currentListString)) {
            // An empty list is left as is and nothing is written. A list holding only this ID,
            // compared ignoring case, is cleared outright.
            if (currentListString.equalsIgnoreCase(userIdToUnMute)) {
                currentListString = "";
            } else {
                // The LinkedList copy is needed because the list from Arrays.asList is fixed-size
                // and its remove throws UnsupportedOperationException when a match is found.
                // remove drops only the first exact match: removing "b" from "a,b,c" gives "a,c",
                // and an absent ID leaves the string unchanged.
                List<String> userIdList = new LinkedList<>(Arrays.asList(currentListString.split(",")));
                userIdList.remove(userIdToUnMute);

                currentListString = TextUtils.join(",", userIdList);
            }

            // Save new list back to preferences
            SharedPreferences sharedPref = ctx.getSharedPreferences(
                    Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(Constants.PREF_KEY_MUTED_USER_IDS, currentListString);
            editor.apply();
        }
    }
}
