package com.zalvenor.myoutfits.utilities;

import android.content.Context;

import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.global.MyOutfits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule (mute / unmute, muted list): muting appends to the comma list without a duplicate check;
     * unmuting removes the first exact match, a lone id ignoring case, and leaves the list as it
     * is for an absent id.
     */
    @Test
    public void mutedListAddsAndRemoves() {
        Context ctx = MyOutfits.getContext();
        PrefUtils.removeMutedUserId(ctx, "3");
        assertEquals("", PrefUtils.getMutedUserIds(ctx));

        PrefUtils.addMutedUserId(ctx, "3");
        PrefUtils.addMutedUserId(ctx, "7");
        PrefUtils.addMutedUserId(ctx, "3");
        assertEquals("3,7,3", PrefUtils.getMutedUserIds(ctx));

        PrefUtils.removeMutedUserId(ctx, "3");
        assertEquals("7,3", PrefUtils.getMutedUserIds(ctx));
        PrefUtils.removeMutedUserId(ctx, "9");
        assertEquals("7,3", PrefUtils.getMutedUserIds(ctx));

        PrefUtils.setMutedUserIds(ctx, "Ab");
        PrefUtils.removeMutedUserId(ctx, "aB");
        assertEquals("", PrefUtils.getMutedUserIds(ctx));
    }
}
