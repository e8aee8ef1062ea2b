/*
 * Activity of the small working replacement for the image cropper library (not served by any
 * registry). It shows nothing: on create it decodes the given image, cuts the largest centred
 * rectangle of the asked aspect ratio, scales it up if it is smaller than the asked minimum size,
 * writes it as a JPEG to the cache dir and finishes with RESULT_OK and the file's Uri. An image
 * that cannot be read or written finishes it with RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final String TAG = CropImageActivity.class.getSimpleName();
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE_URI);
        try {
            Uri result = crop(source,
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0),
                    intent.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0),
                    intent.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0));
            Intent data = new Intent();
            data.putExtra(CropImage.EXTRA_RESULT_URI, result);
            setResult(RESULT_OK, data);
        } catch (IOException e) {
            Log.e(TAG, "Cannot crop " + source, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri crop(Uri source, int aspectX, int aspectY, int minWidth, int minHeight) throws IOException {
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            image = BitmapFactory.decodeStream(in);
        }
        if (image == null) {
            throw new IOException("Not a readable image");
        }

        // The largest rectangle of aspectX:aspectY that fits, centred; the whole image when no
        // ratio was asked.
        int width = image.getWidth();
        int height = image.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

        // Scaled up by one factor for both sides, so the ratio stays and both reach the minimum.
        double scale = Math.max((double) minWidth / cropWidth, (double) minHeight / cropHeight);
        if (scale > 1) {
            cropped = Bitmap.createScaledBitmap(cropped,
                    (int) Math.ceil(cropWidth * scale), (int) Math.ceil(cropHeight * scale), true);
        }

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
        return Uri.fromFile(file);
    }
}
