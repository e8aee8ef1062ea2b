/*
 * Drives the tag filter dialog opened from MainActivity's filter button: tag rows with checkboxes,
 * the All box, the access radios, the recently-worn option with its duration link, and renaming
 * and deleting tags. openFilter stores the activity, the dialog's view and its tag ListView in
 * fields that box and the tests use, so it must run first in each test. Results are checked in the
 * grid, in PrefUtils, in the local tag and relation tables and, through serverTags, on the server.
 * Each test starts as a newly signed-up anonymous user.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvenor.myoutfits.OwnOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.MainActivity;
import com.zalvenor.myoutfits.activities.SettingsActivity;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.utilities.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import static com.zalvenor.myoutfits.OwnOutfits.addOutfit;
import static com.zalvenor.myoutfits.OwnOutfits.gridIds;
import static com.zalvenor.myoutfits.OwnOutfits.openMain;
import static com.zalvenor.myoutfits.OwnOutfits.serverTags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagFilterFragmentTest {

    private MainActivity main;
    private View dialog;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        TestSupport.signUpAnonymously();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /** Tags and Untagged, all ticked; "All" clears; choices saved on Done, grid reloaded. */
    @Test
    public void doneSavesFilterAndReloadsGrid() {
        Map<String, Long> tags = serverTags();
        long work = addOutfit("work", OutfitAccessType.PUBLIC, tags.get("Work"));
        addOutfit("party", OutfitAccessType.PUBLIC, tags.get("Party"));
        addOutfit("private", OutfitAccessType.PRIVATE, tags.get("Work"));
        // Seven rows are six synced tags plus Untagged, which is why the second test drops to 6
        // after deleting one.
        openFilter(openMain());
        CheckBox all = (CheckBox) dialog.findViewById(R.id.checkBoxAll);
        assertEquals(7, list.getAdapter().getCount());
        assertTrue(all.isChecked());

        // Clicking a ticked All clears every box, Untagged included. Only Work is then ticked, so
        // party drops out by its tag and private (Work, but private) drops out by the PUBLIC
        // radio, leaving work alone.
        all.performClick();
        assertFalse(box("Untagged").isChecked());
        box("Work").performClick();
        dialog.findViewById(R.id.radioGroupAccessOptionPublic).performClick();
        dialog.findViewById(R.id.checkBoxHideRecentlyWorn).performClick();
        dialog.findViewById(R.id.btnDone).performClick();

        assertEquals(Arrays.asList(work), gridIds(main));
        assertEquals(OutfitAccessType.PUBLIC, PrefUtils.getAccessTypeToFilterBy(main));
        assertTrue(PrefUtils.getShouldHideRecentlyWorn(main));
        assertFalse(PrefUtils.getIsUntaggedPhotosOptionChecked(main));
        // After Done, Work is the only tag the local table holds as in the filter.
        assertEquals(1, DbManager.getInstance().getTagRepo().getTagsInFilter().size());
    }

    /** Rename (updatetag; empty name refused) and delete (deletetag, relations too). */
    @Test
    public void renameAndDeleteTag() {
        Map<String, Long> tags = serverTags();
        addOutfit("run", OutfitAccessType.PRIVATE, tags.get("Sport"));
        openFilter(openMain());

        // Casual's edit button opens a rename dialog fragment tagged with an empty string, and
        // btnAdd confirms it.
        OwnOutfits.row(list, "Casual").findViewById(R.id.btnEditTag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View rename = main.getSupportFragmentManager().findFragmentByTag("").getView();
        TextView name = (TextView) rename.findViewById(R.id.editTextTagName);
        // An empty name is refused, so after idling the rename fragment is still there.
        name.setText("");
        rename.findViewById(R.id.btnAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(""));
        name.setText("Weekend");
        rename.findViewById(R.id.btnAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The local name changes at once, while the server shows Weekend only after its request
        // completes, hence the wait.
        assertEquals("Weekend", DbManager.getInstance().getTagRepo().getTagForId(tags.get("Casual")).getTagName());
        TestSupport.idleUntil(() -> serverTags().containsKey("Weekend"));

        // Sport tags the run outfit. Confirming with the positive button removes the tag and its
        // only photo-tag link, leaving 6 rows.
        OwnOutfits.row(list, "Sport").findViewById(R.id.btnDeleteTag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DbManager.getInstance().getTagRepo().getTagForId(tags.get("Sport")));
        assertTrue(DbManager.getInstance().getPhotoTagRelationRepo().getAllPhotoTagRelations().isEmpty());
        assertEquals(6, list.getAdapter().getCount());
        TestSupport.idleUntil(() -> !serverTags().containsKey("Sport"));
    }

    /**
     * With no local tags it opens, Untagged alone and not editable; the duration opens
     * Settings, whose RESULT_OK refreshes the label.
     */
    @Test
    public void opensWithoutTagsAndDurationFromSettingsRefreshesLabel() {
        // With no local tags only Untagged is listed, and the label shows the 7-day duration
        // before Settings is visited.
        openFilter(openMain(null));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(((CheckBox) dialog.findViewById(R.id.checkBoxAll)).isChecked());
        assertEquals(View.GONE, OwnOutfits.row(list, "Untagged").findViewById(R.id.btnEditTag).getVisibility());
        TextView hide = (TextView) dialog.findViewById(R.id.checkBoxHideRecentlyWorn);
        assertEquals("Hide outfits worn in the last 7 days", hide.getText().toString());

        // The duration link starts SettingsActivity for a result. The test writes 14 under the
        // duration key in default shared preferences, and finishing Settings yields RESULT_OK.
        // That result is handed back to main, which rebuilds the label from the new value.
        dialog.findViewById(R.id.btnEditLastWornDuration).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.pref_recently_worn_duration_key), "14").commit();
        settings.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);

        assertEquals("Hide outfits worn in the last 14 days", hide.getText().toString());
    }

    /**
     * Saves the activity in main before clicking, since the tests read main afterwards; idling
     * lets the dialog fragment attach so it can be found by its simple class name tag.
     */
    private void openFilter(MainActivity activity) {
        main = activity;
        main.findViewById(R.id.fabFilterPhotos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = main.getSupportFragmentManager().findFragmentByTag(TagFilterFragment.class.getSimpleName()).getView();
        list = (ListView) dialog.findViewById(R.id.listViewTags);
    }

    /**
     * Returns the checkbox of the row with the given name, found through OwnOutfits.row in the
     * list stored by openFilter.
     */
    private CheckBox box(String name) {
        return (CheckBox) OwnOutfits.row(list, name).findViewById(R.id.checkBoxTag);
    }
}
