/*
 * Tests the user-profile dialog opened from the public-photo screen, under Robolectric, with data
 * stored on the server. Each test creates an owner with public outfits through PublicOutfits and
 * signs a second anonymous user in. It then opens the photo screen and clicks through to the
 * dialog. It waits on loads with TestSupport.idleUntil before asserting on views, dialogs, started
 * intents or the owner's profile as read back from the server. tearDown waits for outstanding
 * requests so one test's web calls don't finish inside the next.
 */
package com.zalvenor.myoutfits.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvenor.myoutfits.PublicOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.UserGalleryActivity;
import com.zalvenor.myoutfits.activities.ViewPublicPhotoActivity;
import com.zalvenor.myoutfits.entities.User;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.volley.RestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserProfileDialogFragmentTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * The owner's profile loads; follow and unfollow reach the server, the follow popup
     * shows only until "got it"; browse photos opens the owner's gallery.
     */
    @Test
    public void followsUnfollowsAndBrowsesPhotos() {
        // Creates an owner with one public outfit. outfitIds supplies the photo to open, and
        // credentials[0] is later matched against the user handed to the gallery.
        final PublicOutfits owner = PublicOutfits.newOwner("Dana", 1);
        // Signs the viewer in as a separate account before the photo screen opens, so the profile
        // shown belongs to someone else.
        TestSupport.signUpAnonymously();
        ViewPublicPhotoActivity photo = PublicOutfits.view(owner.outfitIds.get(0));
        photo.findViewById(R.id.layoutBtnViewProfile).performClick();
        // Runs queued main-thread work so the fragment transaction started by the click is
        // committed before findFragmentByTag looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by a tag equal to its class's simple name.
        final View view = photo.getSupportFragmentManager()
                .findFragmentByTag(UserProfileDialogFragment.class.getSimpleName()).getView();
        // The details load asynchronously and the layout turns visible only once they arrive, so
        // the text assertions must wait for it.
        TestSupport.idleUntil(() -> view.findViewById(R.id.layoutUserDetails).getVisibility() == View.VISIBLE);
        assertEquals("Dana", text(view, R.id.textViewUserName));
        assertEquals("1 public photos", text(view, R.id.textViewPublicPhotos));

        view.findViewById(R.id.btnFollow).performClick();
        // Asserted straight after the click without idling, so the follower count must change on
        // the click itself, before the server call completes.
        assertEquals("1 followers", text(view, R.id.textViewFollowers));
        // The first follow opens an AlertDialog with the follow-user title. Its positive button is
        // the "got it" that keeps it from appearing again.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(photo.getString(R.string.dialog_follow_user_title), text(popup.getWindow().getDecorView(), R.id.alertTitle));
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the owner's profile on the server until the follow is recorded.
        TestSupport.idleUntil(() -> PublicOutfits.profile(owner.userId()).get("is_following").getAsBoolean());

        // Before each later click, 1.5 seconds of main-looper time pass, so delayed work posted by
        // the previous click has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        view.findViewById(R.id.btnFollow).performClick();
        // Unfollowing puts the follow label back on the button at once.
        assertEquals(photo.getString(R.string.btn_follow), text(view, R.id.btnFollow));
        TestSupport.idleUntil(() -> PublicOutfits.profile(owner.userId()).get("followers").getAsInt() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        view.findViewById(R.id.btnFollow).performClick();
        // After "got it", following again opens no new dialog, so the latest dialog is still the
        // first popup.
        assertSame(popup, ShadowDialog.getLatestDialog());

        view.findViewById(R.id.btnBrowsePhotos).performClick();
        // Browse photos starts the gallery with the owner's User serialized under EXTRA_USER.
        Intent next = shadowOf(photo).getNextStartedActivity();
        assertEquals(UserGalleryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(owner.credentials[0], ((User) next.getSerializableExtra(UserGalleryActivity.EXTRA_USER)).getUserId());
    }

    /**
     * Rule: made again with their screen (rotation), the profile dialog shows the same
     * user and the comments dialog the same outfit's comments.
     */
    @Test
    public void dialogsMadeAgainKeepTheirUserAndOutfit() {
        // The comment is posted before the viewer signs up, so the outfit has exactly one comment
        // to expect after recreation.
        final long outfitId = PublicOutfits.newOwner("Finn", 1).outfitIds.get(0);
        TestSupport.call(l -> RestManager.getInstance().addOutfitComment(l, outfitId, "Mine"));
        TestSupport.signUpAnonymously();
        // The screen is built from an explicit intent carrying the outfit, which recreate() reuses
        // when it rebuilds the activity.
        Intent intent = new Intent(MyOutfits.getContext(), ViewPublicPhotoActivity.class)
                .putExtra(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO, PublicOutfits.outfit(outfitId));
        ActivityController<ViewPublicPhotoActivity> controller = Robolectric.buildActivity(ViewPublicPhotoActivity.class, intent).setup();
        // Both the comments dialog and the profile dialog are opened before recreation, so both
        // must survive it.
        controller.get().findViewById(R.id.layoutComments).performClick();
        controller.get().findViewById(R.id.layoutBtnViewProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys and rebuilds the activity as on rotation. The fragment manager
        // restores both dialogs, which must rebuild their content from saved state.
        controller.recreate();

        // Read from controller.get() again, because the activity held before recreate() is the
        // destroyed instance.
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        final View profile = fragments.findFragmentByTag(UserProfileDialogFragment.class.getSimpleName()).getView();
        TestSupport.idleUntil(() -> profile.findViewById(R.id.layoutUserDetails).getVisibility() == View.VISIBLE);
        assertEquals("Finn", text(profile, R.id.textViewUserName));
        final ListView comments = (ListView) fragments.findFragmentByTag(CommentFragment.class.getSimpleName())
                .getView().findViewById(R.id.listViewComments);
        TestSupport.idleUntil(() -> comments.getAdapter() != null);
        // The list carries header views, so the comment count comes from the wrapped adapter: one
        // for the single posted comment.
        assertEquals(1, ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount());
    }

    /**
     * Assumes the id exists under view and is a TextView; otherwise the cast or getText throws.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
