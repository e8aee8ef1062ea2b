/*
 * Tests cover the splash screen's start-up paths against the test server. With no stored user it
 * opens Welcome after one second. With a stored user it replaces the local tags, outfits and
 * photo-tag relations with the server's, resets the filters, opens the main screen and registers
 * the push token. A wrong password wipes the user and shows an authentication dialog. An
 * unreachable server shows a connection dialog whose retry reaches the main screen. A token
 * already marked registered is only checked and sent again. The field splash holds the last
 * activity built, so later assertions and polling lambdas can read it.
 */
package com.zalvenor.myoutfits.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelation;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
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

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity splash;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * With no stored user the splash stays for a second, then opens the Welcome screen.
     */
    @Test
    public void firstLaunchOpensWelcomeAfterOneSecond() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        // At 900 ms the one-second delay has not passed, so nothing is started yet; the further
        // 200 ms below brings the clock to 1100 ms, past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The Welcome intent is also used below to build and close that screen.
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Closed again, so its swipe timer does not run into later tests.
        Robolectric.buildActivity(WelcomeActivity.class, next).setup().close();
    }

    /**
     * With the push token sent: the server's tags, outfits and photo-tag relations (none for an
     * untagged outfit) replace the local ones, filters reset, the main screen opens and the push
     * token is registered.
     */
    @Test
    public void storedUserLoadsOutfitsAndTagsThenOpensMain() {
        TestSupport.signUpAnonymously();
        // TestSupport.call returns the server's JSON answer; the new tag's id is read from its
        // tag_id field.
        long tagId = TestSupport.call(l -> RestManager.getInstance().addTag(l, "Blue")).getAsJsonObject().get("tag_id").getAsLong();
        long outfitId = TestSupport.call(l -> RestManager.getInstance().addOutfit(l, "Jeans", OutfitAccessType.PUBLIC,
                "http://x/full.jpg", "http://x/thumb.jpg", Collections.singletonList(String.valueOf(tagId))))
                .getAsJsonObject().get("outfit_id").getAsLong();
        // This outfit has an empty tag list, so it adds no relation and the relation count below
        // stays at 1.
        TestSupport.call(l -> RestManager.getInstance().addOutfit(l, "Untagged", OutfitAccessType.PRIVATE,
                "http://x/2.jpg", "http://x/2t.jpg", Collections.<String>emptyList()));
        // Rows with id 999 must be gone after launch, which shows the server data replaces local
        // data rather than being merged into it.
        addStaleLocalData();
        // Both filters are set away from the values asserted below, so those assertions prove the
        // reset.
        PrefUtils.setAccessTypeToFilterBy(MyOutfits.getContext(), OutfitAccessType.PRIVATE);
        PrefUtils.setIsUntaggedPhotosOptionChecked(MyOutfits.getContext(), false);

        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(OutfitAccessType.ALL, PrefUtils.getAccessTypeToFilterBy(splash));
        assertTrue(PrefUtils.getIsUntaggedPhotosOptionChecked(splash));
        List<Tag> tags = DbManager.getInstance().getTagRepo().getAllTags();
        // The count of 7 includes the Blue tag added above, and the stale tag 999 must not be
        // among them.
        assertEquals(7, tags.size());
        assertTrue(tags.contains(new Tag(tagId)));
        assertFalse(tags.contains(new Tag(999L)));
        List<OutfitPhoto> outfits = DbManager.getInstance().getOutfitPhotoRepo().getAllOutfitPhotos();
        assertEquals(2, outfits.size());
        OutfitPhoto outfit = DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(outfitId);
        assertEquals("http://x/full.jpg", outfit.getUri());
        // Access is stored as an int, so it is compared with the enum's value.
        assertEquals(OutfitAccessType.PUBLIC.getValue(), (int) outfit.getAccess());
        List<PhotoTagRelation> relations = DbManager.getInstance().getPhotoTagRelationRepo().getAllPhotoTagRelations();
        assertEquals(1, relations.size());
        assertEquals(outfitId, (long) relations.get(0).getPhotoId());
        assertEquals(tagId, (long) relations.get(0).getTagId());
        // Token registration can end after Main is opened, so the test waits for the preference
        // flag before asking the server.
        TestSupport.idleUntil(() -> PrefUtils.getDidRegisterFirebaseToken(splash));
        assertTrue(isTokenRegistered());
    }

    /**
     * Auth failure: a wrong stored password wipes the credentials and local tables and shows
     * the authentication dialog, whose OK closes the splash.
     */
    @Test
    public void wrongPasswordWipesUserAndShowsAuthDialog() {
        String[] user = TestSupport.signUpAnonymously();
        // Signs in again with the same user id but the password "wrong", so the next launch fails
        // authentication.
        TestSupport.signIn(new String[]{user[0], "wrong"});
        // Set to true so the assertion below can show the wipe clears it.
        PrefUtils.setDidRegisterUser(MyOutfits.getContext(), true);
        addStaleLocalData();

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // After the wipe, the stored id and password read back as empty strings.
        assertEquals("", PrefUtils.getUserId(splash));
        assertEquals("", PrefUtils.getUserPassword(splash));
        assertFalse(PrefUtils.getDidRegisterUser(splash));
        assertTrue(DbManager.getInstance().getTagRepo().getAllTags().isEmpty());
        assertTrue(DbManager.getInstance().getOutfitPhotoRepo().getAllOutfitPhotos().isEmpty());
        assertTrue(DbManager.getInstance().getPhotoTagRelationRepo().getAllPhotoTagRelations().isEmpty());
        assertEquals(splash.getString(R.string.dialog_authentication_failure_message), messageOf(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the OK click, after which the splash is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    /**
     * Server failure: an unreachable server gives the connection dialog; Try again loads and
     * opens the main screen.
     */
    @Test
    public void unreachableServerShowsConnectionDialogThenTryAgain() throws IOException {
        TestSupport.signUpAnonymously();
        TestSupport.setServerReachable(false);
        try {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            // Reachability is restored in finally so a missing dialog cannot leave the server off
            // for tearDown and later tests.
            TestSupport.setServerReachable(true);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.dialog_connection_error_message), messageOf(dialog));
        // While the dialog is up, no screen has been started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity(splash).getComponent().getClassName());
    }

    /**
     * Once the token is marked registered, Splash only validates it, and sends it again when
     * the server does not have it.
     */
    @Test
    public void registeredTokenIsValidatedAndResentWhenServerLacksIt() {
        TestSupport.signUpAnonymously();
        // The flag is set while the server has no token, as the next assertion checks, so the
        // splash takes the validate path and must find the token missing.
        PrefUtils.setDidRegisterFirebaseToken(MyOutfits.getContext(), true);
        assertFalse(isTokenRegistered());
        launch();
        TestSupport.idleUntil(SplashActivityTest::isTokenRegistered);
        // The server holds the token before the app has handled its answer.
        TestSupport.idleUntilRequestsFinish();
        // After the resend the local flag is still true.
        assertTrue(PrefUtils.getDidRegisterFirebaseToken(splash));
    }

    /**
     * Builds a fresh splash, keeps it in the field and returns the intent it starts next.
     */
    private Intent launch() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return TestSupport.nextStartedActivity(splash);
    }

    private static String messageOf(AlertDialog dialog) {
        // android.R.id.message is the framework TextView holding an AlertDialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The tag, outfit and relation all use id 999, so the relation links the two stale rows.
     */
    private static void addStaleLocalData() {
        DbManager.getInstance().getTagRepo().insertOrUpdate(new Tag(999L, "Stale", true));
        DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(new OutfitPhoto(999L));
        DbManager.getInstance().getPhotoTagRelationRepo().insertOrUpdate(new PhotoTagRelation(999L, 999L));
    }

    /**
     * Asks the server whether it holds a push token for the stored user.
     */
    public static boolean isTokenRegistered() {
        // Static so it can be passed as a method reference to idleUntil; it parses the registered
        // field of the server's answer.
        return TestSupport.call(l -> RestManager.getInstance().isRegisteredToFirebase(l)).getAsJsonObject().get("registered").getAsBoolean();
    }
}
