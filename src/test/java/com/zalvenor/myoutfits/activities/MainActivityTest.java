/*
 * Tests the main screen started against the stub server for an anonymous user signed up in setUp.
 * The startMain helper builds the activity and idles frames so the fragments and toolbar menu are
 * in place. The tests read the screen through the tab strip, the pager and the toolbar menu.
 * Server state is prepared through RestManager calls made as other users, with a sign-in back to
 * the main user before the screen starts. The tests check the badge, saved location, muted ids and
 * version prompt.
 */
package com.zalvenor.myoutfits.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.customviews.BadgeDrawable;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.fragments.HomeFragment;
import com.zalvenor.myoutfits.fragments.PublicGalleryFragment;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static com.zalvenor.myoutfits.TestSupport.idleFrames;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The main user's credentials; index 0 is the user id, and the array is passed back to signIn
     * after acting as other users.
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
     * HomeFragment shows the My Outfits / Public Gallery tabs, and the menu leads to the inbox,
     * my profile, settings and contact us.
     */
    @Test
    public void showsTabsAndMenuLeadsToEachScreen() {
        MainActivity main = startMain();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof HomeFragment);
        // The first child of the tabs view holds one view per tab, read here by index.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("My Outfits", ((TextView) tabStrip.getChildAt(0)).getText().toString());
        assertEquals("Public Gallery", ((TextView) tabStrip.getChildAt(1)).getText().toString());
        // Tapping the second tab moves the pager to page 1, which must hold the public gallery.
        tabStrip.getChildAt(1).performClick();
        idleFrames();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerOutfitBrowser);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof PublicGalleryFragment);

        // Menu ids and expected screens are paired by index; getNextStartedActivity removes each
        // intent it returns, so each round sees only its own.
        int[] items = {R.id.action_inbox, R.id.action_my_profile, R.id.action_settings, R.id.action_contact_us};
        Class<?>[] screens = {InboxActivity.class, MyProfileActivity.class, SettingsActivity.class, ContactUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu(main).performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Rule: Home shown again (a new HomeFragment through the screen's fragment switch) has both
     * tabs in its pager.
     */
    @Test
    public void homeShownAgainHasBothTabs() {
        MainActivity main = startMain();
        // onFragmentSwitch is called directly to rebuild Home inside the same activity.
        main.onFragmentSwitch(HomeFragment.class);
        idleFrames();
        // Two pager children show that both tab pages were built again.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPagerOutfitBrowser)).getChildCount());
    }

    /**
     * The privacy policy item opens the link in a browser.
     */
    @Test
    public void privacyPolicyOpensInBrowser() {
        MainActivity main = startMain();
        menu(main).performIdentifierAction(R.id.action_privacy_policy, 0);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Constants.PRIVACY_POLICY_LINK, browser.getDataString());
    }

    /**
     * Another user's like and comment on this user's public outfit show as 2 on the inbox
     * icon.
     */
    @Test
    public void unreadInboxItemsShowAsBadge() {
        // The main user publishes a public outfit, then a second user likes and comments on it,
        // which gives two unread items.
        long outfitId = TestSupport.call(l -> RestManager.getInstance().addOutfit(l, "", OutfitAccessType.PUBLIC, "u", "t",
                Collections.<String>emptyList())).getAsJsonObject().get("outfit_id").getAsLong();
        TestSupport.signUpAnonymously();
        TestSupport.call(l -> RestManager.getInstance().likeOutfit(l, outfitId, true));
        TestSupport.call(l -> RestManager.getInstance().addOutfitComment(l, outfitId, "Nice"));
        TestSupport.signIn(user);

        final MainActivity main = startMain();
        // The reference badge is drawn with text "2" and enabled, and compared by rendered pixels
        // with the menu icon's badge layer.
        BadgeDrawable expected = new BadgeDrawable(main);
        expected.setText("2");
        expected.setEnabled(true);
        final Bitmap expectedPicture = TestSupport.picture(expected);
        TestSupport.idleUntil(() -> {
            // Frames are idled on each poll so the icon is redrawn once the unread count has
            // arrived.
            idleFrames();
            LayerDrawable icon = (LayerDrawable) menu(main).findItem(R.id.action_inbox).getIcon();
            return TestSupport.picture(icon.findDrawableByLayerId(R.id.ic_badge)).sameAs(expectedPicture);
        });
    }

    /**
     * The location service's country and city are stored in the profile once; a later start
     * does not send them again.
     */
    @Test
    public void userLocationSavedOnce() {
        final MainActivity main = startMain();
        TestSupport.idleUntil(() -> PrefUtils.getDidSaveUserLocation(main));
        long userId = Long.parseLong(user[0]);
        // The stub location service reports Portugal and Lisbon, and these reach the user's
        // profile on the server.
        assertArrayEquals(new String[]{"Portugal", "Lisbon"}, TestSupport.server().getServices().getUserLocation(userId));

        // The server location is changed to Spain, Madrid; if the next start sent the location
        // again, Portugal would come back.
        TestSupport.call(l -> RestManager.getInstance().updateMyUserProfile(l, null, null, null, "Spain", "Madrid"));
        startMain();
        TestSupport.idleUntilRequestsFinish();
        assertArrayEquals(new String[]{"Spain", "Madrid"}, TestSupport.server().getServices().getUserLocation(userId));
    }

    /**
     * The ids of the users this user muted are saved as a comma-delimited list.
     */
    @Test
    public void mutedUsersSaved() {
        // Two more users are created, then the main user signs in again to mute both.
        String first = TestSupport.signUpAnonymously()[0];
        String second = TestSupport.signUpAnonymously()[0];
        TestSupport.signIn(user);
        for (String muted : new String[]{first, second}) {
            TestSupport.call(l -> RestManager.getInstance().muteUser(l, muted, true));
        }
        final MainActivity main = startMain();
        // The saved list keeps the mute order, first then second, joined by a comma with no
        // spaces.
        TestSupport.idleUntil(() -> (first + "," + second).equals(PrefUtils.getMutedUserIds(main)));
    }

    /**
     * A newer version on the server shows a dialog naming it; the app's version is saved.
     */
    @Test
    public void newerVersionShowsDialogAndVersionIsSaved() {
        // The server's latest version, 12, is above the app's own 11; finally restores 11 so later
        // tests see no update.
        TestSupport.server().getServices().setLatestAppVersion(12);
        try {
            MainActivity main = startMain();
            // The saved version is the app's own, 11, not the server's 12.
            assertEquals(11, PrefUtils.getSavedAppVersion(main));
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertTrue(message.getText().toString().contains("(12)"));
        } finally {
            TestSupport.server().getServices().setLatestAppVersion(11);
        }
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling frames lets fragments attach and the toolbar menu fill before callers read them.
        idleFrames();
        return main;
    }

    private static Menu menu(MainActivity main) {
        // The menu items live on the toolbar, so actions are run through its Menu.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }
}
