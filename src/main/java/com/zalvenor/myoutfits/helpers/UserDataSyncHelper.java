/*
 * Copies every locally stored tag and outfit photo to the server in three stages, reporting
 * progress from 0 to 100 through an UploadListener. syncUserData sends all tags first (progress
 * 10); an auth failure there stops everything, and any other outcome moves on. Each photo then has
 * a thumbnail and then a full-size crop uploaded in a chain of callbacks (up to 70). Shared
 * counters, updated in synchronized methods, start the outfit stage once every photo has reported.
 * That stage reads the database again and posts one private outfit per remaining photo (up to 100)
 * before onUploadFinished.
 */
package com.zalvenor.myoutfits.helpers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.FileUtils;
import com.zalvenor.myoutfits.utilities.ImageUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UserDataSyncHelper {
    private static final String TAG = UserDataSyncHelper.class.getSimpleName();
    /**
     * Receives progress, the final result or the early auth failure; it is called from network
     * callbacks and also from the upload thread, so it may run off the main thread.
     */
    private UploadListener listener;

    // Upload numbers to keep track of the finish state on all of the upload requests
    private int numberOfImagesToUpload;
    /**
     * Set only when the outfit stage starts; it is the divisor for that stage's progress and its
     * completion threshold.
     */
    private int numberOfOutfitsToUpload;
    /**
     * Each counter is changed only inside synchronized methods, so the sum read there matches the
     * increment just made.
     */
    private AtomicInteger numberOfSuccessfulImageUploads = new AtomicInteger(0);
    private AtomicInteger numberOfFailedImageUploads = new AtomicInteger(0);
    private AtomicInteger numberOfSuccessfulOutfitUploads = new AtomicInteger(0);
    private AtomicInteger numberOfFailedOutfitUploads = new AtomicInteger(0);

    /**
     * Counts photos now for the image stage's progress divisor and completion threshold;
     * UploadPhotosRunnable reads the list again when it is created.
     */
    public UserDataSyncHelper(UploadListener listener) {
        this.listener = listener;
        List<OutfitPhoto> allMyOutfits = DbManager.getInstance().getOutfitPhotoRepo().getAllOutfitPhotos();
        numberOfImagesToUpload = allMyOutfits.size();
    }

    /**
     * This function syncs all of the saved tags and then uploads all of the photos
     */
    public void syncUserData() {
        // Tags go in one request. A server failure still proceeds to photos, so a tag error never
        // blocks the upload; only onAuthFailure ends the sync, through onUploadFailed and without
        // onUploadFinished.
        List<Tag> myTags = DbManager.getInstance().getTagRepo().getAllTags();
        RestManager.getInstance().addSeveralTags(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                listener.updateUploadProgress(10);
                uploadAllPhotos();
            }

            @Override
            public void onServerFailure() {
                listener.updateUploadProgress(10);
                uploadAllPhotos();
            }

            @Override
            public void onAuthFailure() {
                listener.onUploadFailed();
            }
        }, myTags);
    }

    /**
     * Crops and uploads the thumbnail and full image of every saved photo, on a thread of its own.
     */
    private void uploadAllPhotos() {
        // Cropping and saving the thumbnails happens on this new thread; the full-size crops
        // happen later, inside the thumbnail response callbacks.
        new Thread(new UploadPhotosRunnable()).start();
    }

    private class UploadPhotosRunnable implements Runnable {
        private List<OutfitPhoto> allMyOutfits;

        UploadPhotosRunnable() {
            // The photo list is read when the runnable is built, before the thread starts.
            allMyOutfits = DbManager.getInstance().getOutfitPhotoRepo().getAllOutfitPhotos();
        }

        @Override
        public void run() {
            // Every path below ends in exactly one addSuccessfulImageUpload or
            // addFailedImageUpload call per photo, which the completion count depends on. With no
            // photo, the photo stage is complete at once.
            if (allMyOutfits.isEmpty()) {
                checkImageUploadCompletion();
            }
            for (final OutfitPhoto photo : allMyOutfits) {
                // Retry with the decoded path if the stored one can't be read
                Uri tempThumbnailUri = getCroppedPhotoUri(Uri.fromFile(new File(photo.getUri())), Constants.THUMBNAIL_WIDTH, Constants.THUMBNAIL_HEIGHT);
                if (tempThumbnailUri == null) {
                    // Decoding turns escapes such as %20 into the characters they stand for, for
                    // paths stored in encoded form.
                    tempThumbnailUri = getCroppedPhotoUri(Uri.fromFile(new File(Uri.decode(photo.getUri()))),
                            Constants.THUMBNAIL_WIDTH, Constants.THUMBNAIL_HEIGHT);
                }
                final Uri thumbnailUri = tempThumbnailUri;

                // If both attempts fail, the photo counts as failed at once and no request is
                // made.
                if (thumbnailUri != null) {
                    ImageHelper.uploadImage(thumbnailUri, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The upload response is the stored image's URL. The full-size upload
                            // starts only after the thumbnail succeeds, so a failed thumbnail ends
                            // the photo with a single failure call.
                            if (response != null) {
                                // Kept on the in-memory photo object; it reaches the database only
                                // through addSuccessfulImageUpload.
                                photo.setThumbnailUrl(response);
                                Uri tempFullImageUri = getCroppedPhotoUri(Uri.fromFile(new File(photo.getUri())),
                                        Constants.FULL_PHOTO_WIDTH, Constants.FULL_PHOTO_HEIGHT);
                                if(tempFullImageUri == null){
                                    tempFullImageUri = getCroppedPhotoUri(Uri.fromFile(new File(Uri.decode(photo.getUri()))),
                                            Constants.FULL_PHOTO_WIDTH, Constants.FULL_PHOTO_HEIGHT);
                                }
                                final Uri fullImageUri = tempFullImageUri;

                                if (fullImageUri != null) {
                                    ImageHelper.uploadImage(fullImageUri, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            if (response != null) {
                                                // Set full URL
                                                photo.setUri(response);
                                                // add one to the number of successful uploads
                                                addSuccessfulImageUpload(photo);
                                            } else {
                                                addFailedImageUpload(photo);
                                            }
                                            // The temporary full-size file is removed whatever the
                                            // response.
                                            FileUtils.deleteFileFromMediaStore(fullImageUri);
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Log.d(TAG, "Error trying to upload image");
                                            // Delete newly created file from the media store
                                            FileUtils.deleteFileFromMediaStore(fullImageUri);
                                            addFailedImageUpload(photo);
                                        }
                                    }, TAG);
                                } else {
                                    Log.d(TAG, "Error trying to get image uri");
                                    addFailedImageUpload(photo);
                                }
                            } else {
                                addFailedImageUpload(photo);
                            }
                            // Removes the temporary thumbnail after its response; the full-size
                            // upload works from its own file, not this one.
                            FileUtils.deleteFileFromMediaStore(thumbnailUri);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "Error trying to upload image");
                            // Delete newly created file from the media store
                            FileUtils.deleteFileFromMediaStore(thumbnailUri);
                            addFailedImageUpload(photo);
                        }
                    }, TAG);
                } else {
                    Log.d(TAG, "Error trying to get image uri");
                    addFailedImageUpload(photo);
                }
            }
        }
    }

    /**
     * A failed photo is deleted from the local database, so the outfit stage never sends it.
     * Progress is 10 plus the finished share of 60: with 4 photos and 3 done, 3 / 4 * 60 = 45,
     * giving 55.
     */
    private synchronized void addFailedImageUpload(OutfitPhoto photo) {
        numberOfFailedImageUploads.incrementAndGet();
        DbManager.getInstance().getOutfitPhotoRepo().deleteOutfitPhotoWithId(photo.getPhotoId());
        listener.updateUploadProgress(10 +
                (int)((float)(numberOfFailedImageUploads.intValue() + numberOfSuccessfulImageUploads.intValue()) / numberOfImagesToUpload * 60f));
        checkImageUploadCompletion();
    }

    /**
     * Saves the photo with its uri replaced by the uploaded full image URL and its thumbnail URL
     * set; the outfit stage reads these values back.
     */
    private synchronized void addSuccessfulImageUpload(OutfitPhoto photo) {
        numberOfSuccessfulImageUploads.incrementAndGet();
        DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(photo);
        listener.updateUploadProgress(10 +
                (int)((float)(numberOfFailedImageUploads.intValue() + numberOfSuccessfulImageUploads.intValue()) / numberOfImagesToUpload * 60f));
        checkImageUploadCompletion();
    }

    /**
     * Starts the outfit stage once successes plus failures reach the photo count taken in the
     * constructor; with one report per photo, this happens on the last report.
     */
    private synchronized void checkImageUploadCompletion() {
        if (numberOfFailedImageUploads.intValue() + numberOfSuccessfulImageUploads.intValue() >= numberOfImagesToUpload) {
            uploadAllOutfits();
        }
    }

    private void uploadAllOutfits() {
        // Reads the database again, so photos removed by addFailedImageUpload are left out. Each
        // outfit is sent as private with the photo's uri and thumbnail URL, an empty string and an
        // empty list.
        List<OutfitPhoto> allMyOutfits = DbManager.getInstance().getOutfitPhotoRepo().getAllOutfitPhotos();
        numberOfOutfitsToUpload = allMyOutfits.size();
        // With nothing to send, the sync finishes at once, and since no outfit failed it reports
        // success.
        if (numberOfOutfitsToUpload == 0) {
            checkOutfitUploadCompletion();
        }
        for (OutfitPhoto photo : allMyOutfits) {
            RestManager.getInstance().addOutfit(new RestManager.ResponseHandlerListener() {
                @Override
                public void onSuccess(JsonElement jsonElement) {
                    addSuccessfulOutfitUpload();
                }

                @Override
                public void onServerFailure() {
                    addFailedOutfitUpload();
                }

                @Override
                public void onAuthFailure() {
                    addFailedOutfitUpload();
                }
            }, "", OutfitAccessType.PRIVATE, photo.getUri(), photo.getThumbnailUrl(), new ArrayList<>());
        }
    }

    private synchronized void addFailedOutfitUpload() {
        numberOfFailedOutfitUploads.incrementAndGet();
        // Progress is 70 plus the finished share of 30: with 3 outfits and 1 done, 1 / 3 * 30
        // truncates to 10, giving 80.
        listener.updateUploadProgress(70 +
                (int)((float)(numberOfFailedOutfitUploads.intValue() + numberOfSuccessfulOutfitUploads.intValue()) / numberOfOutfitsToUpload * 30f));
        checkOutfitUploadCompletion();
    }

    private synchronized void addSuccessfulOutfitUpload() {
        numberOfSuccessfulOutfitUploads.incrementAndGet();
        listener.updateUploadProgress(70 +
                (int)((float)(numberOfFailedOutfitUploads.intValue() + numberOfSuccessfulOutfitUploads.intValue()) / numberOfOutfitsToUpload * 30f));
        checkOutfitUploadCompletion();
    }

    private synchronized void checkOutfitUploadCompletion() {
        if (numberOfFailedOutfitUploads.intValue() + numberOfSuccessfulOutfitUploads.intValue() >= numberOfOutfitsToUpload) {
            // Success means no outfit request failed; photos that failed earlier were dropped
            // before this stage and do not affect the flag.
            listener.onUploadFinished(numberOfFailedOutfitUploads.intValue() == 0);
        }
    }

    /**
     * This function creates a cropped photo in the media store and returns its uri
     * @param outfitUri uri of the original photo to crop
     */
    private static Uri getCroppedPhotoUri(Uri outfitUri, int width, int height) {
        // Crops the image to width by height and writes the result to the media store; callers
        // treat a null result as a failed attempt.
        Bitmap bitmapImage = ImageUtils.getCroppedImage(MyOutfits.getContext(), outfitUri, width, height);
        return ImageUtils.saveImageToMediaStoreAndGetUri(MyOutfits.getContext(), bitmapImage);
    }

    /**
     * Progress values run from 10 to 100 across the stages; onUploadFailed is called only for an
     * auth failure during the tag sync.
     */
    public interface UploadListener {
        void updateUploadProgress(int percentageFinished);
        void onUploadFinished(boolean success);
        void onUploadFailed();
    }
}
