package com.zalvenor.myoutfits;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.volley.RestManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
}
