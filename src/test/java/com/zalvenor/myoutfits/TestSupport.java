package com.zalvenor.myoutfits;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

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
     * Runs the main looper until the app's background work so far is done and handled: no
     * AsyncTask is queued or running, each request in its queue and each image load of Glide has
     * been answered, and each answer has been handled, with the work it started in turn. Tests
     * that make the app send requests call it in tearDown too, so that no answer lands in the next
     * test.
     */
    public static void idleUntilRequestsFinish() {
        idleUntil(() -> {
            // AsyncTask.execute runs the tasks one after another on this executor. Once it has no
            // active task, each task has posted its result, which a looper found idle next has run.
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
                    return false;
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                return false;
            }
            RestManager restManager = ReflectionHelpers.getStaticField(RestManager.class, "instance");
            if (restManager != null) {
                // A request leaves this set once its answer has been handled on the main looper.
                Set<?> requests = ReflectionHelpers.getField(
                        ReflectionHelpers.getField(restManager, "requestQueue"), "mCurrentRequests");
                synchronized (requests) {
                    if (!requests.isEmpty()) {
                        return false;
                    }
                }
            }
            // Glide's engine drops a load from its jobs once the main looper has handled its end.
            Glide glide = ReflectionHelpers.getStaticField(Glide.class, "glide");
            return glide == null
                    || ReflectionHelpers.<Map<?, ?>>getField(ReflectionHelpers.getField(glide, "engine"), "jobs").isEmpty();
        });
    }

    /**
     * Runs the main looper, frame callbacks (the toolbar's menu rebuild) included.
     */
    public static void idleFrames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs one RestManager call as the stored user and returns its data.
     */
    public static JsonElement call(Consumer<RestManager.ResponseHandlerListener> service) {
        final AtomicReference<JsonElement> answer = new AtomicReference<>();
        service.accept(new RestManager.ResponseHandlerListener() {
            @Override
            public void onServerFailure() {
                throw new AssertionError("server failure");
            }

            @Override
            public void onAuthFailure() {
                throw new AssertionError("auth failure");
            }

            @Override
            public void onSuccess(JsonElement data) {
                answer.set(data);
            }
        });
        idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Waits for the next activity the given one starts and returns its intent.
     */
    public static Intent nextStartedActivity(Activity activity) {
        AtomicReference<Intent> next = new AtomicReference<>();
        idleUntil(() -> {
            next.set(shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    /**
     * Makes a new user on the server through the app's anonymous registration and stores its
     * credentials as Welcome's skip does. Returns {userId, password}; a registered user (by email
     * or Facebook) also has the registered flag, which callers set when they need it.
     */
    public static String[] signUpAnonymously() {
        PrefUtils.setUserId(MyOutfits.getContext(), "");
        PrefUtils.setUserPassword(MyOutfits.getContext(), "");
        JsonElement answer = call(l -> RestManager.getInstance().anonymousRegistration(l));
        String[] credentials = {answer.getAsJsonObject().get("userId").getAsString(),
                answer.getAsJsonObject().get("password").getAsString()};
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

    /**
     * Sends the app's HTTP through a proxy on a closed port, so the server cannot be reached.
     */
    public static void setServerReachable(boolean reachable) throws IOException {
        if (reachable) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            if (answeringProxy != null) {
                answeringProxy.stop(0);
                answeringProxy = null;
            }
        } else {
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            useProxy(closedPort);
        }
    }

    private static HttpServer answeringProxy;

    /**
     * Sends the app's HTTP through a proxy that answers every request with success and this data,
     * as a server with answers the app does not expect would; setServerReachable(true) ends it.
     */
    public static void answerEveryRequest(String data) throws IOException {
        final byte[] body = ("{\"response_code\":3,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        answeringProxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answeringProxy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        answeringProxy.start();
        useProxy(answeringProxy.getAddress().getPort());
    }

    private static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * Points the Facebook stand-in at a temporary account file with these properties ("" is a
     * cancelled login), or, given null, takes the account away.
     */
    public static void setFacebookAccount(String properties) throws IOException {
        if (properties == null) {
            System.clearProperty("facebook.account.file");
            return;
        }
        File account = File.createTempFile("facebook", ".properties");
        account.deleteOnExit();
        try (FileWriter writer = new FileWriter(account)) {
            writer.write(properties);
        }
        System.setProperty("facebook.account.file", account.getPath());
    }

    /**
     * Writes the bitmap into the app's files dir under this name (PNG for .png, else JPEG).
     */
    public static File imageFile(String name, Bitmap bitmap) throws IOException {
        File file = new File(MyOutfits.getContext().getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * {width, height} of the image the server stores under this URL.
     */
    public static int[] imageSize(String url) {
        byte[] image = server().getImage(url.substring(url.lastIndexOf('/') + 1));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * The drawable drawn at 48x48, to compare with another.
     */
    public static Bitmap picture(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
