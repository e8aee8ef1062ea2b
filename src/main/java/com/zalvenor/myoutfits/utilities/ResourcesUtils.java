/*
 * Resolves colors and drawables from the current theme and maps the user's chosen app color to an
 * accent color, which NotificationUtils uses for the LED and icon tint.
 */
package com.zalvenor.myoutfits.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.util.TypedValue;

import com.zalvenor.myoutfits.R;

public class ResourcesUtils {

    @ColorInt
    public static int getAttributedColor(Context ctx, int attr) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows references, so an attribute pointing at a color resource still
        // leaves the final color int in data.
        ctx.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    public static Drawable getAttributedResource(Context ctx, int attr) {
        TypedArray typedArray = ctx.getTheme().obtainStyledAttributes(new int[] { attr });
        // Index 0 is the only requested attribute; 0 comes back when the theme does not define it.
        int attributeResourceId = typedArray.getResourceId(0, 0);
        Drawable drawable = ctx.getResources().getDrawable(attributeResourceId);
        // TypedArray instances are pooled, so each one is recycled once read.
        typedArray.recycle();
        return drawable;
    }

    public static int getColorAccent(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String style = sharedPref.getString(ctx.getString(R.string.pref_app_theme_color_key),
                ctx.getString(R.string.pref_app_theme_color_def_value));
        // Compared ignoring case against the pink, blue and green options; any other value falls
        // through to purple.
        return style.equalsIgnoreCase(ctx.getString(R.string.pref_app_theme_color_option_pink)) ?
                ctx.getResources().getColor(R.color.colorAccentPink) :
                style.equalsIgnoreCase(ctx.getString(R.string.pref_app_theme_color_option_blue)) ?
                        ctx.getResources().getColor(R.color.colorAccentBlue) :
                        style.equalsIgnoreCase(ctx.getString(R.string.pref_app_theme_color_option_green)) ?
                                ctx.getResources().getColor(R.color.colorAccentGreen) :
                                ctx.getResources().getColor(R.color.colorAccentPurple);
    }
}
