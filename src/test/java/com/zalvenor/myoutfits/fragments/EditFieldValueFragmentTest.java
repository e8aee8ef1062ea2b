/*
 * Shows EditFieldValueFragment inside a fresh MyProfileActivity and types into its EditText to
 * check what OK hands to the listener and what the field's filters let through. show adds the
 * dialog with commitNow so its view exists at once, passing 1 and 20 before the input type; the
 * second test shows 20 as the length cap.
 */
package com.zalvenor.myoutfits.fragments;

import android.view.View;
import android.widget.EditText;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.MyProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The edit dialog My Profile uses for display name and about me.
 */
@RunWith(RobolectricTestRunner.class)
public class EditFieldValueFragmentTest {

    private MyProfileActivity activity;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * OK trims the value; a blank value is refused and the dialog stays.
     */
    @Test
    public void okDeliversTrimmedValueAndRefusesBlank() {
        // A one-element array lets the lambda record the delivered value; it stays null while OK
        // is refused.
        final String[] delivered = new String[1];
        EditFieldValueFragment dialog = show(1, value -> delivered[0] = value);
        field(dialog).setText("   ");
        dialog.getView().findViewById(R.id.btnOK).performClick();
        assertNull(delivered[0]);
        assertTrue(dialog.isAdded());

        field(dialog).setText("  Likes green ");
        dialog.getView().findViewById(R.id.btnOK).performClick();
        assertEquals("Likes green", delivered[0]);
        // The dismissal is a pending transaction, so it is run before the check that the dialog is
        // no longer added.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
    }

    /**
     * A person-name field (the display name) keeps only letters and digits, within the length.
     */
    @Test
    public void personNameFieldTakesLettersAndDigitsOnly() {
        // 97 is the person-name input type, TYPE_CLASS_TEXT (1) | TYPE_TEXT_VARIATION_PERSON_NAME
        // (96); the first test's 1 is plain text. The null listener is never reached because OK is
        // not pressed.
        EditFieldValueFragment dialog = show(97, null);
        field(dialog).setText("Ro bin-7!");
        assertEquals("Robin7", field(dialog).getText().toString());
        // The 26 letters are cut to 20, the cap passed in show.
        field(dialog).setText("abcdefghijklmnopqrstuvwxyz");
        assertEquals(20, field(dialog).length());
    }

    private EditFieldValueFragment show(int inputType, EditFieldValueFragment.FieldValueEditedListener listener) {
        EditFieldValueFragment dialog = EditFieldValueFragment.newInstance("Title", "", "", 1, 20, inputType, listener);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "edit").commitNow();
        return dialog;
    }

    private static EditText field(EditFieldValueFragment dialog) {
        View view = dialog.getView();
        return (EditText) view.findViewById(R.id.editTextValue);
    }
}
