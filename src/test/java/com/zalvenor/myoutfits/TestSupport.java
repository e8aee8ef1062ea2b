package com.zalvenor.myoutfits;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.google.gson.JsonElement;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.OutfitsServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: one replacement server for the whole run (the app reads its URLs once,
 * when the request classes load), a fresh database and request queue for each test (Robolectric
 * gives each test a new application, but the app's singletons would keep the last one's), and a
 * way to wait for network answers on the paused main looper.
 */
public final class TestSupport {

    private static OutfitsServer server;

    private TestSupport() {
    }

    /**
     * Starts the server on first use and points the app at it.
     */
    public static synchronized OutfitsServer server() {
        if (server == null) {
            try {
                server = OutfitsServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.applySystemProperties();
        }
        return server;
    }

    /**
     * Call first in each test's setUp: the server runs, and the app's singletons start over on
     * this test's application.
     */
    public static void setUpApp() {
        server();
        try {
            Field queueField = RestManager.class.getDeclaredField("requestQueue");
            queueField.setAccessible(true);
            Field restInstance = RestManager.class.getDeclaredField("instance");
            restInstance.setAccessible(true);
            RestManager old = (RestManager) restInstance.get(null);
            if (old != null) {
                ((RequestQueue) queueField.get(old)).stop();
            }
            restInstance.set(null, null);
            Field dbInstance = DbManager.class.getDeclaredField("instance");
            dbInstance.setAccessible(true);
            dbInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("condition not reached in time");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes a new user on the server through the app's anonymous registration and stores its
     * credentials as Welcome's skip does. Returns {userId, password}; a registered user (by email
     * or Facebook) also has the registered flag, which callers set when they need it.
     */
    public static String[] signUpAnonymously() {
        PrefUtils.setUserId(MyOutfits.getContext(), "");
        PrefUtils.setUserPassword(MyOutfits.getContext(), "");
        final AtomicReference<JsonElement> answer = new AtomicReference<>();
        RestManager.getInstance().anonymousRegistration(new RestManager.ResponseHandlerListener() {
            @Override
            public void onServerFailure() {
                throw new AssertionError("server failure");
            }

            @Override
            public void onAuthFailure() {
                throw new AssertionError("auth failure");
            }

            @Override
            public void onSuccess(JsonElement jsonResponse) {
                answer.set(jsonResponse);
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.get() != null;
            }
        });
        String[] credentials = {answer.get().getAsJsonObject().get("userId").getAsString(),
                answer.get().getAsJsonObject().get("password").getAsString()};
        signIn(credentials);
        return credentials;
    }

    /**
     * Stores {userId, password} as the app's current user.
     */
    public static void signIn(String[] credentials) {
        PrefUtils.setUserId(MyOutfits.getContext(), credentials[0]);
        PrefUtils.setUserPassword(MyOutfits.getContext(), credentials[1]);
    }
}
