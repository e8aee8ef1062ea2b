/*
 * Feeds data messages straight into the messaging service's onMessageReceived and inspects what it
 * posts through Robolectric's shadow NotificationManager. setUp builds one service per test, so
 * preferences written while handling one message are seen by the next. receive clears every
 * notification first, so the one it returns belongs to the message just sent. Tests then check
 * title and text extras, the content intent, the sound URI and stored preferences.
 */
package com.zalvenor.myoutfits.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.SplashActivity;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.utilities.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationServiceTest {

    /**
     * Created in setUp and reused by every receive call within a test.
     */
    private FirebaseNotificationService service;
    /**
     * Shadow of the service's NotificationManager, read after each message.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        service = Robolectric.buildService(FirebaseNotificationService.class).create().get();
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * A visit reminder shows its title and opens Splash; another within 36 hours is not
     * shown unless HIGH; one 36 hours after the last is shown again.
     */
    @Test
    public void visitReminderShownOnceIn36Hours() {
        // The first reminder of the test carries the reminder title and message, and its content
        // intent targets SplashActivity.
        Notification shown = receive("message_code", "visit_reminder");
        assertEquals(service.getString(R.string.notif_visit_reminder_title), text(shown, Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.notif_visit_reminder_message), text(shown, Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A normal reminder straight after the first is dropped.
        assertNull(receive("message_code", "visit_reminder"));
        // importance "high" gets past the 36-hour limit.
        assertNotNull(receive("message_code", "visit_reminder", "importance", "high"));
        // Backdates the stored time by 37 hours, one hour past the window, so a normal reminder
        // shows again.
        PrefUtils.setGenericNotifTimeSinceLastLogin(service, System.currentTimeMillis() - 37 * 3600 * 1000L);
        assertNotNull(receive("message_code", "visit_reminder"));
    }

    /**
     * Rule: titles per code; a like names the amount and sorts My Outfits by most liked; a
     * custom message keeps its own text but needs a body; other codes show nothing.
     */
    @Test
    public void titlesPerCode() {
        // The amount 3 is formatted into the likes title with String.format.
        Notification like = receive("message_code", "new_outfit_like", "amount", "3");
        assertEquals(String.format(service.getString(R.string.notif_new_likes_title), 3), text(like, Notification.EXTRA_TITLE));
        // A like also stores the most-liked option as the My Outfits sort order in the
        // my_outfits_file_key preferences file.
        assertEquals(service.getString(R.string.pref_my_outfits_sort_by_option_most_liked),
                service.getSharedPreferences("my_outfits_file_key", Context.MODE_PRIVATE)
                        .getString(Constants.PREF_KEY_MY_OUTFITS_SORT_BY, null));
        assertEquals(service.getString(R.string.notif_new_outfit_comment_title),
                text(receive("message_code", "new_outfit_comment"), Notification.EXTRA_TITLE));
        Notification custom = receive("message_code", "custom", "title", "Hi", "body", "News");
        assertEquals("Hi", text(custom, Notification.EXTRA_TITLE));
        assertEquals("News", text(custom, Notification.EXTRA_TEXT));
        // A custom message without a body posts nothing.
        assertNull(receive("message_code", "custom", "title", "Hi"));
        // Title and body are only used for custom. new_follower posts nothing even with both set.
        assertNull(receive("message_code", "new_follower", "title", "Hi", "body", "News"));
    }

    /**
     * Rule: HIGH plays the default tone, LOW is silent, NORMAL sounds from 9:00 to 22:59, and
     * nothing sounds once the user turned notification sound off.
     */
    @Test
    public void soundByImportanceAndSetting() {
        // The default notification tone is the expected sound in the audible cases.
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(tone, receive("message_code", "new_outfit_comment", "importance", "high").sound);
        assertNull(receive("message_code", "new_outfit_comment", "importance", "low").sound);
        // The expected value follows the hour at run time: hours 9 to 22 expect the tone, and any
        // other hour expects null. For example, 08:30 gives null and 22:59 gives the tone.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(hour > 8 && hour < 23 ? tone : null,
                receive("message_code", "new_outfit_comment", "importance", "normal").sound);
        // commit() writes at once, so the next message already sees the sound setting off.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putBoolean(service.getString(R.string.pref_allow_notification_sound_key), false).commit();
        // Once the setting is off, even high importance is silent.
        assertNull(receive("message_code", "new_outfit_comment", "importance", "high").sound);
    }

    /**
     * Hands the service a message with these data key/value pairs; returns the notification it
     * shows, or null.
     */
    private Notification receive(String... data) {
        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // data holds keys and values in turn. An odd-length array throws at data[i + 1].
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
        List<Notification> shown = notifications.getAllNotifications();
        // Because cancelAll ran first, index 0 is this message's notification, and null means
        // nothing was posted.
        return shown.isEmpty() ? null : shown.get(0);
    }

    /**
     * Assumes the key is present. A missing extra makes toString throw a NullPointerException.
     */
    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }
}
