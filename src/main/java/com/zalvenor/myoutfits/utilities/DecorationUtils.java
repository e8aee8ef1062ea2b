/*
 * Draws a count badge on a layered menu icon by placing a BadgeDrawable in the icon's badge layer,
 * reusing the one already there if present.
 */
package com.zalvenor.myoutfits.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.customviews.BadgeDrawable;

/**
 * Logic for setting / removing badge from menu icons
 */
public class DecorationUtils {

    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        // Counts above 9 show as 9, so 12 gives "9"; zero or a negative count hides the badge.
        if (count > 9) {
            badge.setText("9");
            badge.setEnabled(true);
        } else if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setEnabled(true);
        } else {
            badge.setEnabled(false);
        }

        // mutate keeps this change from reaching other drawables that share the icon's state.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

}
