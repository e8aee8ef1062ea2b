/*
 * Posts notifications through NotificationUtils.sendNotification and reads them back from
 * Robolectric's shadow NotificationManager. The theme preference is set first because the
 * notification colour comes from the chosen theme's accent. The first call passes a known icon
 * name and a sound name, and the second passes an unknown icon name and no sound, to cover both
 * outcomes.
 */
package com.zalvenor.myoutfits.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule: a named sound plays from the app's raw resources, a known icon name replaces the
     * launcher icon and an unknown one keeps it; the colour is the chosen theme's accent.
     */
    @Test
    public void customSoundIconAndAccent() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the green theme is already chosen when the first
        // notification is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_app_theme_color_key), "green").commit();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // Icon and sound are passed as resource names, resolved against the app's drawables and
        // raw resources.
        NotificationUtils.sendNotification(context, "Title", "Body", "ic_bell", "chime", true);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(R.drawable.ic_bell, notification.getSmallIcon().getResId());
        // The sound is an android.resource URI inside the app's own package.
        assertTrue(notification.sound.toString().startsWith("android.resource://com.zalvenor.myoutfits/"));
        assertEquals(context.getResources().getColor(R.color.colorAccentGreen), notification.color);

        NotificationUtils.sendNotification(context, "Title", "Body", "no_such_icon", null, false);
        // With an unknown icon name, the small icon falls back to the launcher icon.
        assertEquals(R.drawable.ic_launcher, notifications.getAllNotifications().get(0).getSmallIcon().getResId());
    }
}
