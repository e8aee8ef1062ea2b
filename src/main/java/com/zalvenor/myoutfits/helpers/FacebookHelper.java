package com.zalvenor.myoutfits.helpers;

import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Connects the Facebook login to the server's Facebook registration. Exactly one listener method
 * is called for every login the screen starts.
 */
public class FacebookHelper {

    public interface FacebookLoginListener {
        /**
         * A new profile was created; its credentials and the registered flag are stored.
         */
        void onRegistrationSuccessful();

        /**
         * The login was cancelled or failed, or the server could not register the profile.
         */
        void onRegistrationFailed();

        /**
         * The server already has a profile for this Facebook account and mailed a code to its
         * email; the screen asks for it and recovers the profile.
         */
        void onExistingProfileFound(String facebookId, String email, String firstName, String gender, String location);
    }

    /**
     * Registers the login callback with LoginManager through callbackManager. A signed-in account
     * is sent to the server with RestManager.registerWithFacebook.
     */
    public static void configureFacebookLogin(final Context context, CallbackManager callbackManager, final FacebookLoginListener listener) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Profile profile = loginResult.getProfile();
                registerWithFacebook(context, listener, profile.getId(), profile.getEmail(), profile.getFirstName(), profile.getGender(), profile.getLocation());
            }

            @Override
            public void onCancel() {
                listener.onRegistrationFailed();
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                listener.onRegistrationFailed();
            }
        });
    }

    private static void registerWithFacebook(final Context context, final FacebookLoginListener listener, final String facebookId, final String email, final String firstName, final String gender, final String location) {
        RestManager.getInstance().registerWithFacebook(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // A new profile comes with "userId" and "password"; "new_profile" false means the
                // profile exists and the server mailed a recovery code. A malformed answer lands
                // in the catch and counts as a failure.
                boolean newProfile;
                try {
                    JsonObject jsonObj = response.getAsJsonObject();
                    newProfile = jsonObj.get("new_profile").getAsBoolean();
                    if (newProfile) {
                        String userId = jsonObj.get("userId").getAsString();
                        String password = jsonObj.get("password").getAsString();
                        PrefUtils.setUserId(context, userId);
                        PrefUtils.setUserPassword(context, password);
                        PrefUtils.setDidRegisterUser(context, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onRegistrationFailed();
                    return;
                }
                if (newProfile) {
                    listener.onRegistrationSuccessful();
                } else {
                    listener.onExistingProfileFound(facebookId, email, firstName, gender, location);
                }
            }

            @Override
            public void onServerFailure() {
                listener.onRegistrationFailed();
            }

            @Override
            public void onAuthFailure() {
                listener.onRegistrationFailed();
            }
        }, facebookId, email, firstName, gender, location);
    }
}
