package com.zalvenor.myoutfits;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvenor.myoutfits.activities.MainActivity;
import com.zalvenor.myoutfits.activities.SplashActivity;
import com.zalvenor.myoutfits.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's way to start the app's launcher in its host. It opens SplashActivity
 * as a first launch, prints each screen it shows, presses Skip on Welcome (anonymous registration
 * on the server) and follows the app to its main screen. It uses the server that
 * -Dmyoutfits.base_url (with -Dmyoutfits.upload_url, -Dmyoutfits.location_url) names, or starts
 * one of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchSplash {

    @Test
    public void launch() {
        if (System.getProperty("myoutfits.base_url") == null) {
            TestSupport.server();
        }
        System.out.println("[launch] server: " + System.getProperty("myoutfits.base_url"));

        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        show(welcome);

        welcome.findViewById(R.id.btnSkip).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("[launch] dialog: " + texts(dialog.getWindow().getDecorView()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = TestSupport.nextStartedActivity(welcome);

        final Activity secondSplash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        show(secondSplash);
        next = TestSupport.nextStartedActivity(secondSplash);
        if (MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(main);
        }
    }

    private static void show(Activity activity) {
        System.out.println("[launch] screen " + activity.getClass().getSimpleName() + ": "
                + texts(activity.getWindow().getDecorView()));
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
