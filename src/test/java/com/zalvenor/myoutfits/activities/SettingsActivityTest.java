/*
 * Robolectric tests drive the Settings screen through its preference list. The first test opens
 * Settings from the main screen's toolbar menu, picks options in two list preferences, toggles a
 * third row and checks the result code, the stored preferences and the main screen's new accent
 * colour. The second checks that opening Settings without a change leaves the result cancelled.
 * Each test starts from TestSupport.setUpApp and ends by waiting for outstanding requests. The
 * helper pick opens a preference dialog and taps an option, and accent reads the colour the theme
 * resolves.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.ListView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.utilities.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.zalvenor.myoutfits.TestSupport.idleFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * From the main screen's menu the user picks pink, 14 days and no sound; Settings returns
     * RESULT_OK and the main screen comes back in pink.
     */
    @Test
    public void changesReturnOkAndMainShowsNewTheme() {
        TestSupport.signUpAnonymously();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idleFrames();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Main is paused and stopped, as when Settings covers it, so the later restart and resume
        // go through the real return path.
        mainController.pause().stop();
        // getNextStartedActivity hands back the intent the menu action started, so Settings is
        // built exactly as the menu launched it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idleFrames();

        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Rows and options are list positions: row 0 with option 1 gives the pink accent checked
        // at the end, and row 1 with option 1 gives the 14 days checked below.
        pick(list, 0, 1);
        pick(list, 1, 1);
        // Row 2 is toggled by a direct click with no dialog; the assertion below shows it turns
        // notification sound off.
        list.performItemClick(null, 2, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(14, PrefUtils.getLastWornDurationPreference(settings));
        // The default of true means a missing key also fails, so only a stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean(settings.getString(R.string.pref_allow_notification_sound_key), true));

        mainController.restart().resume();
        idleFrames();
        // A different instance shows main was rebuilt on return, which is how the new theme gets
        // applied.
        assertNotSame(main, mainController.get());
        assertEquals(settings.getResources().getColor(R.color.colorAccentPink), accent(mainController.get()));
    }

    /**
     * Opening Settings writes the defaults, which is no change: the result stays cancelled.
     */
    @Test
    public void noChangeLeavesResultCancelled() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idleFrames();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    /**
     * Opens the list preference at this row and picks the option at that one.
     */
    private static void pick(ListView list, int row, int option) {
        list.performItemClick(null, row, 0);
        idleFrames();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
        idleFrames();
    }

    private static int accent(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so data holds the final colour
        // value and can be compared with the pink resource.
        activity.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }
}
