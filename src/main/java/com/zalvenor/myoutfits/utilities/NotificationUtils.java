/*
 * Builds and posts one app notification that opens SplashActivity when tapped, taking optional
 * icon and sound resources by name and reporting each posted notification to Analytics. The accent
 * color from ResourcesUtils drives both the LED and the icon tint.
 */
package com.zalvenor.myoutfits.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.activities.SplashActivity;
import com.zalvenor.myoutfits.global.Analytics;

/**
 * Logic for showing a Notification
 */
public class NotificationUtils {

    /**
     * Every notification uses this one ID, so a new one replaces any still showing.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 1;

    public static void sendNotification(Context context, String title, String messageBody, String iconName, String soundName, boolean playSound) {
        // Don't broadcast an empty message to the user
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(messageBody)) return;

        // Open the app when notification is clicked
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification
        Notification.Builder builder = new Notification.Builder(context);
        // The launcher icon set here stays unless a custom icon is found below; the LED blinks the
        // accent color 500 ms on, 2500 ms off.
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
                .setLights(ResourcesUtils.getColorAccent(context), 500, 2500)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(messageBody);

        // Sound
        if (playSound) {
            Uri soundUri;
            if (!TextUtils.isEmpty(soundName)) {
                // soundName must name a raw resource in this package; with no name the system
                // default notification sound is used.
                int soundResId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
            } else {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            builder.setSound(soundUri);
        } else {
            builder.setSound(null);
        }

        // Icon tint, only from Marshmallow on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            builder.setColor(ResourcesUtils.getColorAccent(context));

        // Custom icon
        if (!TextUtils.isEmpty(iconName)) {
            int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, which keeps the launcher icon.
            if (iconId != 0) builder.setSmallIcon(iconId);
        }

        // Build and send
        Notification n = builder.build();
        // Analytics is reported only after notify has been called.
        nm.notify(DEFAULT_NOTIFICATION_ID, n);

        // Analytics
        Analytics.reportEvent("Notification", "Received", title);
    }
}
