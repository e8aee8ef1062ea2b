/*
 * Draws a bitmap as a filled circle through a shader instead of clipping the canvas.
 * onBoundsChange works out the circle and the shader's local matrix, which maps the bitmap's
 * centre square onto the circle's enclosing square. draw then only paints one circle. Until bounds
 * are set the radius is 0 and nothing shows.
 */
package com.zalvenor.myoutfits.customviews;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws a bitmap as a circle: the centre square of the bitmap, scaled to the largest
 * circle that fits the bounds.
 */
public class RoundImage extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint;
    private final BitmapShader shader;
    private float centerX;
    private float centerY;
    private float radius;

    public RoundImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The circle fits the shorter side: bounds of 100x60 at the origin give a radius of 30
        // centred at (50, 30).
        int diameter = Math.min(bounds.width(), bounds.height());
        centerX = bounds.exactCenterX();
        centerY = bounds.exactCenterY();
        radius = diameter / 2f;

        // Scale the bitmap's centre square onto the circle's square.
        int bitmapSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Example: a 400x300 bitmap has a side of 300, so a diameter of 60 gives a scale of 0.2.
        float scale = (float) diameter / bitmapSide;
        Matrix matrix = new Matrix();
        // The order matters: first shift the centre square to the origin (here by -50, 0), then
        // scale it, then move it to the circle's top-left corner (here 20, 0), so the scaling does
        // not also scale the final offset.
        matrix.setTranslate(-(bitmap.getWidth() - bitmapSide) / 2f, -(bitmap.getHeight() - bitmapSide) / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(centerX - radius, centerY - radius);
        // The shader keeps this matrix, and later draws use it until the bounds change again.
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go to the paint that carries the shader, so they apply to the
        // whole circle.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the circle is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The drawn circle comes from the bitmap's centre square, so that square is the natural size.
     */
    @Override
    public int getIntrinsicWidth() {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public int getIntrinsicHeight() {
        // Same value as the width, so the drawable reports a square natural size.
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }
}
