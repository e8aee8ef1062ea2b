/*
 * Stand-in for the Facebook SDK's login result (the real SDK is a sign-in service and is not
 * used). It carries the signed-in account's profile.
 */
package com.facebook.login;

import com.facebook.Profile;

public class LoginResult {
    private final Profile profile;

    public LoginResult(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }
}
