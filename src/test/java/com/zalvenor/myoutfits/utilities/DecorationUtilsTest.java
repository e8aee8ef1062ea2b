/*
 * Checks the inbox icon's badge set by DecorationUtils.setBadgeCount by rendering drawables to
 * bitmaps with TestSupport.picture and comparing their pixels. The expected "9" badge is a
 * BadgeDrawable built by hand with the same text and enabled state.
 */
package com.zalvenor.myoutfits.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.customviews.BadgeDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DecorationUtilsTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule: a count above 9 shows "9"; zero hides the badge, reusing its layer.
     */
    @Test
    public void badgeShowsNineAtMostAndHidesAtZero() {
        Context context = RuntimeEnvironment.getApplication();
        LayerDrawable icon = (LayerDrawable) context.getResources().getDrawable(R.drawable.ic_inbox_badge);
        // 12 is above 9, so the badge text is capped.
        DecorationUtils.setBadgeCount(context, icon, 12);
        Drawable badge = icon.findDrawableByLayerId(R.id.ic_badge);
        BadgeDrawable nine = new BadgeDrawable(context);
        nine.setText("9");
        nine.setEnabled(true);
        assertTrue(TestSupport.picture(badge).sameAs(TestSupport.picture(nine)));

        DecorationUtils.setBadgeCount(context, icon, 0);
        // A count of zero keeps the same layer drawable instead of swapping in a new one.
        assertSame(badge, icon.findDrawableByLayerId(R.id.ic_badge));
        // A hidden badge must render like a fresh 48 by 48 ARGB_8888 bitmap, which starts fully
        // transparent.
        assertTrue(TestSupport.picture(badge).sameAs(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }
}
