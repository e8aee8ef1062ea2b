/*
 * Stand-in for Firebase's instance id service (the real library is not served at a version with
 * this API). Nothing calls onTokenRefresh by itself: the host, or a test, calls it when the token
 * is to be treated as new.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the install's token is new. Does nothing here; subclasses handle it.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
