/*
 * Drives the contact screen under Robolectric against the stub server. setUp signs up an anonymous
 * user first, because the sent message must carry that user's id. Each test builds the activity,
 * fills its three fields and presses Send. It then checks the field errors, the latest toast,
 * whether the screen finishes and, on success, the last message the server stored. tearDown lets
 * pending requests finish so one test's calls do not run into the next.
 */
package com.zalvenor.myoutfits.activities;

import android.widget.EditText;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.OutfitsServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

    /**
     * Credentials from the anonymous sign-up; index 0 is the user id the stored message is
     * compared with, parsed to a long.
     */
    private String[] user;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        user = TestSupport.signUpAnonymously();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * Blank fields all show errors and the focus goes to the last; a bad email alone is
     * refused; a valid form reaches the server, thanks the user and closes.
     */
    @Test
    public void sendsValidFormAndCloses() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks.
        final ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        EditText subject = field(screen, R.id.editTextSubject);
        EditText email = field(screen, R.id.editTextEmail);
        EditText body = field(screen, R.id.editTextMessageBody);
        screen.findViewById(R.id.btnSendMail).performClick();
        assertEquals(screen.getString(R.string.error_cannot_be_blank), subject.getError().toString());
        assertEquals(screen.getString(R.string.error_invalid_email_address), email.getError().toString());
        assertEquals(screen.getString(R.string.error_cannot_be_blank), body.getError().toString());
        assertTrue(body.hasFocus());

        subject.setText("Hello");
        email.setText("me.example.com");
        body.setText("Nice app");
        screen.findViewById(R.id.btnSendMail).performClick();
        // The subject now has text, so its earlier error is cleared; the email, which has no @
        // sign, is still refused on its own.
        assertNull(subject.getError());
        assertEquals(screen.getString(R.string.error_invalid_email_address), email.getError().toString());

        email.setText("me@example.com");
        screen.findViewById(R.id.btnSendMail).performClick();
        // Send is already disabled right after the valid click, before the server has answered.
        assertFalse(screen.findViewById(R.id.btnSendMail).isEnabled());
        // The screen only starts finishing after the reply is handled, so the toast and the stored
        // message are checked after this wait.
        TestSupport.idleUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.email_sent_message), ShadowToast.getTextOfLatestToast());
        OutfitsServices.ContactMessage sent = last();
        assertEquals(Long.parseLong(user[0]), sent.userId);
        assertEquals("me@example.com", sent.email);
        assertEquals("Hello", sent.title);
        assertEquals("Nice app", sent.message);
    }

    /**
     * A failed send (here the server refuses the credentials) keeps the form for another try.
     */
    @Test
    public void failureKeepsForm() {
        // The user id stays valid but the password is replaced, so the server refuses the request.
        TestSupport.signIn(new String[]{user[0], "wrong"});
        final ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        field(screen, R.id.editTextSubject).setText("Hello");
        field(screen, R.id.editTextEmail).setText("me@example.com");
        field(screen, R.id.editTextMessageBody).setText("Nice app");
        screen.findViewById(R.id.btnSendMail).performClick();
        // Send is enabled again once the failed reply is handled, which marks the end of the
        // request here.
        TestSupport.idleUntil(() -> screen.findViewById(R.id.btnSendMail).isEnabled());
        assertEquals(screen.getString(R.string.error_general), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("Nice app", field(screen, R.id.editTextMessageBody).getText().toString());
    }

    private static EditText field(ContactUsActivity screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    /**
     * Reads the newest message the stub server stored; with an empty list, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static OutfitsServices.ContactMessage last() {
        List<OutfitsServices.ContactMessage> messages = TestSupport.server().getServices().getContactMessages();
        return messages.get(messages.size() - 1);
    }
}
