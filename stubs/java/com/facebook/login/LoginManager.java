/*
 * Stand-in for the Facebook SDK's LoginManager (the real SDK is a sign-in service and is not
 * used). No Facebook screen is shown: the signed-in account is read from a small settings file,
 * by default stubs/facebook-account.properties (relative to the working directory); the system
 * property "facebook.account.file" names another file. Keys: id, email, first_name, gender,
 * location. An empty or missing id means no account, which is delivered as a cancelled login; an
 * unreadable file is delivered as an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.Properties;

public class LoginManager {
    private static final String TAG = LoginManager.class.getSimpleName();

    public static final String ACCOUNT_FILE_PROPERTY = "facebook.account.file";
    public static final String DEFAULT_ACCOUNT_FILE = "stubs/facebook-account.properties";

    private static LoginManager instance;

    /**
     * The last registered callback manager; the screen that registered last gets the result.
     */
    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
        this.callbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    /**
     * Reads the account now and hands the result to the registered callback on the main thread,
     * after the caller's click handling has returned, as a real login would arrive later.
     */
    private void logIn(Collection<String> permissions) {
        Log.d(TAG, "Login asked for " + permissions);
        final CallbackManager target = callbackManager;
        final Properties account = new Properties();
        FacebookException readError = null;
        String accountFile = System.getProperty(ACCOUNT_FILE_PROPERTY, DEFAULT_ACCOUNT_FILE);
        try (Reader reader = new InputStreamReader(new FileInputStream(accountFile), "UTF-8")) {
            account.load(reader);
        } catch (IOException e) {
            readError = new FacebookException("Cannot read Facebook account file " + accountFile, e);
        }
        final FacebookException error = readError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null || target.getLoginCallback() == null) {
                    Log.w(TAG, "No login callback registered");
                    return;
                }
                FacebookCallback<LoginResult> callback = target.getLoginCallback();
                String id = account.getProperty("id", "").trim();
                if (error != null) {
                    callback.onError(error);
                } else if (id.isEmpty()) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(new Profile(id,
                            account.getProperty("email", "").trim(),
                            account.getProperty("first_name", "").trim(),
                            account.getProperty("gender", "").trim(),
                            account.getProperty("location", "").trim())));
                }
            }
        });
    }
}
