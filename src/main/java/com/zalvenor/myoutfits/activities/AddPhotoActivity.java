/*
 * Lets the user pick a gallery image or take a camera photo, crop it, tick tags and publish it as
 * an outfit. A source option launches an intent, and onActivityResult sends the image through the
 * cropper before showing it. Done checks that there is a photo and at least one ticked tag, then
 * runs a chain: crop and upload a thumbnail, crop and upload a full-size image, post the outfit,
 * then save it to the local database and finish with its id. Each step starts only after the one
 * before it has stored its url in a shared field, so uploadOutfit sees both urls. A failure at any
 * step ends the chain, turns the progress bar off, re-enables Done and shows a toast.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelation;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.fragments.AddNewTagFragment;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.helpers.ImageHelper;
import com.zalvenor.myoutfits.utilities.FileUtils;
import com.zalvenor.myoutfits.utilities.ImageUtils;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.utilities.UiUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddPhotoActivity extends BaseActivity implements AddNewTagFragment.TagUploadedListener {
    // static constants
    private static final String TAG = AddPhotoActivity.class.getSimpleName();
    /**
     * These request codes tell gallery and camera results apart in onActivityResult; the cropper
     * returns under its own library request code.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 1;
    private static final int REQUEST_TAKE_PICTURE = 2;

    // public constants
    public static final String RESULT_NEW_OUTFIT_PHOTO_ID = "RESULT_NEW_OUTFIT_PHOTO_ID";

    // local references
    /* views */
    private ImageView imageViewSelectedPhoto;
    private ViewGroup layoutOptionCamera;
    private ViewGroup layoutOptionGallery;
    private EditText editTextOutfitDescription;
    private Button btnDone;
    private ProgressBar pbAddOutfit;
    private RadioGroup radioGroupAccess;
    private ListView listViewTags;

    /* local variables */
    private Uri photoUri;
    private String photoUriPath;
    private TagListAdapter tagListAdapter;
    /**
     * Tags whose checkbox is ticked. The adapter's click listener keeps this list in step with the
     * checkboxes, and Done refuses to upload while it is empty.
     */
    private List<Tag> tickedTags;
    /**
     * The same list object backs the adapter, so adding to it and notifying the adapter shows new
     * rows.
     */
    private List<Tag> tags;
    /**
     * Set by the thumbnail upload; fullSizeImageUrl is set by the second upload, and both are read
     * by uploadOutfit and saveOutfitToLocalDb.
     */
    private String thumbnailImageUrl;
    private String fullSizeImageUrl;
    /**
     * Once the cropper returns no uri this stays true, and later picks skip cropping and show the
     * raw image instead; nothing here sets it back to false.
     */
    private boolean manualImageCroppingFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate sets the theme, so it must run before setContentView inflates the
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photo);

        setToolbar();
        initViews();

        // The tag list is read from the local database on the main thread when the screen opens.
        tags = DbManager.getInstance().getTagRepo().getAllTags();
        tickedTags = new ArrayList<>();
        tagListAdapter = new TagListAdapter(this, tags);
        listViewTags.setAdapter(tagListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.reportScreenView("Add Photo");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Finishing without calling setResult leaves the caller with RESULT_CANCELED and
                // no outfit id.
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // private functionality
    private void setToolbar () {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in title is blanked so that only the custom titleTextView inside the toolbar
        // shows the screen title.
        toolbar.setTitle("");
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.title_activity_add_photo);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is enabled only when an action bar
        // exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
    }

    private void initViews () {
        // init views
        imageViewSelectedPhoto = (ImageView) findViewById(R.id.imageViewSelectedPhoto);
        radioGroupAccess = (RadioGroup) findViewById(R.id.radioGroupAccess);
        pbAddOutfit = (ProgressBar) findViewById(R.id.pbAddOutfit);
        listViewTags = (ListView) findViewById(R.id.listViewTags);
        editTextOutfitDescription = (EditText) findViewById(R.id.editTextOutfitDescription);
        editTextOutfitDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the keyboard's Done action is consumed, and it hides the keyboard; other
                // actions return false so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UiUtils.hideSoftInput(AddPhotoActivity.this, getCurrentFocus());
                    result = true;
                }
                return result;
            }
        });

        // init listview footer
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated with no parent and added as a list footer, so it sits after every
        // tag row and is not one of the adapter's items.
        View footerView = inflater.inflate(R.layout.footer_tag_list_add_tag, null , false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddNewTagFragment addNewTagFragment = AddNewTagFragment.newInstance(AddPhotoActivity.this);
                // The fragment is added by tag with no container view and reports back through
                // onTagUploaded. commitAllowingStateLoss avoids the exception a plain commit
                // throws after the state has been saved.
                getSupportFragmentManager().beginTransaction().add(addNewTagFragment, AddNewTagFragment.class.getSimpleName()).commitAllowingStateLoss();
            }
        });
        listViewTags.addFooterView(footerView);

        // setup choose from source options
        layoutOptionCamera = (ViewGroup) findViewById(R.id.layoutOptionCamera);
        layoutOptionCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera writes its file into the public pictures directory, so it needs
                // writable storage; the gallery option below only needs readable storage.
                if (FileUtils.isExternalStorageWritable()) {
                    startTakePictureIntent();
                }
                else {
                    Toast.makeText(AddPhotoActivity.this, getString(R.string.message_external_storage_not_accessible), Toast.LENGTH_LONG).show();
                }
            }
        });
        layoutOptionGallery = (ViewGroup) findViewById(R.id.layoutOptionGallery);
        layoutOptionGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileUtils.isExternalStorageReadable()) {
                    startPickPhotoIntent();
                }
                else {
                    Toast.makeText(AddPhotoActivity.this, getString(R.string.message_external_storage_not_accessible), Toast.LENGTH_LONG).show();
                }
            }
        });

        // setup Done button listener
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo is checked before the tags. Setting the upload state before the chain
                // starts disables Done, so a second tap cannot start a parallel upload.
                if (photoUri == null) {
                    Toast.makeText(AddPhotoActivity.this, getString(R.string.message_no_photo_selected), Toast.LENGTH_LONG).show();
                }
                else if (tickedTags.isEmpty()) {
                    Toast.makeText(AddPhotoActivity.this, getString(R.string.message_no_tags_selected), Toast.LENGTH_LONG).show();
                }
                else {
                    setUploadState(true);
                    uploadOutfitPhotos(photoUri);
                    UiUtils.hideSoftInput(AddPhotoActivity.this, getCurrentFocus());
                }
            }
        });
    }

    /**
     * Every path calls this, including callbacks that can arrive after the activity has begun
     * finishing; the isFinishing check keeps those late calls from touching the views.
     */
    private void setUploadState (boolean areWeUploading) {
        if (!isFinishing()) {
            pbAddOutfit.setVisibility(areWeUploading ? View.VISIBLE : View.GONE);
            btnDone.setEnabled(!areWeUploading);
        }
    }

    /**
     * Crops the source to the target size and stores the result as a new MediaStore entry,
     * returning its uri. Both callers run it in doInBackground and treat a null result as failure.
     */
    private Uri getCroppedPhotoUri (Uri outfitUri, int targetWidth, int targetHeight) {
        Bitmap bitmapImage = ImageUtils.getCroppedImage(this, outfitUri, targetWidth, targetHeight);
        return ImageUtils.saveImageToMediaStoreAndGetUri(this, bitmapImage);
    }

    private void uploadOutfitPhotos (final Uri outfitPhotoUri) {
        // The crop runs off the main thread, while onPostExecute runs back on the main thread and
        // starts the upload.
        new AsyncTask<Void, Void, Uri>() {

            @Override
            protected Uri doInBackground(Void... params) {
                return getCroppedPhotoUri(outfitPhotoUri, Constants.THUMBNAIL_WIDTH, Constants.THUMBNAIL_HEIGHT);
            }

            @Override
            public void onPostExecute(final Uri thumbnailUri) {
                if (thumbnailUri != null) {
                    // upload cropped thumbnail image to cloud storage
                    ImageHelper.uploadImage(thumbnailUri, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String imageUrl) {
                            // A null url counts as failure just like an error response: the chain
                            // stops here and the full-size image is never uploaded.
                            if (imageUrl != null) {
                                thumbnailImageUrl = imageUrl;

                                // upload hi-res version of the outfit image
                                uploadHighResOutfitImage(outfitPhotoUri);
                            } else {
                                if (!isFinishing()) {
                                    setUploadState(false);
                                    Toast.makeText(AddPhotoActivity.this, getString(R.string.error_creating_profile_image), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // The temporary cropped thumbnail is removed from the MediaStore on
                            // both the success and the error path.
                            FileUtils.deleteFileFromMediaStore(thumbnailUri);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "Error trying to upload image");

                            if (!isFinishing()) {
                                setUploadState(false);
                                Toast.makeText(AddPhotoActivity.this, getString(R.string.error_creating_profile_image), Toast.LENGTH_SHORT).show();
                            }

                            FileUtils.deleteFileFromMediaStore(thumbnailUri);
                        }
                    }, TAG);
                } else {
                    // Cropping produced no uri, so no upload is attempted; the user sees the same
                    // error toast as for a failed upload.
                    Log.d(TAG, "Error trying to get image uri");
                    setUploadState(false);
                    Toast.makeText(AddPhotoActivity.this, getString(R.string.error_creating_profile_image), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Mirrors the thumbnail stage at full photo size; on success it stores fullSizeImageUrl and
     * calls uploadOutfit, the last step of the chain.
     */
    private void uploadHighResOutfitImage(final Uri outfitPhotoUri) {
        new AsyncTask<Void, Void, Uri>() {

            @Override
            protected Uri doInBackground(Void... params) {
                return getCroppedPhotoUri(outfitPhotoUri, Constants.FULL_PHOTO_WIDTH, Constants.FULL_PHOTO_HEIGHT);
            }

            @Override
            public void onPostExecute(final Uri outfitUri) {
                if (outfitUri != null) {
                    ImageHelper.uploadImage(outfitUri, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String imageUrl) {
                            if (imageUrl != null) {
                                fullSizeImageUrl = imageUrl;
                                uploadOutfit();
                            } else {
                                if (!isFinishing()) {
                                    setUploadState(false);
                                    Toast.makeText(AddPhotoActivity.this, getString(R.string.error_creating_profile_image), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // The full-size temporary file is deleted once the upload has
                            // finished, on both the success and the error path.
                            FileUtils.deleteFileFromMediaStore(outfitUri);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "Error trying to upload image");

                            if (!isFinishing()) {
                                setUploadState(false);
                                Toast.makeText(AddPhotoActivity.this, getString(R.string.error_creating_profile_image), Toast.LENGTH_SHORT).show();
                            }

                            FileUtils.deleteFileFromMediaStore(outfitUri);
                        }
                    }, TAG);
                } else {
                    Log.d(TAG, "Error trying to get image uri");
                    setUploadState(false);
                    Toast.makeText(AddPhotoActivity.this, getString(R.string.error_creating_profile_image), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private void uploadOutfit () {
        // The checked radio button id is mapped to an access type. getCheckedRadioButtonId returns
        // -1 when nothing is checked.
        int radioButtonID = radioGroupAccess.getCheckedRadioButtonId();
        final OutfitAccessType accessType = OutfitAccessType.getAccessTypeByIdentifier(radioButtonID);
        // Tag ids are sent as strings; for example, ticked tags with ids 4 and 9 become the list
        // "4", "9".
        List<String> tagIdList = new ArrayList<>();
        for (Tag tag : tickedTags) {
            tagIdList.add(String.valueOf(tag.getTagId()));
        }

        // Sends the description, access type, full-size url, thumbnail url and tag ids in one
        // call; the three handlers below are the only place the chain ends.
        RestManager.getInstance().addOutfit(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement data) {
                // If the activity is already finishing, the response is ignored, and no local copy
                // is saved.
                if (!isFinishing()) {
                    try {
                        // The new id is read from the "outfit_id" member of the response object.
                        // Only JsonSyntaxException is caught here.
                        long outfitPhotoId = data.getAsJsonObject().get("outfit_id").getAsLong();

                        // The local row is written before the result is set and the activity
                        // finishes.
                        saveOutfitToLocalDb(outfitPhotoId, accessType);

                        setUploadState(false);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(RESULT_NEW_OUTFIT_PHOTO_ID, outfitPhotoId);
                        setResult(Activity.RESULT_OK, resultIntent);

                        finish();
                    } catch (JsonSyntaxException e) {
                        Log.e(TAG, "Json parsing failed with following error ->");
                        e.printStackTrace();

                        setUploadState(false);
                        Toast.makeText(AddPhotoActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onServerFailure() {
                if (!isFinishing()) {
                    setUploadState(false);
                    Toast.makeText(AddPhotoActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthFailure() {
                if (!isFinishing()) {
                    setUploadState(false);
                    Toast.makeText(AddPhotoActivity.this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                }
            }
        }, editTextOutfitDescription.getText().toString(), accessType, fullSizeImageUrl, thumbnailImageUrl, tagIdList);

    }

    /**
     * Mirrors the server record into the local database. A new outfit starts with zero likes,
     * views and comments. The user id preference string is parsed with Long.parseLong, which
     * throws NumberFormatException on a non-numeric value.
     */
    private void saveOutfitToLocalDb (long outfitPhotoId, OutfitAccessType accessType) {
        OutfitPhoto outfitPhoto = new OutfitPhoto(outfitPhotoId);
        outfitPhoto.setUri(fullSizeImageUrl);
        outfitPhoto.setThumbnailUrl(thumbnailImageUrl);
        outfitPhoto.setDescription(editTextOutfitDescription.getText().toString());
        outfitPhoto.setAccess(accessType.getValue());
        outfitPhoto.setUserId(Long.parseLong(PrefUtils.getUserId(this)));
        outfitPhoto.setLikes(0);
        outfitPhoto.setViews(0);
        outfitPhoto.setComments(0);
        // The tag relations below are keyed by the row id returned from the insert, not by the
        // server outfit id.
        long outfitPhotoRowId = DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(outfitPhoto);

        // create photoTag relations
        for (Tag tag : tickedTags) {
            DbManager.getInstance().getPhotoTagRelationRepo().insertOrUpdate(new PhotoTagRelation(outfitPhotoRowId, tag.getTagId()));

            // reset the lists of photoTagRelations for each tag, since they were modified
            tag.resetPhotoTagRelationList();
        }
    }

    // Interface callbacks
    @Override
    public void onTagUploaded(long tagId, String value) {
        // Called by AddNewTagFragment with the server id and name of a newly created tag. The tag
        // is saved locally and appended to the list, but it is not ticked, so the user must still
        // tick it to attach it.
        Tag tag = new Tag(tagId);
        tag.setTagName(value);

        DbManager.getInstance().getTagRepo().insertOrUpdate(tag);

        tags.add(tag);
        tagListAdapter.notifyDataSetChanged();

        Analytics.reportEvent("New Tag", "Added", value);
    }

    private void startPickPhotoIntent() {
        try {
            Intent intent;
            // Below API 19 a generic GET_CONTENT request is used; from API 19 on, PICK targets the
            // external images collection directly. Either way it is limited to image types and
            // wrapped in a chooser.
            if (Build.VERSION.SDK_INT < 19) {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_title_select_photo)), REQUEST_CHOOSE_PHOTO);

        } catch (ActivityNotFoundException e) {
            String errorMessage = getString(R.string.error_opening_gallery);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancelled cropper, clears the chosen photo, so the
        // user must pick again.
        if (resultCode == RESULT_OK) {
            // The gallery returns the image uri in the intent data. The camera request is checked
            // against the photoUri set before launch instead, because the camera writes to
            // EXTRA_OUTPUT.
            if (requestCode == REQUEST_CHOOSE_PHOTO && data != null && data.getData() != null) {
                photoUri = data.getData();

                if (!manualImageCroppingFailed) {
                    // Opens the cropper with a fixed 27:40 frame and a minimum result of 300 by
                    // 400 pixels; its result comes back to this method under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(photoUri)
                            .setAspectRatio(27, 40)
                            .setMinCropResultSize(300, 400)
                            .start(this);
                } else {
                    photoUriPath = FileUtils.getRealPathFromURI(photoUri);
                    displayChosenImage();
                }
            } else if (requestCode == REQUEST_TAKE_PICTURE && photoUri != null) {
                if (!manualImageCroppingFailed) {
                    CropImage.activity(photoUri)
                            .setAspectRatio(27, 40)
                            .setMinCropResultSize(300, 400)
                            .start(this);
                } else {
                    photoUriPath = FileUtils.getRealPathFromURI(photoUri);
                    displayChosenImage();
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropped image's uri replaces the source uri. If it is null, photoUri stays
                // null, nothing is shown, and later picks bypass the cropper through the flag.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                photoUri = result.getUri();
                if (photoUri == null) {
                    manualImageCroppingFailed = true;
                    Toast.makeText(this, getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                } else {
                    photoUriPath = FileUtils.getRealPathFromURI(photoUri);
                    displayChosenImage();
                }
            }
        } else {
            photoUri = null;
            photoUriPath = null;
        }
    }

    private void displayChosenImage () {
        // Glide loads the image asynchronously and scales it to fit inside the view.
        Glide.with(this)
                .load(photoUri)
                .fitCenter()
                .into(imageViewSelectedPhoto);

        // hide options panel
        findViewById(R.id.layoutChoosePhotoSource).setVisibility(View.GONE);
    }

    private void addPhotoToSystemGallery () {
        // Broadcasts a media scan for the file at photoUriPath so that the system gallery indexes
        // it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoUriPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void startTakePictureIntent () {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Wraps the file in a content uri through the FileProvider with this authority.
                // The camera writes its output to this uri, and it stays in photoUri for
                // onActivityResult.
                photoUri = FileProvider.getUriForFile(this,
                        "com.zalvenor.myoutfits.fileprovider",
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                // On API 21 and below the uri is also attached as ClipData along with read and
                // write grant flags, so that the camera app is granted access to it.
                if (Build.VERSION.SDK_INT <= 21) {
                    takePictureIntent.setClipData(ClipData.newRawUri("", photoUri));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = Constants.PICS_NAME_PREFIX + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File appPicsDir = new File(storageDir, Constants.APP_PICS_DIR_NAME);
        File image = null;
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        // If both fail, null is returned and the camera is not launched.
        if (appPicsDir.mkdirs() || appPicsDir.isDirectory()) {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    appPicsDir      /* directory */
            );

            // remember the file path
            photoUriPath = image.getAbsolutePath();
        }
        return image;
    }

    // local classes
    class TagListAdapter extends ArrayAdapter<Tag> {

        TagListAdapter(Activity context, List<Tag> tags) {
            super(context, R.layout.list_item_tag, tags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Tag tag = getItem(position);

            TagViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_tag, parent, false);

                holder = new TagViewHolder();
                holder.checkBoxTag = (CheckBox) convertView.findViewById(R.id.checkBoxTag);
                convertView.setTag(holder);
            }
            else {
                holder = (TagViewHolder) convertView.getTag();
            }

            holder.checkBoxTag.setText(tag.getTagName());
            // The checked state is recomputed from tickedTags on every bind, because a recycled
            // row would otherwise keep the previous tag's state. The listener is replaced so that
            // it refers to this row's tag.
            holder.checkBoxTag.setChecked(tickedTags.contains(tag));
            holder.checkBoxTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click listener is used rather than a checked-change listener, because the
                    // setChecked call during binding does not fire click listeners, so binding a
                    // row never changes tickedTags.
                    boolean isChecked = ((CheckBox)v).isChecked();
                    if (isChecked) {
                        if (!tickedTags.contains(tag)) {
                            tickedTags.add(tag);
                        }
                    } else {
                        tickedTags.remove(tag);
                    }
                }
            });
            return convertView;
        }

        private class TagViewHolder {
            CheckBox checkBoxTag;
        }
    }
}
