/*
 * Keeps the server's copy of this device's Firebase messaging token in step with the device, using
 * a preference flag to record success. onTokenRefresh clears the flag and uploads the new token
 * once the user is registered with the server. sendRegistrationToServer sets the flag only when an
 * upload succeeds, and validateFirebaseRegistration asks the server whether it knows the device
 * and uploads again if not.
 */
package com.zalvenor.myoutfits.services;

import android.util.Log;

import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class FirebaseRegistrationService extends FirebaseInstanceIdService {
    private static final String TAG = FirebaseRegistrationService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Cleared before any upload so the flag never vouches for an old token; with no registered
        // user the token is not sent from here.
        PrefUtils.setDidRegisterFirebaseToken(MyOutfits.getContext(), false);
        if (PrefUtils.getDidRegisterUser(MyOutfits.getContext())) {
            // Send the Instance ID token to the app server once the user is registered
            sendRegistrationToServer(refreshedToken);
        }
    }

    public static void sendRegistrationToServer(String token) {
        // Server and auth failures leave the flag false, so a later validation or token refresh
        // can try again.
        RestManager.ResponseHandlerListener handler = new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                PrefUtils.setDidRegisterFirebaseToken(MyOutfits.getContext(), true);
            }

            @Override
            public void onServerFailure() {
                // do nothing
            }

            @Override
            public void onAuthFailure() {
                // do nothing
            }
        };

        RestManager.getInstance().registerFirebaseToken(handler, token);
    }

    public static void validateFirebaseRegistration() {
        RestManager.ResponseHandlerListener handler = new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // A response that is not an object or lacks a boolean registered field throws here
                // and is ignored, leaving the flag as it was.
                try {
                    JsonObject jsonObj = response.getAsJsonObject();
                    boolean registered = jsonObj.get("registered").getAsBoolean();
                    if (!registered) {
                        PrefUtils.setDidRegisterFirebaseToken(MyOutfits.getContext(), false);
                        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                        // getToken returns null while no token has been generated yet, and then
                        // nothing is sent.
                        if (firebaseToken != null) sendRegistrationToServer(firebaseToken);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onServerFailure() {
                // do nothing
            }

            @Override
            public void onAuthFailure() {
                // do nothing
            }
        };

        RestManager.getInstance().isRegisteredToFirebase(handler);
    }
}
