/*
 * Receives Firebase Cloud Messaging messages and turns their data payload into a local
 * notification. The data map is wrapped in FcmMessageData and checked by shouldSendNotification,
 * which throttles visit reminders. sendNotification then fills in a localized title and body by
 * message code and decides on sound from user settings, importance and the hour. It hands the
 * result to NotificationUtils and records the time of each visit reminder, which the next throttle
 * check reads.
 */
package com.zalvenor.myoutfits.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.entities.FcmMessageData;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.utilities.NotificationUtils;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;

public class FirebaseNotificationService extends FirebaseMessagingService {

    private static final String TAG = FirebaseNotificationService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload
        if (remoteMessage.getNotification() != null)
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        // Check if message contains a data payload
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Only a data payload can produce a notification; a notification payload alone is just
            // logged.
            FcmMessageData messageData = new FcmMessageData(remoteMessage.getData());
            if (shouldSendNotification(messageData)) sendNotification(messageData);
        }
    }

    /**
     * Returns true unless a non-high visit reminder arrives within 36 hours of the last recorded
     * one, where a stored 0 means none was recorded. The window is 1000*60*60*36 = 129,600,000 ms,
     * which fits in an int: a reminder 24 hours (86,400,000 ms) after the last is dropped, one
     * after 40 hours is sent.
     */
    private boolean shouldSendNotification(FcmMessageData messageData) {
        long lastTimeGenericNotifSent = PrefUtils.getGenericNotifTimeSinceLastLogin(this);
        return messageData.getImportance() == FcmMessageData.MessageImportance.HIGH ||
                messageData.getCode() != FcmMessageData.MessageCode.VISIT_REMINDER ||
                lastTimeGenericNotifSent == 0 ||
                (System.currentTimeMillis() - lastTimeGenericNotifSent) > 1000 * 60 * 60 * 36;
    }

    private void sendNotification(FcmMessageData messageData) {
        // Codes without a case here return without showing anything; CUSTOM keeps the title and
        // body that came in the payload.
        switch (messageData.getCode()) {
            case VISIT_REMINDER:
                messageData.setTitle(getString(R.string.notif_visit_reminder_title));
                messageData.setBody(getString(R.string.notif_visit_reminder_message));
                break;
            case NEW_OUTFIT_LIKE:
                messageData.setTitle(String.format(getString(R.string.notif_new_likes_title), messageData.getAmount()));
                messageData.setBody(getString(R.string.notif_new_likes_message));

                // A likes notification also switches the My Outfits sort preference to most liked,
                // in the app's private preference file.
                SharedPreferences sharedPref = getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(Constants.PREF_KEY_MY_OUTFITS_SORT_BY, getString(R.string.pref_my_outfits_sort_by_option_most_liked));
                editor.apply();
                break;
            case NEW_OUTFIT_COMMENT:
                messageData.setTitle(getString(R.string.notif_new_outfit_comment_title));
                messageData.setBody(getString(R.string.notif_new_outfit_comment_message));
                break;
            case CUSTOM:
                break;
            default:
                return;
        }

        boolean playSound = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Sound is off when the user turned it off in settings, which defaults to allowed;
        // otherwise importance decides.
        boolean isSoundAllowed =
                sharedPref.getBoolean(getString(R.string.pref_allow_notification_sound_key), true);
        if (!isSoundAllowed) {
            playSound = false;
        } else {
            Calendar now = Calendar.getInstance();
            int currentHour = now.get(Calendar.HOUR_OF_DAY);

            switch (messageData.getImportance()) {
                case LOW:
                    playSound = false;
                    break;
                case NORMAL:
                    // Normal messages ring only for hours 9 through 22: at 8:45 the hour is 8 and
                    // it is silent, at 22:59 it is 22 and plays. An importance without a case
                    // leaves sound off.
                    if (currentHour > 8 && currentHour < 23) {
                        playSound = true;
                    }
                    break;
                case HIGH:
                    playSound = true;
                    break;
            }
        }

        NotificationUtils.sendNotification(this, messageData.getTitle(), messageData.getBody(),
                messageData.getIconName(), messageData.getSoundName(), playSound);

        // This timestamp is what the 36-hour check in shouldSendNotification compares against.
        if (messageData.getCode() == FcmMessageData.MessageCode.VISIT_REMINDER)
            PrefUtils.setGenericNotifTimeSinceLastLogin(this, System.currentTimeMillis());
    }

}
