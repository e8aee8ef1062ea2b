/*
 * Tests the welcome screen's ways in, against the stub server: skip with anonymous sign-up, and
 * Facebook sign-up and recovery. It also tests the sync of local outfits that follows
 * registration. Every screen is built through start(), which records its controller for tearDown
 * and points the field welcome at the newest screen that the clicks and asserts use. Local tags
 * and photos are seeded straight into DbManager before start, and PrefUtils flags decide which
 * path the skip click takes. The server side is checked back through RestManager calls and the
 * stub's services.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.fragments.SyncLocalUserDataFragment;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * The screen the current step acts on; start() and the rotation test replace it with the
     * newest instance.
     */
    private WelcomeActivity welcome;
    /**
     * Every controller start() built, kept so tearDown closes all of them and not only the last.
     */
    private final List<ActivityController<WelcomeActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Lets the app's requests finish, then destroys every screen the test made, so no answer or
     * swipe timer of theirs posts into a later test.
     */
    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
        for (ActivityController<WelcomeActivity> controller : controllers) {
            controller.close();
        }
    }

    /**
     * The first skip asks to confirm; confirming registers anonymously, stores the user and
     * opens the splash.
     */
    @Test
    public void skipAsksFirstThenRegistersAnonymously() {
        start();
        welcome.findViewById(R.id.btnSkip).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Nothing is registered while the confirmation is open: the stored user id is still empty.
        assertTrue(PrefUtils.getUserId(welcome).isEmpty());

        // Confirming registers and opens the splash; an anonymous account stores an id and
        // password but leaves DidRegisterUser false, unlike the Facebook path below.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = TestSupport.nextStartedActivity(welcome);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(PrefUtils.getUserId(welcome).isEmpty());
        assertFalse(PrefUtils.getUserPassword(welcome).isEmpty());
        assertFalse(PrefUtils.getDidRegisterUser(welcome));
    }

    /**
     * Failure: after the confirmation was given once, skip registers at once; an unreachable
     * server gives a toast and the buttons come back.
     */
    @Test
    public void skipWithoutServerShowsErrorAndEnablesButtons() throws IOException {
        // The stored flag says the confirmation was given before, so the click registers at once
        // and adds no dialog, which the check against before confirms.
        PrefUtils.setDidPressSkipRegistration(MyOutfits.getContext(), true);
        start();
        Dialog before = ShadowDialog.getLatestDialog();
        // The finally makes the server reachable again even if the wait fails, so later tests are
        // not left offline.
        TestSupport.setServerReachable(false);
        try {
            welcome.findViewById(R.id.btnSkip).performClick();
            // The Facebook button enabled again marks the end of the failed attempt; skip and
            // email are checked after it.
            TestSupport.idleUntil(() -> welcome.findViewById(R.id.btnFacebook).isEnabled());
        } finally {
            TestSupport.setServerReachable(true);
        }
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(welcome.getString(R.string.error_general), ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.findViewById(R.id.btnSkip).isEnabled());
        assertTrue(welcome.findViewById(R.id.btnEmail).isEnabled());
        assertTrue(PrefUtils.getUserId(welcome).isEmpty());
        // A failed registration starts no screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    /**
     * A new Facebook account is registered at once; the same account again (app data gone)
     * finds the existing profile, asks for the mailed code (a wrong one is refused) and recovers it.
     */
    @Test
    public void facebookRegistersNewProfileThenRecoversExistingOne() throws IOException {
        // A fresh id on each run makes the first login a new account on the server.
        String facebookId = "fb" + System.nanoTime();
        String email = facebookId + "@example.com";
        // The account is given as key=value lines; its email is where the stub records the
        // recovery code.
        TestSupport.setFacebookAccount("id=" + facebookId + "\nemail=" + email + "\nfirst_name=Ann\ngender=female\nlocation=Oslo\n");
        try {
            start();
            welcome.findViewById(R.id.btnFacebook).performClick();
            assertEquals(SplashActivity.class.getName(), TestSupport.nextStartedActivity(welcome).getComponent().getClassName());
            String userId = PrefUtils.getUserId(welcome);
            String password = PrefUtils.getUserPassword(welcome);
            assertFalse(userId.isEmpty());
            assertTrue(PrefUtils.getDidRegisterUser(welcome));

            // Clears the stored user and the registered flag, as when app data is lost, while the
            // server keeps the account.
            TestSupport.signIn(new String[]{"", ""});
            PrefUtils.setDidRegisterUser(welcome, false);
            Dialog before = ShadowDialog.getLatestDialog();
            start();
            welcome.findViewById(R.id.btnFacebook).performClick();
            // The code dialog appears only after a server answer, so the wait is for any dialog
            // other than the one seen before.
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
            Dialog codeDialog = ShadowDialog.getLatestDialog();
            assertTrue(welcome.findViewById(R.id.btnFacebook).isEnabled());
            EditText code = codeDialog.findViewById(R.id.editTextCode);
            code.setText("wrong");
            codeDialog.findViewById(R.id.btnSend).performClick();
            // A wrong code gives the wrong-code toast and stores no user; the same dialog is then
            // used for the right code.
            TestSupport.idleUntil(() -> welcome.getString(R.string.message_wrong_code).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(PrefUtils.getUserId(welcome).isEmpty());
            // The right code is the one the stub recorded as mailed to this account's email.
            code.setText(TestSupport.server().getServices().getMailedCode(email));
            codeDialog.findViewById(R.id.btnSend).performClick();

            assertEquals(SplashActivity.class.getName(), TestSupport.nextStartedActivity(welcome).getComponent().getClassName());
            assertEquals(welcome.getString(R.string.message_profile_created), ShadowToast.getTextOfLatestToast());
            // Recovery restores the same id and password the first registration stored.
            assertEquals(userId, PrefUtils.getUserId(welcome));
            assertEquals(password, PrefUtils.getUserPassword(welcome));
            assertTrue(PrefUtils.getDidRegisterUser(welcome));
        } finally {
            // Clears the configured account, so later tests start with none.
            TestSupport.setFacebookAccount(null);
        }
    }

    /**
     * Local outfits of an app older than version 3 are synced after registration: tags, each
     * photo's thumbnail and full image, one outfit each; then a toast and the splash.
     */
    @Test
    public void registrationSyncsLocalOutfits() throws IOException {
        // Seeds the local data the sync must upload: one tag and two photos made from 1200x1800
        // images.
        DbManager.getInstance().getTagRepo().insertOrUpdate(new Tag(null, "Local", true));
        addLocalPhoto(image("old0.jpg").getPath());
        addLocalPhoto(image("old1.jpg").getPath());
        PrefUtils.setDidPressSkipRegistration(MyOutfits.getContext(), true);
        start();
        welcome.findViewById(R.id.btnSkip).performClick();
        // The sync runs in SyncLocalUserDataFragment; seeing it added shows the click took the
        // sync path before the splash is awaited.
        TestSupport.idleUntil(() -> welcome.getSupportFragmentManager()
                .findFragmentByTag(SyncLocalUserDataFragment.class.getSimpleName()) != null);

        assertEquals(SplashActivity.class.getName(), TestSupport.nextStartedActivity(welcome).getComponent().getClassName());
        assertEquals(welcome.getString(R.string.message_local_data_synced_successfully), ShadowToast.getTextOfLatestToast());
        // TestSupport.call turns the listener-style RestManager call into the JSON the server
        // returns for this user.
        JsonObject mine = TestSupport.call(l -> RestManager.getInstance().getMyOutfitsAndTags(l)).getAsJsonObject();
        JsonArray tags = mine.getAsJsonArray("tags");
        assertEquals(1, tags.size());
        assertEquals("Local", tags.get(0).getAsJsonObject().get("tag_name").getAsString());
        JsonArray outfits = mine.getAsJsonArray("outfits");
        assertEquals(2, outfits.size());
        for (JsonElement outfit : outfits) {
            // From the 1200x1800 source the server holds a 480x600 thumbnail and a 1080x1600 full
            // image for each outfit.
            assertArrayEquals(new int[]{480, 600}, TestSupport.imageSize(outfit.getAsJsonObject().get("thumbnail_url").getAsString()));
            assertArrayEquals(new int[]{1080, 1600}, TestSupport.imageSize(outfit.getAsJsonObject().get("url").getAsString()));
        }
    }

    /**
     * Rule: a Facebook login without an account (cancelled) gives a toast and the buttons back.
     */
    @Test
    public void cancelledFacebookLoginShowsErrorAndEnablesButtons() throws IOException {
        // An empty account string makes the login return no account, as a cancel would.
        TestSupport.setFacebookAccount("");
        try {
            start();
            welcome.findViewById(R.id.btnFacebook).performClick();
            // The buttons are disabled while the login runs; idling the main looper then delivers
            // its failure.
            assertFalse(welcome.findViewById(R.id.btnSkip).isEnabled());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            TestSupport.setFacebookAccount(null);
        }
        assertEquals(welcome.getString(R.string.error_general), ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.findViewById(R.id.btnSkip).isEnabled());
        assertTrue(PrefUtils.getUserId(welcome).isEmpty());
    }

    /**
     * Rule: a stored path that only reads once decoded is retried decoded; a photo whose image
     * cannot be read is dropped and gets no outfit.
     */
    @Test
    public void syncRetriesDecodedPathAndDropsUnreadablePhoto() throws IOException {
        // With spaces written as %20, the stored path opens only once decoded; the second photo's
        // path does not exist at all.
        String encoded = image("my photo.jpg").getPath().replace(" ", "%20");
        addLocalPhoto(encoded);
        addLocalPhoto("/no/such.jpg");
        PrefUtils.setDidPressSkipRegistration(MyOutfits.getContext(), true);
        start();
        welcome.findViewById(R.id.btnSkip).performClick();
        // The intent is not checked here; waiting for it lets the sync finish.
        TestSupport.nextStartedActivity(welcome);

        assertEquals(welcome.getString(R.string.message_local_data_synced_successfully), ShadowToast.getTextOfLatestToast());
        // The unreadable photo is gone from the local database too, and the kept one now holds a
        // URL under the stub's root in place of its file path.
        List<OutfitPhoto> local = DbManager.getInstance().getOutfitPhotoRepo().getAllOutfitPhotos();
        assertEquals(1, local.size());
        assertTrue(local.get(0).getUri().startsWith(TestSupport.server().getRootUrl()));
        JsonArray outfits = TestSupport.call(l -> RestManager.getInstance().getMyOutfitsAndTags(l))
                .getAsJsonObject().getAsJsonArray("outfits");
        assertEquals(1, outfits.size());
        // The local row and the server outfit point at the same uploaded image.
        assertEquals(local.get(0).getUri(), outfits.get(0).getAsJsonObject().get("url").getAsString());
    }

    /**
     * Rule: when no local picture can be read any more, Back does not close the sync dialog,
     * and the sync still ends with the toast and the splash.
     */
    @Test
    public void syncOfOnlyUnreadablePhotosIgnoresBackAndFinishes() throws InterruptedException {
        // The only photo has a missing file, so the sync has nothing to upload.
        addLocalPhoto("/no/such.jpg");
        PrefUtils.setDidPressSkipRegistration(MyOutfits.getContext(), true);
        start();
        welcome.findViewById(R.id.btnSkip).performClick();
        // Back comes while the sync's first request is out.
        DialogFragment sync = awaitSyncDialog();
        // Back is sent to the dialog itself, which stays showing.
        sync.getDialog().onBackPressed();
        assertTrue(sync.getDialog().isShowing());

        assertEquals(SplashActivity.class.getName(), TestSupport.nextStartedActivity(welcome).getComponent().getClassName());
        assertEquals(welcome.getString(R.string.message_local_data_synced_successfully), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Rule: the screen made again during the sync (rotation) keeps the one sync, which reports
     * to the new screen, even once it is in the background: one tag and one outfit, the toast,
     * the splash.
     */
    @Test
    public void syncGoesOnOnceAcrossRotationAndBackground() throws IOException, InterruptedException {
        DbManager.getInstance().getTagRepo().insertOrUpdate(new Tag(null, "Local", true));
        addLocalPhoto(image("turned.jpg").getPath());
        PrefUtils.setDidPressSkipRegistration(MyOutfits.getContext(), true);
        // The controller is kept so this screen can be recreated and sent to the background.
        ActivityController<WelcomeActivity> controller = start();
        welcome.findViewById(R.id.btnSkip).performClick();
        awaitSyncDialog();
        // recreate destroys this instance and builds a new one; welcome must follow it, since the
        // later lookups and the started intent belong to the new screen.
        controller.recreate();
        welcome = controller.get();
        // The sync dialog came back with the new screen and is still showing, so no second sync
        // was started.
        assertTrue(((DialogFragment) welcome.getSupportFragmentManager()
                .findFragmentByTag(SyncLocalUserDataFragment.class.getSimpleName())).getDialog().isShowing());
        // Puts the new screen in the background; the sync still finishes and starts the splash
        // from it.
        controller.pause().saveInstanceState(new Bundle()).stop();

        assertEquals(SplashActivity.class.getName(), TestSupport.nextStartedActivity(welcome).getComponent().getClassName());
        assertEquals(welcome.getString(R.string.message_local_data_synced_successfully), ShadowToast.getTextOfLatestToast());
        JsonObject mine = TestSupport.call(l -> RestManager.getInstance().getMyOutfitsAndTags(l)).getAsJsonObject();
        // Exactly one tag and one outfit show the upload ran only once across the rotation.
        assertEquals(1, mine.getAsJsonArray("tags").size());
        assertEquals(1, mine.getAsJsonArray("outfits").size());
    }

    /**
     * Rule: a Welcome screen destroyed without finishing (rotation) stops its auto-swipe timer.
     */
    @Test
    public void screenMadeAgainStopsItsSwipeTimer() {
        ActivityController<WelcomeActivity> controller = start();
        // Read through reflection by field name, so renaming the field breaks this test.
        Timer timer = ReflectionHelpers.getField(welcome, "timerPagerSwipe");
        controller.recreate();
        // A cancelled Timer refuses any new task.
        try {
            // A day's delay means the task never runs here; only whether schedule throws matters.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, DateUtils.DAY_IN_MILLIS);
            fail("the swipe timer still runs");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Runs the main looper one task at a time until the sync dialog is added, so the sync's first
     * request is still out when it returns.
     */
    private DialogFragment awaitSyncDialog() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        DialogFragment sync;
        while ((sync = (DialogFragment) welcome.getSupportFragmentManager()
                .findFragmentByTag(SyncLocalUserDataFragment.class.getSimpleName())) == null) {
            assertTrue("no sync dialog in time", System.currentTimeMillis() < end);
            // An idle looper may still get tasks posted from other threads, so it sleeps briefly
            // and checks again instead of failing.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                // Running a single task before each check stops the loop as soon as the fragment
                // exists, with the tasks after it still queued.
                looper.runOneTask();
            }
        }
        return sync;
    }

    private ActivityController<WelcomeActivity> start() {
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // at once.
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        controllers.add(controller);
        welcome = controller.get();
        return controller;
    }

    private static void addLocalPhoto(String path) {
        // Only the path is set; every other field keeps its default, including a null user id.
        OutfitPhoto photo = new OutfitPhoto();
        photo.setUri(path);
        DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(photo);
    }

    private static File image(String name) throws IOException {
        // One plain colour at 1200x1800; the sync tests check the uploaded sizes against these
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(1200, 1800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        return TestSupport.imageFile(name, bitmap);
    }
}
