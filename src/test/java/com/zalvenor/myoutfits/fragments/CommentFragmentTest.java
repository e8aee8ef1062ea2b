/*
 * Drives CommentFragment through whole user flows against the server: signing up or in as
 * different users, opening the comments panel, clicking rows, option dialogs and the add dialog,
 * then waiting until the server's comment or muted lists match. The private helpers below find the
 * fragment by its simple class name tag, unwrap the list's adapter and open a row's options
 * dialog. tearDown waits for pending requests so one test's calls do not run into the next.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zalvenor.myoutfits.PublicOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.InboxActivity;
import com.zalvenor.myoutfits.activities.MyProfileActivity;
import com.zalvenor.myoutfits.entities.OutfitComment;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * A guest is sent to My Profile to register; a registered user pages the comments, adds
     * one on top, likes one and deletes their own.
     */
    @Test
    public void guestRegistersThenCommenterPagesAddsLikesAndDeletes() {
        // Eleven comments are posted before the viewer signs up, one more than the ten the list
        // must hold after its first load, so "load more" has exactly one left to bring.
        final long outfitId = PublicOutfits.newOwner("Gus", 1).outfitIds.get(0);
        for (int i = 0; i < 11; i++) {
            // A fresh final local on each pass lets the lambda capture the text.
            final String text = "c" + i;
            TestSupport.call(l -> RestManager.getInstance().addOutfitComment(l, outfitId, text));
        }
        // An anonymous sign-up without the registered flag makes the viewer a guest, so the
        // comment button asks them to register instead of opening the add dialog.
        TestSupport.signUpAnonymously();
        FragmentActivity photo = PublicOutfits.view(outfitId);
        CommentFragment comments = open(photo);
        TextView add = (TextView) comments.getView().findViewById(R.id.btnComment);
        assertEquals(photo.getString(R.string.btn_register_to_comment), add.getText().toString());
        add.performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
        // Idling the main looper lets the fragment's removal run before the check that the
        // comments fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(photo.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getSimpleName()));

        // Only the local registered flag changes; the same anonymous account then counts as
        // registered, and the panel is opened afresh.
        PrefUtils.setDidRegisterUser(MyOutfits.getContext(), true);
        comments = open(photo);
        final ListView list = list(comments);
        // getAdapter is null until the first batch arrives, so it is checked before counting.
        TestSupport.idleUntil(() -> list.getAdapter() != null && comments(list).getCount() == 10);
        footer(list).findViewById(R.id.textViewLoadMoreComments).performClick();
        TestSupport.idleUntil(() -> comments(list).getCount() == 11);
        // A set of the eleven ids proves that the second load added a new comment rather than
        // repeating one from the first page.
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 11; i++) {
            ids.add(comment(list, i).getCommentId());
        }
        assertEquals(11, ids.size());

        comments.getView().findViewById(R.id.btnComment).performClick();
        Dialog addDialog = ShadowDialog.getLatestDialog();
        ((EditText) addDialog.findViewById(R.id.editTextAddComment)).setText("Lovely");
        addDialog.findViewById(R.id.btnComment).performClick();
        // Twelve is the eleven earlier comments plus the new one; the local top row and the
        // server's first comment must both be the new one, so new comments go on top in both
        // places.
        TestSupport.idleUntil(() -> comments(list).getCount() == 12);
        assertFalse(addDialog.isShowing());
        final long mine = comment(list, 0).getCommentId();
        assertEquals(mine, serverComments(outfitId).get(0).getAsJsonObject().get("comment_id").getAsLong());
        // My comment in a row that showed Gus's: my own picture opens no profile.
        View recycled = comments(list).getView(1, null, list);
        // Passing position 1's row as convertView reuses a row bound to another commenter, so a
        // click listener left from that binding would open a profile dialog.
        comments(list).getView(0, recycled, list).findViewById(R.id.imageViewCommenter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(photo.getSupportFragmentManager().findFragmentByTag(UserProfileDialogFragment.class.getSimpleName()));

        // The like on the comment at position 1 is confirmed on the server through did_like on the
        // second item of its list.
        comments(list).getView(1, null, list).findViewById(R.id.imageViewLiked).performClick();
        TestSupport.idleUntil(() -> serverComments(outfitId).get(1).getAsJsonObject().get("did_like").getAsBoolean());

        // Item 0 in the options of one's own comment deletes it at once: the count drops from 12
        // to 11 locally, then the server's top comment changes away from mine.
        options(list, 0).getListView().performItemClick(null, 0, 0);
        assertEquals(11, comments(list).getCount());
        TestSupport.idleUntil(() -> serverComments(outfitId).get(0).getAsJsonObject().get("comment_id").getAsLong() != mine);
    }

    /**
     * The owner opens the comments from the inbox by outfit id, mutes and unmutes the
     * commenter, deletes the comment and blocks them; the blocked user's next comment is refused.
     */
    @Test
    public void ownerFromInboxMutesDeletesAndBlocks() {
        // Hal owns the outfit; commenter holds the anonymous user's credentials, and its first
        // element is compared as a user id string with the muted ids.
        PublicOutfits owner = PublicOutfits.newOwner("Hal", 1);
        final long outfitId = owner.outfitIds.get(0);
        final String[] commenter = TestSupport.signUpAnonymously();
        TestSupport.call(l -> RestManager.getInstance().addOutfitComment(l, outfitId, "Hello"));
        TestSupport.signIn(owner.credentials);
        // A muted list holding a longer id that contains the commenter's id.
        PrefUtils.setMutedUserIds(MyOutfits.getContext(), "1" + commenter[0] + ",2" + commenter[0]);

        // The inbox lists the new comment; tapping its first item opens the comments fragment on
        // the inbox itself, found under the same tag.
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        final RecyclerView items = (RecyclerView) inbox.findViewById(R.id.recyclerInboxItems);
        TestSupport.idleUntil(() -> items.getChildCount() > 0);
        items.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = list(comments(inbox));
        TestSupport.idleUntil(() -> list.getAdapter() != null && comments(list).getCount() == 1);

        AlertDialog options = options(list, 0);
        // Item 1 of the options toggles mute; it still reads "mute" although the local list holds
        // longer ids containing the commenter's, so only a whole id counts as muted.
        assertEquals(inbox.getString(R.string.btn_mute_notifications), options.getListView().getAdapter().getItem(1).toString());
        options.getListView().performItemClick(null, 1, 1);
        // Each toggle waits for the server's muted list to change before the dialog is reopened
        // and its label is checked again.
        TestSupport.idleUntil(() -> mutedOnServer().contains(commenter[0]));
        options = options(list, 0);
        assertEquals(inbox.getString(R.string.btn_unmute_notifications), options.getListView().getAdapter().getItem(1).toString());
        options.getListView().performItemClick(null, 1, 1);
        TestSupport.idleUntil(() -> !mutedOnServer().contains(commenter[0]));

        // On another user's comment, item 0 opens a delete dialog instead of deleting at once;
        // choosing delete-and-block and pressing Done removes the row locally straight away, then
        // from the server.
        options(list, 0).getListView().performItemClick(null, 0, 0);
        Dialog delete = ShadowDialog.getLatestDialog();
        delete.findViewById(R.id.radioGroupDeleteCommentOptionDeleteAndBlock).performClick();
        delete.findViewById(R.id.btnDone).performClick();
        assertEquals(0, comments(list).getCount());
        TestSupport.idleUntil(() -> serverComments(outfitId).size() == 0);

        // Back as the blocked commenter, now marked registered, a new comment is refused: the add
        // dialog closes, the cannot-comment toast shows and the server still holds no comment.
        TestSupport.signIn(commenter);
        PrefUtils.setDidRegisterUser(MyOutfits.getContext(), true);
        FragmentActivity photo = PublicOutfits.view(outfitId);
        open(photo).getView().findViewById(R.id.btnComment).performClick();
        final Dialog addDialog = ShadowDialog.getLatestDialog();
        ((EditText) addDialog.findViewById(R.id.editTextAddComment)).setText("Again");
        addDialog.findViewById(R.id.btnComment).performClick();
        TestSupport.idleUntil(() -> !addDialog.isShowing());
        assertEquals(photo.getString(R.string.message_cannot_comment), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverComments(outfitId).size());
    }

    /**
     * Rule: a comment that comes without its liked flag and commenter is listed, not liked and
     * without options.
     */
    @Test
    public void commentWithoutLikedFlagOrCommenterIsListed() throws IOException {
        // The canned reply is set only after the photo screen is open, so the comments list gets a
        // comment without did_like or commenter; setServerReachable(true) in finally returns later
        // code to the reachable server.
        FragmentActivity photo = PublicOutfits.view(PublicOutfits.newOwner("Ivo", 1).outfitIds.get(0));
        TestSupport.answerEveryRequest("{\"more_comments\":false,\"comments\":[{\"comment_id\":1,\"comment\":\"Hi\"}]}");
        try {
            final ListView list = list(open(photo));
            TestSupport.idleUntil(() -> list.getAdapter() != null);
            TestSupport.idleFrames();
            View row = comments(list).getView(0, null, list);
            assertEquals("Hi", ((TextView) row.findViewById(R.id.textViewComment)).getText().toString());
            // With no commenter the more-options icon is gone, so no options dialog can open for
            // this row.
            assertEquals(View.GONE, row.findViewById(R.id.imageViewMoreOptions).getVisibility());
        } finally {
            TestSupport.setServerReachable(true);
        }
    }

    /**
     * Clicking the comments layout adds the fragment; idling lets that transaction run before it
     * is looked up by tag.
     */
    private static CommentFragment open(FragmentActivity photo) {
        photo.findViewById(R.id.layoutComments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return comments(photo);
    }

    private static CommentFragment comments(FragmentActivity activity) {
        return (CommentFragment) activity.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getSimpleName());
    }

    private static ListView list(CommentFragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.listViewComments);
    }

    /**
     * The ListView's adapter wraps the comments adapter together with the load-more footer, so
     * unwrapping it gives counts and positions of comments only.
     */
    private static ListAdapter comments(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static OutfitComment comment(ListView list, int position) {
        return (OutfitComment) comments(list).getItem(position);
    }

    /**
     * The last position of the wrapping adapter is the footer, which holds the load-more text.
     */
    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /**
     * Builds a fresh row view for the position and clicks its more-options icon; the newest dialog
     * is that row's options list.
     */
    private static AlertDialog options(ListView list, int position) {
        comments(list).getView(position, null, list).findViewById(R.id.imageViewMoreOptions).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fetches the outfit's comments from the server, passing null as the last argument; index 0 is
     * compared with the list's top comment above.
     */
    private static JsonArray serverComments(long outfitId) {
        return TestSupport.call(l -> RestManager.getInstance().getCommentsForOutfit(l, outfitId, null))
                .getAsJsonObject().getAsJsonArray("comments");
    }

    /**
     * Collects the server's muted user ids as strings so they compare directly with commenter[0].
     */
    private static Set<String> mutedOnServer() {
        Set<String> ids = new HashSet<>();
        for (JsonElement id : TestSupport.call(l -> RestManager.getInstance().getMutedUserList(l))
                .getAsJsonObject().getAsJsonArray("user_ids")) {
            ids.add(id.getAsString());
        }
        return ids;
    }
}
