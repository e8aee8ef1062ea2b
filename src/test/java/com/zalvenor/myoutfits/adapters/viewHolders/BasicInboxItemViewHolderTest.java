package com.zalvenor.myoutfits.adapters.viewHolders;

import android.view.LayoutInflater;
import android.widget.TextView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.MyProfileActivity;
import com.zalvenor.myoutfits.database.dataobjects.InboxItem;
import com.zalvenor.myoutfits.enums.InboxItemType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * Rules of the inbox rows that the inbox screen's own test items do not reach.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicInboxItemViewHolderTest {

    private MyProfileActivity activity;
    private BasicInboxItemViewHolder holder;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        holder = new BasicInboxItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_item_inbox, null), activity);
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * Comment rows name the last commenter plus the others: two read "and 1 other", more read
     * "and N others" (amount - 1); an unknown type has no text.
     */
    @Test
    public void commentRowsCountTheOtherCommenters() {
        assertEquals("Kim and 1 other commented on your outfit", message(InboxItemType.NEW_OUTFIT_COMMENT, 2));
        assertEquals("Kim and 4 others commented on your outfit", message(InboxItemType.NEW_OUTFIT_COMMENT, 5));
        assertEquals("", message(InboxItemType.CUSTOM, 1));
    }

    /**
     * A like whose photo is no longer on the device tells so instead of opening it.
     */
    @Test
    public void likeOfPhotoNotOnDeviceShowsToast() {
        holder.populate(new InboxItem(1L, true, InboxItemType.NEW_OUTFIT_LIKE, 3, "", null, null,
                System.currentTimeMillis() / 1000, 424242L, null));
        holder.getView().performClick();
        assertEquals(activity.getString(R.string.error_photo_not_available_anymore), ShadowToast.getTextOfLatestToast());
    }

    private String message(InboxItemType type, int amount) {
        holder.populate(new InboxItem(1L, true, type, amount, "Kim", null, null,
                System.currentTimeMillis() / 1000, 1L, null));
        return ((TextView) holder.getView().findViewById(R.id.textViewMessage)).getText().toString();
    }
}
