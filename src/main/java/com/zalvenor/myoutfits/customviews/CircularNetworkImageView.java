package com.zalvenor.myoutfits.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that shows its image (the loaded one or the default) as a circle: the image is
 * centre-cropped to a square and drawn round inside the view's padding.
 */
public class CircularNetworkImageView extends NetworkImageView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The current drawable is drawn into this square bitmap, which the paint's shader then paints
     * as a circle. It is only made anew when the view's size changes.
     */
    private Bitmap squareBitmap;
    private Canvas squareCanvas;

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int diameter = Math.min(contentWidth, contentHeight);
        if (drawable == null || diameter <= 0) {
            return;
        }

        if (squareBitmap == null || squareBitmap.getWidth() != diameter) {
            squareBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            squareCanvas = new Canvas(squareBitmap);
            circlePaint.setShader(new BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        squareBitmap.eraseColor(Color.TRANSPARENT);

        // Centre-crop the drawable into the square. A drawable with no size of its own fills it.
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            drawableWidth = diameter;
            drawableHeight = diameter;
        }
        float scale = Math.max((float) diameter / drawableWidth, (float) diameter / drawableHeight);
        int scaledWidth = Math.round(drawableWidth * scale);
        int scaledHeight = Math.round(drawableHeight * scale);
        int left = (diameter - scaledWidth) / 2;
        int top = (diameter - scaledHeight) / 2;

        // The ImageView keeps its own bounds on the drawable, so they are put back after drawing.
        Rect viewBounds = drawable.copyBounds();
        drawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
        drawable.draw(squareCanvas);
        drawable.setBounds(viewBounds);

        float radius = diameter / 2f;
        canvas.save();
        canvas.translate(getPaddingLeft() + (contentWidth - diameter) / 2f, getPaddingTop() + (contentHeight - diameter) / 2f);
        canvas.drawCircle(radius, radius, radius, circlePaint);
        canvas.restore();
    }
}
