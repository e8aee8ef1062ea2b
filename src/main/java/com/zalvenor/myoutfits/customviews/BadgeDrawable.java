package com.zalvenor.myoutfits.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Badge layer of a menu icon: a small red circle in the icon's top right corner with a short text
 * (the count) in its middle. Nothing is drawn while the badge is disabled.
 */
public class BadgeDrawable extends Drawable {

    private static final float TEXT_SIZE_SP = 9f;

    private final Paint badgePaint;
    private final Paint textPaint;
    private final Rect textBounds = new Rect();

    private String text = "";
    private boolean enabled = false;

    public BadgeDrawable(Context context) {
        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.RED);
        badgePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void draw(Canvas canvas) {
        if (!enabled) {
            return;
        }

        // The circle takes a quarter of the icon's width or height, whichever is larger, as
        // radius and sits in the top right corner.
        Rect bounds = getBounds();
        float radius = Math.max(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);

        // Centre the text vertically on the circle by its measured bounds.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float textBaseline = centerY + textBounds.height() / 2f - textBounds.bottom;
        canvas.drawText(text, centerX, textBaseline, textPaint);
    }

    /**
     * Sets the text shown in the badge (the count)
     */
    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    /**
     * A disabled badge draws nothing
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        badgePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
