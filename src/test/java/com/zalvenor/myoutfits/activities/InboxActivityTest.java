/*
 * Tests the inbox screen against the stub server with several anonymous users. The main test has
 * the owner publish an outfit and another user like and comment on it, then adds eleven admin
 * messages, giving 13 items. It pages through them and taps each row type. The helpers read rows
 * by adapter position and poll the server's unread count. The other tests cover a user with no
 * items and a server whose every reply is an empty JSON object.
 */
package com.zalvenor.myoutfits.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.fragments.CommentFragment;
import com.zalvenor.myoutfits.volley.RestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.OutfitsServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * 13 real items come in two pages (the second on scroll); rows per type; mark read /
     * unread reaches the server; taps open the admin message, comments, the own photo, or an error.
     */
    @Test
    public void pagesOnScrollAndOpensEachItemType() {
        String[] owner = TestSupport.signUpAnonymously();
        // The owner's public outfit; its server id is kept for the like, the comment and the final
        // intent check.
        final long outfitId = TestSupport.call(l -> RestManager.getInstance().addOutfit(l, "", OutfitAccessType.PUBLIC,
                "u", "", new ArrayList<String>())).getAsJsonObject().get("outfit_id").getAsLong();
        // A local OutfitPhoto with the same id is stored, which the likes row later opens in
        // ViewPhotoActivity.
        DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(new OutfitPhoto(outfitId));
        // A second anonymous user, named Dana, likes and comments, which gives the owner's inbox
        // its like and comment items.
        TestSupport.signUpAnonymously();
        TestSupport.call(l -> RestManager.getInstance().updateMyUserProfile(l, "Dana", null, null, null, null));
        TestSupport.call(l -> RestManager.getInstance().likeOutfit(l, outfitId, true));
        TestSupport.call(l -> RestManager.getInstance().addOutfitComment(l, outfitId, "Nice"));
        // Back as the owner: ten titled messages plus one with empty text, so with the like and
        // comment there are 13 items.
        TestSupport.signIn(owner);
        OutfitsServices services = TestSupport.server().getServices();
        for (int i = 1; i <= 10; i++) {
            services.addAdminMessage(Long.parseLong(owner[0]), "Title " + i, "Text " + i);
        }
        services.addAdminMessage(Long.parseLong(owner[0]), "No text", "");

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        final RecyclerView list = inbox.findViewById(R.id.recyclerInboxItems);
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Only a first page of 10 is loaded although 13 exist.
        assertEquals(10, list.getAdapter().getItemCount());

        // Row 0 is the last message added, whose text is empty, and tapping it gives the general
        // error toast; row 1 is "Title 10", so newer items come first.
        row(list, 0).performClick();
        assertEquals(inbox.getString(R.string.error_general), ShadowToast.getTextOfLatestToast());
        assertEquals("Message: Title 10", text(list, 1));
        row(list, 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Text 10", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same button toggles: the first tap brings the server's unread count to 10, the
        // second back to 11.
        row(list, 2).findViewById(R.id.layoutMarkAsRead).performClick();
        awaitUnreadCount(10);
        row(list, 2).findViewById(R.id.layoutMarkAsRead).performClick();
        awaitUnreadCount(11);

        // Scrolling far past the end loads the second page, which brings the count to 13.
        list.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 13);
        // A second scroll brings the new rows on screen, so findViewHolderForAdapterPosition finds
        // holders for positions 10 to 12.
        list.scrollBy(0, 100000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The last three items are matched by text, so the test does not depend on the order of
        // the like, the comment and "Title 1".
        for (int i = 10; i < 13; i++) {
            String message = text(list, i);
            if (message.equals("Dana commented on your outfit")) {
                row(list, i).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                assertNotNull(inbox.getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getSimpleName()));
            } else if (message.equals("1 new likes on your outfit")) {
                row(list, i).performClick();
                Intent next = shadowOf(inbox).getNextStartedActivity();
                assertEquals(ViewPhotoActivity.class.getName(), next.getComponent().getClassName());
                // The started intent carries the OutfitPhoto whose id is the liked outfit's.
                assertEquals(outfitId, ((OutfitPhoto) next.getSerializableExtra("EXTRA_OUTFIT_PHOTO")).getPhotoId().longValue());
            } else {
                assertEquals("Message: Title 1", message);
            }
        }
    }

    /**
     * A user without items sees the empty-inbox text.
     */
    @Test
    public void showsEmptyTextWithoutItems() {
        TestSupport.signUpAnonymously();
        final InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        TestSupport.idleUntil(() -> inbox.findViewById(R.id.textViewEmptyInbox).getVisibility() == View.VISIBLE);
    }

    /**
     * Rule: a first reply the app cannot read gives an error and the empty inbox.
     */
    @Test
    public void unreadableFirstReplyShowsEmptyInbox() throws Exception {
        TestSupport.signUpAnonymously();
        // Every request gets the empty JSON object "{}" as its reply, including the first inbox
        // load.
        TestSupport.answerEveryRequest("{}");
        try {
            final InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
            TestSupport.idleUntil(() -> inbox.findViewById(R.id.textViewEmptyInbox).getVisibility() == View.VISIBLE);
            TestSupport.idleFrames();
            assertEquals(0, ((RecyclerView) inbox.findViewById(R.id.recyclerInboxItems)).getAdapter().getItemCount());
            assertEquals(inbox.getString(R.string.error_general), ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs even if an assertion fails, so later tests get the server back.
            TestSupport.setServerReachable(true);
        }
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so callers must
        // scroll a row into view before reading it.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.textViewMessage)).getText().toString();
    }

    /**
     * Marking read is asynchronous, so the count is polled up to 50 times; starting at -1 makes
     * the loop query at least once.
     */
    private static void awaitUnreadCount(int expected) {
        int count = -1;
        for (int i = 0; i < 50 && count != expected; i++) {
            count = TestSupport.call(l -> RestManager.getInstance().getNumberOfUnreadInboxItems(l))
                    .getAsJsonObject().get("count").getAsInt();
        }
        assertEquals(expected, count);
    }
}
