/*
 * Runs the email sign-up screen end to end under Robolectric against the stub server. Field
 * validation is checked first. Pressing Register opens a code dialog, and the test drives it
 * through an empty code, a wrong code, a cancel and finally the code the stub server reports
 * having mailed. After success it checks the stored credentials and registered flag, the splash
 * intent, and that no local-data sync fragment was added. The activity field is shared with the
 * requestCode helper, which presses Register and returns the newly shown dialog.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.fragments.SyncLocalUserDataFragment;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmailRegistrationActivityTest {

    /**
     * Kept as a field so requestCode and the test's lambdas can reach the same screen.
     */
    private EmailRegistrationActivity activity;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * New user: field errors, the mailed code (empty and wrong codes refused; a cancelled code
     * dialog lets Register ask again), then the credentials and the registered flag are stored,
     * the dialog closes and the splash opens (no sync of local outfits once the saved app version
     * is 3).
     */
    @Test
    public void newUserRegistersWithMailedCode() {
        // A local outfit photo is stored and the saved version set to 3, so the final check shows
        // that no sync fragment starts even with local data present.
        OutfitPhoto local = new OutfitPhoto();
        local.setUri("/kept.jpg");
        DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(local);
        PrefUtils.setSavedAppVersion(MyOutfits.getContext(), 3);
        activity = Robolectric.buildActivity(EmailRegistrationActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.editTextDisplayName);
        EditText email = activity.findViewById(R.id.editTextEmailAddress);
        // A name of only spaces counts as blank; neither error disables Register.
        name.setText("   ");
        email.setText("no-at-sign");
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals(activity.getString(R.string.error_cannot_be_blank), name.getError().toString());
        assertEquals(activity.getString(R.string.error_invalid_email_address), email.getError().toString());
        assertTrue(activity.findViewById(R.id.btnRegister).isEnabled());

        // nanoTime keeps the address distinct from any registered earlier on the same stub server.
        String address = "new" + System.nanoTime() + "@example.com";
        name.setText("Ann");
        email.setText(address);
        Dialog codeDialog = requestCode();
        assertNull(name.getError());
        assertNull(email.getError());
        EditText code = codeDialog.findViewById(R.id.editTextCode);
        // An empty code only gives a toast, with no request to wait for.
        codeDialog.findViewById(R.id.btnSend).performClick();
        assertEquals(activity.getString(R.string.message_enter_code), ShadowToast.getTextOfLatestToast());
        code.setText("wrong");
        codeDialog.findViewById(R.id.btnSend).performClick();
        // The wrong-code toast comes from the server's reply, and the dialog stays open for
        // another try.
        TestSupport.idleUntil(() -> activity.getString(R.string.message_wrong_code).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(codeDialog.isShowing());
        // Cancelling must re-enable Register after the looper runs; otherwise the next requestCode
        // could not press it.
        codeDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.btnRegister).isEnabled());

        codeDialog = requestCode();
        code = codeDialog.findViewById(R.id.editTextCode);
        // The stub server returns the code it mailed to this address, so the correct code is
        // entered.
        code.setText(TestSupport.server().getServices().getMailedCode(address));
        codeDialog.findViewById(R.id.btnSend).performClick();
        TestSupport.idleUntil(() -> PrefUtils.getDidRegisterUser(activity));
        assertFalse(codeDialog.isShowing());
        assertFalse(PrefUtils.getUserId(activity).isEmpty());
        assertFalse(PrefUtils.getUserPassword(activity).isEmpty());
        // getNextStartedActivity hands back the intent the screen started, here the splash.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SyncLocalUserDataFragment.class.getSimpleName()));
    }

    /**
     * Presses Register and waits for the code dialog.
     */
    private Dialog requestCode() {
        // getLatestDialog still returns any earlier dialog, such as the cancelled one, so the wait
        // compares against this reference to detect the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btnRegister).performClick();
        assertFalse(activity.findViewById(R.id.btnRegister).isEnabled());
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }
}
