/*
 * Stand-in for Firebase Cloud Messaging's service (the real library is not served at a version
 * with this API). Nothing pushes messages here: the host, or a test, builds a RemoteMessage and
 * hands it to onMessageReceived of the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called with each message handed to the service. Does nothing here; subclasses handle it.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
