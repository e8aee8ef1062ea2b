/*
 * Holds app-wide fixed values: preference file and key names, the photo folder name and file name
 * prefix, target photo sizes, and the privacy policy address.
 */
package com.zalvenor.myoutfits.global;

public class Constants {

    /**
     * Preference names; renaming one of these strings leaves any value already saved under the old
     * string unread.
     */
    public static final String PREF_FILE_KEY = "my_outfits_file_key";
    public static final String PREF_KEY_USER_ID = "pref_user_id";
    public static final String PREF_KEY_USER_HASH = "pref_user_hash";
    public static final String PREF_KEY_DID_REGISTER_USER = "did_press_register_user";
    public static final String PREF_KEY_DID_PRESS_SKIP_REGISTRATION = "did_press_skip_registration";
    public static final String PREF_KEY_SAVED_APP_VERSION = "saved_app_version";
    public static final String PREF_KEY_DID_RATE_APP = "did_rate_app";
    public static final String PREF_KEY_DID_REGISTER_FIREBASE_TOKEN = "did_register_firebase_token";
    public static final String PREF_KEY_IS_UNTAGGED_PHOTOS_OPTION_CHECKED = "is_untagged_photos_option_checked";
    public static final String PREF_KEY_SHOULD_HIDE_RECENTLY_WORN = "should_hide_recently_worn";
    public static final String PREF_KEY_MUTED_USER_IDS = "muted_user_ids";
    public static final String PREF_KEY_MY_OUTFITS_SORT_BY = "my_outfits_sort_by";
    public static final String PREF_KEY_DID_SEE_FOLLOW_POPUP = "did_see_follow_popup";
    public static final String PREF_KEY_DID_SEE_OUTFIT_OF_THE_DAY_POPUP = "did_see_outfit_of_the_day_popup";
    public static final String PREF_KEY_DID_SAVE_USER_LOCATION = "did_save_user_location";
    public static final String PREF_KEY_ACCESS_TYPE_FILTER = "access_type_filter";
    public static final String PREF_KEY_GENERIC_NOTIF_TIME_SINCE_LAST_LOGIN = "generic_notif_time_since_last_login";

    public static final String APP_PICS_DIR_NAME = "MyOutfits";
    public static final String PICS_NAME_PREFIX = "My_Outfits_";

    /**
     * Crop sizes in pixels that UserDataSyncHelper uses for uploads: thumbnails are 480 by 600, a
     * 4:5 ratio, while full photos are 1080 by 1600, a 27:40 ratio.
     */
    public static final int THUMBNAIL_WIDTH = 480;
    public static final int THUMBNAIL_HEIGHT = 600;
    public static final int FULL_PHOTO_WIDTH = 1080;
    public static final int FULL_PHOTO_HEIGHT = 1600;

    public static final String PRIVACY_POLICY_LINK = "http://www.outfits-site.example/myoutfits/privacy_policy.html";
}
