package com.zalvenor.myoutfits.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zalvenor.myoutfits.global.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cropping and saving of outfit and profile images
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();
    private static final int JPEG_QUALITY = 90;

    /**
     * Decodes the image at the uri and cuts from its centre the largest region with the aspect
     * ratio of width:height, scaled to exactly width x height pixels.
     * @return the cropped bitmap, or null when the uri cannot be read or decoded
     */
    public static Bitmap getCroppedImage(Context context, Uri uri, int width, int height) {
        Bitmap croppedImage = null;
        try {
            // First pass reads only the size, so the full decode can be subsampled.
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            decodeImage(context, uri, boundsOptions);

            if (boundsOptions.outWidth > 0 && boundsOptions.outHeight > 0) {
                Rect cropRegion = getCenterCropRegion(boundsOptions.outWidth, boundsOptions.outHeight, width, height);

                // Halve the decoded size while the crop region still holds at least the asked pixels.
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = 1;
                while (cropRegion.width() / (decodeOptions.inSampleSize * 2) >= width
                        && cropRegion.height() / (decodeOptions.inSampleSize * 2) >= height) {
                    decodeOptions.inSampleSize *= 2;
                }

                Bitmap sourceImage = decodeImage(context, uri, decodeOptions);
                if (sourceImage != null) {
                    croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(croppedImage);
                    canvas.drawBitmap(sourceImage,
                            getCenterCropRegion(sourceImage.getWidth(), sourceImage.getHeight(), width, height),
                            new Rect(0, 0, width, height),
                            new Paint(Paint.FILTER_BITMAP_FLAG));
                    sourceImage.recycle();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read image " + uri, e);
        }
        return croppedImage;
    }

    /**
     * Writes the bitmap as a JPEG file into the app's own pictures folder on the external storage
     * (Pictures/MyOutfits under the app's external files dir, which needs no permission from API
     * 19 on). The file is meant to be uploaded and then removed with
     * FileUtils.deleteFileFromMediaStore.
     * @return the file uri of the written image, or null when the bitmap is null or the file could
     * not be written
     */
    public static Uri saveImageToMediaStoreAndGetUri(Context context, Bitmap bitmap) {
        Uri imageUri = null;
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (bitmap != null && picturesDir != null) {
            File appPicsDir = new File(picturesDir, Constants.APP_PICS_DIR_NAME);
            // mkdirs returns false when the folder already exists, hence the isDirectory check.
            if (appPicsDir.mkdirs() || appPicsDir.isDirectory()) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                try {
                    // createTempFile keeps two images saved in the same second apart.
                    File imageFile = File.createTempFile(Constants.PICS_NAME_PREFIX + timeStamp + "_", ".jpg", appPicsDir);
                    OutputStream outputStream = new FileOutputStream(imageFile);
                    boolean written;
                    try {
                        written = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
                    } finally {
                        outputStream.close();
                    }
                    if (written) {
                        imageUri = Uri.fromFile(imageFile);
                    } else {
                        imageFile.delete();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Could not save image", e);
                }
            }
        }
        return imageUri;
    }

    /**
     * @return the largest region centred in a sourceWidth x sourceHeight image whose aspect ratio
     * is width:height
     */
    private static Rect getCenterCropRegion(int sourceWidth, int sourceHeight, int width, int height) {
        int regionWidth = sourceWidth;
        int regionHeight = sourceHeight;
        if ((long) sourceWidth * height > (long) sourceHeight * width) {
            // Source is wider than asked: keep the full height, cut the sides.
            regionWidth = Math.max(1, Math.round((float) sourceHeight * width / height));
        } else {
            // Source is taller than asked: keep the full width, cut top and bottom.
            regionHeight = Math.max(1, Math.round((float) sourceWidth * height / width));
        }
        int left = (sourceWidth - regionWidth) / 2;
        int top = (sourceHeight - regionHeight) / 2;
        return new Rect(left, top, left + regionWidth, top + regionHeight);
    }

    private static Bitmap decodeImage(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            inputStream.close();
        }
    }
}
