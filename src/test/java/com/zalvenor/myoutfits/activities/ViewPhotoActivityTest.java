/*
 * Tests cover the screen that shows one of the user's own outfits. setUp signs up, reads the
 * server's tags, adds a private "Blue look" outfit tagged Work, opens main and taps the first grid
 * cell. It then builds ViewPhotoActivity from the intent main started for result. The fields keep
 * these pieces for the tests, which cover marking the outfit worn, editing tags, description and
 * access, rebuilding the edit dialog on recreation, and deleting. Saves are checked in the local
 * database and on the server through serverOutfit.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalvenor.myoutfits.OwnOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.fragments.CommentFragment;
import com.zalvenor.myoutfits.fragments.EditPhotoTagsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.zalvenor.myoutfits.OwnOutfits.gridIds;
import static com.zalvenor.myoutfits.OwnOutfits.serverOutfit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewPhotoActivityTest {

    private MainActivity main;
    /**
     * Kept so deletesOutfit can hand the photo screen's result back to main with the original
     * intent.
     */
    private ShadowActivity.IntentForResult viewIntent;
    /**
     * Kept so a test can recreate the activity as a rotation would.
     */
    private ActivityController<ViewPhotoActivity> controller;
    private ViewPhotoActivity view;
    private long outfitId;
    /**
     * Maps tag names to their server ids; the tests use Work and Party.
     */
    private Map<String, Long> tags;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        TestSupport.signUpAnonymously();
        tags = OwnOutfits.serverTags();
        outfitId = OwnOutfits.addOutfit("Blue look", OutfitAccessType.PRIVATE, tags.get("Work"));
        main = OwnOutfits.openMain();
        GridView grid = OwnOutfits.grid(main);
        // The first cell is the only outfit added, the one whose id is kept in outfitId.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.layoutPhotoContainer).performClick();
        viewIntent = shadowOf(main).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(ViewPhotoActivity.class, viewIntent.intent).setup();
        view = controller.get();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * Outfit shown; mark as worn (updateoutfit, local, dialog once); access info; comments.
     */
    @Test
    public void showsOutfitAndMarksItWorn() {
        assertEquals("Blue look", text(R.id.textViewOutfitDescription));
        // A fresh outfit has no likes and has never been worn.
        assertEquals("0", text(R.id.textViewLikes));
        assertEquals("Last worn: never", text(R.id.textViewLastWorn));

        view.findViewById(R.id.layoutBtnMarkAsWorn).performClick();
        assertEquals("Last worn: today", text(R.id.textViewLastWorn));
        // The local row is updated at once, before the dialog below is answered.
        assertNotNull(DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(outfitId).getLastWorn());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog sends the update; the test polls until the server's last_worn is
        // no longer null.
        TestSupport.idleUntil(() -> !serverOutfit(outfitId).get("last_worn").isJsonNull());
        // Reset so that the null below shows a second mark opens no dialog and gives a toast
        // instead.
        ShadowDialog.reset();
        view.findViewById(R.id.layoutBtnMarkAsWorn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(view.getString(R.string.dialog_outfit_of_the_day_chosen_title), ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.imageViewAccess).performClick();
        Dialog access = ShadowDialog.getLatestDialog();
        access.findViewById(R.id.btnGotIt).performClick();
        // Got it dismisses the access info dialog.
        assertFalse(access.isShowing());
        view.findViewById(R.id.layoutComments).performClick();
        // Idling commits the fragment transaction so the comment fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getSimpleName()));
    }

    /** Edit needs a tag; tags, description, access saved locally and by updateoutfit. */
    @Test
    public void editsTagsDescriptionAndAccess() {
        view.findViewById(R.id.layoutBtnEditTags).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View edit = edit().getView();
        ListView list = (ListView) edit.findViewById(R.id.listViewTags);
        // Work is the outfit's only tag, so this click unticks it and Done is refused with the
        // no-tags toast.
        OwnOutfits.row(list, "Work").findViewById(R.id.checkBoxTag).performClick();
        edit.findViewById(R.id.btnDone).performClick();
        assertEquals(view.getString(R.string.message_no_tags_selected), ShadowToast.getTextOfLatestToast());

        // Party is ticked while Work stays unticked, so Party alone is saved.
        OwnOutfits.row(list, "Party").findViewById(R.id.checkBoxTag).performClick();
        ((TextView) edit.findViewById(R.id.editTextPhotoDescription)).setText("Red look");
        edit.findViewById(R.id.radioGroupAccessOptionPublic).performClick();
        edit.findViewById(R.id.btnDone).performClick();
        TestSupport.idleUntil(() -> edit() == null);

        OutfitPhoto local = DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(outfitId);
        assertEquals(tags.get("Party"), local.getPhotoTagRelationList().get(0).getTagId());
        assertEquals(1, local.getPhotoTagRelationList().size());
        // 2 is the access value stored after picking the public option.
        assertEquals(2, (int) local.getAccess());
        JsonObject server = serverOutfit(outfitId);
        // With one tag, the server's tag_ids string is just that id.
        assertEquals(String.valueOf(tags.get("Party")), server.get("tag_ids").getAsString());
        assertEquals("Red look", server.get("description").getAsString());
        assertEquals("Red look", text(R.id.textViewOutfitDescription));
        // RESULT_OK is what tells main its data changed.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    /**
     * Rule: the edit dialog made again with its screen (rotation) keeps the photo and reports
     * to the new screen; a tag row drawn again keeps the tick that will be saved.
     */
    @Test
    public void editDialogMadeAgainKeepsPhotoAndTicks() {
        view.findViewById(R.id.layoutBtnEditTags).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation rebuilds the activity and the edit fragment, so view is read again from the
        // controller.
        controller.recreate();
        view = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View edit = edit().getView();
        ListView list = (ListView) edit.findViewById(R.id.listViewTags);
        View party = OwnOutfits.row(list, "Party");
        party.findViewById(R.id.checkBoxTag).performClick();
        // The position lets the row be drawn again with itself as the reused view.
        int position = list.getPositionForView(party);
        // The row drawn again, as when it scrolls back into view.
        View again = list.getAdapter().getView(position, party, list);
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxTag)).isChecked());

        edit.findViewById(R.id.btnDone).performClick();
        TestSupport.idleUntil(() -> edit() == null);
        // Work was never touched after recreation, so both ids are saved, joined by a comma in
        // this order.
        assertEquals(String.valueOf(tags.get("Work")) + "," + tags.get("Party"), serverOutfit(outfitId).get("tag_ids").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    /** Delete (deleteoutfit, local with relations); the grid reloads without it. */
    @Test
    public void deletesOutfit() {
        view.findViewById(R.id.layoutBtnDeletePhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the delete queued by the confirm click.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.isFinishing());
        assertNull(DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(outfitId));
        // The outfit had one relation, to Work, and it is removed with the outfit.
        assertTrue(DbManager.getInstance().getPhotoTagRelationRepo().getAllPhotoTagRelations().isEmpty());
        TestSupport.idleUntil(() -> serverOutfit(outfitId) == null);
        // Passes the photo screen's result to main as onActivityResult would, which makes the grid
        // reload.
        shadowOf(main).receiveResult(viewIntent.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        assertTrue(gridIds(main).isEmpty());
    }

    private Fragment edit() {
        // Found by its class's simple name as tag; null once the dialog is dismissed, which the
        // tests poll for.
        return view.getSupportFragmentManager().findFragmentByTag(EditPhotoTagsFragment.class.getSimpleName());
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
