/*
 * Drives the public photo screen against the stub server for one anonymous viewer of one owner's
 * single outfit. The viewer opens the outfit twice to like and then unlike it, files an "other"
 * report through the options menu, and opens the owner's profile and the comments. Server state is
 * read back through PublicOutfits.outfit and the stub's report list. Each of those checks waits
 * with idleUntil, so the app's requests have landed before anything is asserted.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvenor.myoutfits.PublicOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.fragments.CommentFragment;
import com.zalvenor.myoutfits.fragments.UserProfileDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.OutfitsServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewPublicPhotoActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the app set-up TestSupport gives.
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        // Waits for requests still in flight, so a late answer cannot reach the next test.
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * Like and unlike reach the server, the view is reported once, "other" needs a text
     * before the report goes out with a thank-you, and the owner's profile and comments open.
     */
    @Test
    public void likesReportsAndOpensProfileAndComments() {
        final long outfitId = PublicOutfits.newOwner("Cleo", 1).outfitIds.get(0);
        String[] viewer = TestSupport.signUpAnonymously();

        ViewPublicPhotoActivity photo = PublicOutfits.view(outfitId);
        photo.findViewById(R.id.imageViewLiked).performClick();
        // The shown count changes on the click itself, before any reply; the wait below then lets
        // the server hold both the like and the single view.
        assertEquals("1", ((TextView) photo.findViewById(R.id.textViewLikes)).getText().toString());
        TestSupport.idleUntil(() -> {
            OutfitPhoto seen = PublicOutfits.outfit(outfitId);
            return seen.getIsLiked() && seen.getViews() == 1;
        });

        // A fresh screen loads the outfit as liked, so the same click now unlikes it; the view
        // count stays 1 after this second opening.
        photo = PublicOutfits.view(outfitId);
        photo.findViewById(R.id.imageViewLiked).performClick();
        TestSupport.idleUntil(() -> !PublicOutfits.outfit(outfitId).getIsLiked());
        OutfitPhoto seen = PublicOutfits.outfit(outfitId);
        assertEquals(0, seen.getLikes().intValue());
        assertEquals(1, seen.getViews().intValue());

        photo.findViewById(R.id.imageViewMoreOptions).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.radioGroupReportOutfitOptionOther).performClick();
        report.findViewById(R.id.btnReport).performClick();
        EditText reason = (EditText) report.findViewById(R.id.editTextReportDescription);
        // Choosing "other" with an empty text sets an error on the field and leaves the dialog
        // open instead of sending.
        assertNotNull(reason.getError());
        assertTrue(report.isShowing());
        reason.setText("stolen photo");
        report.findViewById(R.id.btnReport).performClick();
        // With a text the report goes out, and a further AlertDialog, the thank-you, is the latest
        // dialog and showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        final OutfitsServices services = TestSupport.server().getServices();
        // The stub's list may hold reports from earlier tests, so the wait looks only at the last
        // one and its outfit id.
        TestSupport.idleUntil(() -> !services.getReports().isEmpty()
                && services.getReports().get(services.getReports().size() - 1).outfitId == outfitId);
        OutfitsServices.Report last = services.getReports().get(services.getReports().size() - 1);
        assertEquals("stolen photo", last.reason);
        // viewer[0] is the id signUpAnonymously returned; the report must carry it as the
        // reporter.
        assertEquals(Long.parseLong(viewer[0]), last.reporterId);

        photo.findViewById(R.id.layoutBtnViewProfile).performClick();
        photo.findViewById(R.id.layoutComments).performClick();
        // Fragment transactions run on the main looper, so it is idled before the fragments are
        // looked up by their class-name tags.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(photo.getSupportFragmentManager().findFragmentByTag(UserProfileDialogFragment.class.getSimpleName()));
        assertNotNull(photo.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getSimpleName()));
    }
}
