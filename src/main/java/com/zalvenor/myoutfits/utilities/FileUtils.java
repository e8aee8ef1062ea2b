package com.zalvenor.myoutfits.utilities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.zalvenor.myoutfits.global.MyOutfits;

import java.io.File;

/**
 * Helpers for the external storage and for the files behind image uris
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * @return true when the external storage is mounted with write access
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true when the external storage is mounted, writable or read only
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return the file system path of a file uri, or the path the MediaStore keeps for a content
     * uri; null when the uri's provider gives no path (e.g. a FileProvider uri)
     */
    public static String getRealPathFromURI(Uri uri) {
        String path = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = MyOutfits.getContext().getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // Providers other than the MediaStore leave the unknown DATA column out.
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Deletes the image behind the uri: a MediaStore content uri through its provider, which also
     * removes the file, and a file uri (as ImageUtils.saveImageToMediaStoreAndGetUri returns) by
     * deleting the file itself.
     */
    public static void deleteFileFromMediaStore(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            MyOutfits.getContext().getContentResolver().delete(uri, null, null);
        } else {
            String path = getRealPathFromURI(uri);
            if (path != null && !new File(path).delete()) {
                Log.w(TAG, "Could not delete file " + path);
            }
        }
    }
}
