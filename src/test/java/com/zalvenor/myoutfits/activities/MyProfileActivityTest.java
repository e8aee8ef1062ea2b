/*
 * Tests the profile screen, which shows details for a registered user or registration options for
 * a guest. The registered path covers a failed load with retry, edits through the edit dialog, and
 * a photo that is picked, cropped by CropImageActivity and uploaded. The guest paths cover email
 * and Facebook sign-up, each ending in assertRegisteredAndClosed. The tests pass results between
 * screens by hand with receiveResult, since Robolectric does not deliver them between separately
 * built activities. Facebook is faked through TestSupport.setFacebookAccount, and the finally
 * blocks reset it and server reachability for later tests.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.customviews.RoundImage;
import com.zalvenor.myoutfits.fragments.EditFieldValueFragment;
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


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * A failed load offers Try again; name and about me are edited on the server (seen again
     * after a reload); a picked photo is cropped 1:1, shown round, uploaded and set as image_url.
     */
    @Test
    public void registeredUserLoadsEditsAndChangesPhoto() throws Exception {
        TestSupport.signUpAnonymously();
        // Setting the registered flag makes the screen load the user's details rather than offer
        // registration.
        PrefUtils.setDidRegisterUser(MyOutfits.getContext(), true);
        // The server is made unreachable before the screen starts, so the first load fails; the
        // finally restores it even if the wait fails.
        TestSupport.setServerReachable(false);
        final Activity profile;
        try {
            profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
            TestSupport.idleUntil(() -> profile.findViewById(R.id.layoutProblemGettingUserDetails).getVisibility() == View.VISIBLE);
        } finally {
            TestSupport.setServerReachable(true);
        }
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnTryAgain).getVisibility());
        // With the server back, Try again must load the details.
        profile.findViewById(R.id.btnTryAgain).performClick();
        awaitDetails(profile);

        // Each edit opens the dialog, types the value and presses OK; the screen's result becomes
        // RESULT_OK once the edits are saved.
        editField(profile, R.id.btnEditDisplayName, "Robin");
        editField(profile, R.id.btnEditAboutMe, "Likes green");
        TestSupport.idleUntil(() -> shadowOf(profile).getResultCode() == Activity.RESULT_OK);
        // A fresh screen reads the details from the server again, so the edits are checked where
        // they were stored.
        Activity reloaded = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        awaitDetails(reloaded);
        assertEquals("Robin", ((TextView) reloaded.findViewById(R.id.textViewDisplayName)).getText().toString());
        assertEquals("Likes green", ((TextView) reloaded.findViewById(R.id.textViewAboutMe)).getText().toString());

        reloaded.findViewById(R.id.fabChangeProfilePhoto).performClick();
        Intent pick = shadowOf(reloaded).getNextStartedActivityForResult().intent;
        // The picker's result is a 600 by 400 image file, which the screen hands on to the
        // cropper.
        shadowOf(reloaded).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(
                TestSupport.imageFile("picked.png", Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)))));
        Intent cropRequest = shadowOf(reloaded).getNextStartedActivityForResult().intent;
        // CropImageActivity is run with the screen's own request to produce the crop result.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        Intent cropped = shadowOf(crop).getResultIntent();
        Bitmap square = BitmapFactory.decodeStream(reloaded.getContentResolver().openInputStream(
                CropImage.getActivityResult(cropped).getUri()));
        // A 1:1 crop of a 600 by 400 image yields at most 400 by 400, the shorter side.
        assertEquals(400, square.getWidth());
        assertEquals(400, square.getHeight());
        // The cropper's result is passed back by hand, which starts display and upload.
        shadowOf(reloaded).receiveResult(cropRequest, shadowOf(crop).getResultCode(), cropped);
        assertTrue(((ImageView) reloaded.findViewById(R.id.imageViewProfilePhoto)).getDrawable() instanceof RoundImage);

        // A one-element array lets the lambda store the URL it read for use after the wait.
        final String[] imageUrl = new String[1];
        TestSupport.idleUntil(() -> !(imageUrl[0] = TestSupport.call(l -> RestManager.getInstance().getMyUserProfile(l))
                .getAsJsonObject().get("image_url").getAsString()).isEmpty());
        // The uploaded image's width is checked on the server, and it differs from the 400 pixels
        // of the crop.
        assertEquals(800, TestSupport.imageSize(imageUrl[0])[0]);
    }

    /**
     * An auth failure shows the problem without Try again.
     */
    @Test
    public void authFailureOffersNoRetry() {
        String[] user = TestSupport.signUpAnonymously();
        // Keeping the id but changing the password makes the profile request an auth failure.
        TestSupport.signIn(new String[]{user[0], "wrong"});
        PrefUtils.setDidRegisterUser(MyOutfits.getContext(), true);
        final Activity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        TestSupport.idleUntil(() -> profile.findViewById(R.id.layoutProblemGettingUserDetails).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, profile.findViewById(R.id.btnTryAgain).getVisibility());
    }

    /**
     * By email: a guest registers through EmailRegistrationActivity, which
     * keeps the guest's credentials and returns a result that closes My Profile with "registered".
     */
    @Test
    public void guestRegistersByEmail() {
        String[] guest = TestSupport.signUpAnonymously();
        // Without the registered flag the screen shows the guest's registration options.
        Activity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        profile.findViewById(R.id.btnEmail).performClick();
        Intent request = shadowOf(profile).getNextStartedActivity();
        // The email screen is told the user is already a guest.
        assertTrue(request.getBooleanExtra(EmailRegistrationActivity.EXTRA_IS_ALREADY_GUEST_USER, false));

        final Activity email = Robolectric.buildActivity(EmailRegistrationActivity.class, request).setup().get();
        // Deriving the address from the guest id keeps it unique per sign-up.
        String address = "guest" + guest[0] + "@example.com";
        ((EditText) email.findViewById(R.id.editTextDisplayName)).setText("Guest");
        ((EditText) email.findViewById(R.id.editTextEmailAddress)).setText(address);
        email.findViewById(R.id.btnRegister).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.editTextCode)).setText(TestSupport.server().getServices().getMailedCode(address));
        codeDialog.findViewById(R.id.btnSend).performClick();
        TestSupport.idleUntil(email::isFinishing);
        // The guest's own id and password are kept, and no splash is started, unlike a new user's
        // registration.
        assertEquals(guest[0], PrefUtils.getUserId(profile));
        assertEquals(guest[1], PrefUtils.getUserPassword(profile));
        assertNull(shadowOf(email).getNextStartedActivity());

        // The email screen's result is passed back by hand; My Profile then closes with
        // "registered".
        shadowOf(profile).receiveResult(request, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        assertRegisteredAndClosed(profile);
    }

    /**
     * By Facebook, new profile: the guest becomes the Facebook profile at once.
     */
    @Test
    public void guestRegistersWithNewFacebookProfile() throws Exception {
        String[] guest = TestSupport.signUpAnonymously();
        // A Facebook id built from the guest's id is new to the server, so no code dialog appears.
        Activity profile = facebookLogin("fbnew" + guest[0]);
        TestSupport.idleUntil(profile::isFinishing);
        assertRegisteredAndClosed(profile);
        assertEquals(guest[0], PrefUtils.getUserId(profile));
    }

    /**
     * By Facebook, existing profile: the mailed code recovers that profile's credentials.
     */
    @Test
    public void guestRecoversExistingFacebookProfile() throws Exception {
        String[] owner = TestSupport.signUpAnonymously();
        final String facebookId = "fbold" + owner[0];
        // The owner registers this Facebook id first; a new guest then logs in with it.
        TestSupport.call(l -> RestManager.getInstance().registerWithFacebook(l, facebookId, facebookId + "@example.com", "Old", "", ""));
        TestSupport.signUpAnonymously();

        Activity profile = facebookLogin(facebookId);
        // An existing profile is recovered with a code mailed to that profile's address.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.editTextCode)).setText(
                TestSupport.server().getServices().getMailedCode(facebookId + "@example.com"));
        codeDialog.findViewById(R.id.btnSend).performClick();
        TestSupport.idleUntil(profile::isFinishing);
        assertRegisteredAndClosed(profile);
        assertEquals(owner[0], PrefUtils.getUserId(profile));
        assertEquals(owner[1], PrefUtils.getUserPassword(profile));
    }

    /**
     * Rule: an edit dialog made again with its screen (rotation) has nothing to hand its edit
     * to, and closes.
     */
    @Test
    public void editDialogMadeAgainCloses() {
        TestSupport.signUpAnonymously();
        PrefUtils.setDidRegisterUser(MyOutfits.getContext(), true);
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        awaitDetails(controller.get());
        controller.get().findViewById(R.id.btnEditDisplayName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds the activity as a rotation would, bringing the edit dialog back with
        // it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().getSupportFragmentManager()
                .findFragmentByTag("MyProfileRegisteredFragment") instanceof EditFieldValueFragment);
    }

    private static Activity facebookLogin(String facebookId) throws Exception {
        // The fake Facebook account is given as key=value lines; the finally clears it even if the
        // login throws.
        TestSupport.setFacebookAccount("id=" + facebookId + "\nemail=" + facebookId + "@example.com\nfirst_name=Alex\n");
        try {
            Activity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
            profile.findViewById(R.id.btnFacebook).performClick();
            // Idling the main looper lets the login callbacks run before the caller checks the
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
            return profile;
        } finally {
            TestSupport.setFacebookAccount(null);
        }
    }

    private static void assertRegisteredAndClosed(Activity profile) {
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(shadowOf(profile).getResultIntent().getBooleanExtra("registered", false));
        assertTrue(PrefUtils.getDidRegisterUser(profile));
    }

    private static void awaitDetails(final Activity profile) {
        TestSupport.idleUntil(() -> profile.findViewById(R.id.layoutUserDetails).getVisibility() == View.VISIBLE);
    }

    private static void editField(Activity profile, int editButton, String value) {
        profile.findViewById(editButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The edit dialog is found under the tag "MyProfileRegisteredFragment", and its view holds
        // the field and the OK button.
        View dialog = ((DialogFragment) ((MyProfileActivity) profile).getSupportFragmentManager()
                .findFragmentByTag("MyProfileRegisteredFragment")).getView();
        ((EditText) dialog.findViewById(R.id.editTextValue)).setText(value);
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
