/*
 * Stand-in for the Facebook SDK's login callback (the real SDK is a sign-in service and is not
 * used). LoginManager calls exactly one of these per login.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    /**
     * No account is signed in (the account settings file has an empty id).
     */
    void onCancel();

    /**
     * The account settings file could not be read.
     */
    void onError(FacebookException error);
}
