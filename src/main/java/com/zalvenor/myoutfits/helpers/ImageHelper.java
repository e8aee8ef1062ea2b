package com.zalvenor.myoutfits.helpers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.zalvenor.myoutfits.volley.RestManager;
import com.zalvenor.myoutfits.volley.UploadImageRequest;

public class ImageHelper {

    /**
     * Creates a UploadImageRequest to upload the image located at the specified uri to our image server and calls the response and error listener accordingly
     */
    public static void uploadImage(Uri uri, Response.Listener<String> responseListener, Response.ErrorListener errorListener, String tag) {
        // The tag is handed to RestManager along with the request.
        UploadImageRequest uploadImageRequest = new UploadImageRequest(uri, responseListener, errorListener);
        RestManager.getInstance().addToRequestQueue(uploadImageRequest, tag);
    }

    /**
     * Creates a Volley ImageRequest that loads the image at the given url, center cropped
     */
    public static void getImage(String imageUrl, Response.Listener<Bitmap> responseListener, Response.ErrorListener errorListener, String tag) {
        Log.d("getImageUrl", imageUrl);
        // A max width and height of 0 make Volley decode at full size, so the scale type has no
        // effect. The null decode config leaves the bitmap format to Volley's default.
        ImageRequest imageRequest = new ImageRequest(imageUrl, responseListener, 0, 0, ImageView.ScaleType.CENTER_CROP, null, errorListener);
        RestManager.getInstance().addToRequestQueue(imageRequest, tag);
    }
}
