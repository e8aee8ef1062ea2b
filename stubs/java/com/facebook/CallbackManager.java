/*
 * Stand-in for the Facebook SDK's CallbackManager (the real SDK is a sign-in service and is not
 * used). It only holds the login callback that LoginManager.registerCallback gives it.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {

    /**
     * The callback the stand-in LoginManager hands the login result to.
     */
    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * The stand-in delivers the login result straight to the registered callback, so no login
     * result ever comes back through an activity result. Always returns false (not handled).
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void setLoginCallback(FacebookCallback<LoginResult> loginCallback) {
        this.loginCallback = loginCallback;
    }

    public FacebookCallback<LoginResult> getLoginCallback() {
        return loginCallback;
    }
}
