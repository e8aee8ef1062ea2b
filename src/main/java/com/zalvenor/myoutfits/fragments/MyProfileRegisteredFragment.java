/*
 * Shows the signed-in user's profile and lets them edit it. The profile is loaded through
 * RestManager with this fragment as the listener, and the view switches between a loading state,
 * an error state and the filled-in details. The display name and about-me text are edited in an
 * EditFieldValueFragment dialog. A new photo goes through gallery pick, then a square crop, then
 * an upload, and the returned URL is sent as a profile update. Every update reports back to a
 * ProfileFieldEditedListener, which marks the hosting activity's result as OK when the server
 * accepts it.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.customviews.RoundImage;
import com.zalvenor.myoutfits.entities.User;
import com.zalvenor.myoutfits.helpers.ImageHelper;
import com.zalvenor.myoutfits.utilities.ImageUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.Locale;

public class MyProfileRegisteredFragment extends Fragment implements RestManager.ResponseHandlerListener {
    private static final String TAG = MyProfileRegisteredFragment.class.getSimpleName();
    /**
     * Request code for the gallery chooser. onActivityResult compares it before the crop library's
     * request code, so a pick result is always handled as a pick.
     */
    private static final int REQUEST_PICK_PROFILE_IMAGE = 1;

    /**
     * The details layout and the loading layout are swapped as a pair. The progress bar, the
     * problem layout and the retry button are children that are toggled inside the loading layout.
     */
    private ViewGroup layoutUserDetails;
    private ViewGroup layoutLoadingUserDetails;
    private ProgressBar pbLoadingUserDetails;
    private ViewGroup layoutProblemGettingUserDetails;
    private Button btnTryAgain;

    private ImageView imageViewProfilePhoto;
    private TextView textViewDisplayName;
    private ImageButton btnEditDisplayName;
    private TextView textViewAboutMe;
    private TextView textViewFollowers;
    private ImageButton btnEditAboutMe;
    private FloatingActionButton fabChangeProfilePhoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile_registered, container, false);
        // initViews must run first, because attemptLoadingUserProfile changes the visibility of
        // the views it looks up.
        initViews(view);
        attemptLoadingUserProfile();
        return view;
    }

    private void initViews(View rootView) {
        layoutUserDetails = (ViewGroup) rootView.findViewById(R.id.layoutUserDetails);
        layoutLoadingUserDetails = (ViewGroup) rootView.findViewById(R.id.layoutLoadingUserDetails);
        pbLoadingUserDetails = (ProgressBar) rootView.findViewById(R.id.pbLoadingUserDetails);
        layoutProblemGettingUserDetails = (ViewGroup) rootView.findViewById(R.id.layoutProblemGettingUserDetails);
        btnTryAgain = (Button) rootView.findViewById(R.id.btnTryAgain);
        // Retrying sends the same profile request again, which resets the layouts to the loading
        // state.
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLoadingUserProfile();
            }
        });

        imageViewProfilePhoto = (ImageView) rootView.findViewById(R.id.imageViewProfilePhoto);
        textViewDisplayName = (TextView) rootView.findViewById(R.id.textViewDisplayName);
        btnEditDisplayName = (ImageButton) rootView.findViewById(R.id.btnEditDisplayName);
        btnEditDisplayName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label text is passed to the dialog as the starting value. When the
                // user confirms, only the name is sent to the server: the other four update
                // arguments are null. The label changes right away, without waiting for the
                // server, and a failed update only shows a toast from ProfileFieldEditedListener.
                EditFieldValueFragment dialog = EditFieldValueFragment.newInstance(getString(R.string.display_name),
                                                                                   "",
                                                                                   textViewDisplayName.getText().toString(),
                                                                                   1,
                                                                                   20,
                                                                                   InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                                                                                   new EditFieldValueFragment.FieldValueEditedListener() {
                                                                                       @Override
                                                                                       public void onFieldValueEdited(String newValue) {
                                                                                           RestManager.getInstance().updateMyUserProfile(new ProfileFieldEditedListener(),
                                                                                                                                         newValue,
                                                                                                                                         null,
                                                                                                                                         null,
                                                                                                                                         null,
                                                                                                                                         null);
                                                                                           textViewDisplayName.setText(newValue);
                                                                                       }
                                                                                   });
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state, instead of throwing IllegalStateException. The cost is that the
                // transaction may be lost if the state is restored.
                getActivity().getSupportFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
            }
        });

        textViewAboutMe = (TextView) rootView.findViewById(R.id.textViewAboutMe);
        textViewFollowers = (TextView) rootView.findViewById(R.id.textViewFollowers);
        btnEditAboutMe = (ImageButton) rootView.findViewById(R.id.btnEditAboutMe);
        btnEditAboutMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the label still shows the "write about yourself" placeholder, the dialog
                // starts empty so the placeholder is not edited as if it were real text.
                EditFieldValueFragment dialog = EditFieldValueFragment.newInstance(getString(R.string.about_me),
                                                                                   "",
                                    textViewAboutMe.getText().toString().equals(getString(R.string.write_about_yourself)) ? ""
                                                                                 : textViewAboutMe.getText().toString(),
                                                                                   4,
                                                                                   155,
                                                                                   InputType.TYPE_CLASS_TEXT,
                                                                                   new EditFieldValueFragment.FieldValueEditedListener() {
                                                                                       @Override
                                                                                       public void onFieldValueEdited(String newValue) {
                                                                                           // Here about-me is the only non-null update
                                                                                           // argument, in the second position. As with the
                                                                                           // name, the label changes before the server replies.
                                                                                           RestManager.getInstance().updateMyUserProfile(new ProfileFieldEditedListener(),
                                                                                                                                         null,
                                                                                                                                         newValue,
                                                                                                                                         null,
                                                                                                                                         null,
                                                                                                                                         null);
                                                                                           textViewAboutMe.setText(newValue);
                                                                                       }
                                                                                   });
                getActivity().getSupportFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
            }
        });

        fabChangeProfilePhoto = (FloatingActionButton) rootView.findViewById(R.id.fabChangeProfilePhoto);
        fabChangeProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickPhotoIntent();
            }
        });
    }

    /**
     * A null user changes nothing. An empty name or about-me leaves whatever the layout already
     * shows, such as the placeholder, while the follower count is always rewritten. The photo is
     * fetched only when a URL is present.
     */
    private void populateUserDetails(User user) {
        if (user != null) {
            if (!TextUtils.isEmpty(user.getName())) {
                textViewDisplayName.setText(user.getName());
            }

            if (!TextUtils.isEmpty(user.getAboutMe())) {
                textViewAboutMe.setText(user.getAboutMe());
            }

            // Locale.US keeps the number formatting independent of the device locale. For example,
            // a count of 1200 is formatted without locale-specific digits or separators.
            textViewFollowers.setText(String.format(Locale.US, getString(R.string.followers_num_format), user.getFollowers()));

            if(!TextUtils.isEmpty(user.getImageUrl())){
                // When the download succeeds, the bitmap is wrapped in a RoundImage drawable. When
                // it fails, the error is only logged and the current image stays.
                ImageHelper.getImage(user.getImageUrl(), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        RoundImage roundedImage = new RoundImage(response);
                        imageViewProfilePhoto.setImageDrawable(roundedImage);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error trying to download user profile image.");
                    }
                }, TAG);
            }
        }
    }

    private void startPickPhotoIntent() {
        try {
            Intent pickPhotoIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            pickPhotoIntent.setType("image/*");
            // The activity is started from the fragment, so the result comes back to this
            // fragment's onActivityResult with REQUEST_PICK_PROFILE_IMAGE.
            startActivityForResult(Intent.createChooser(pickPhotoIntent, getString(R.string.dialog_title_select_photo)),
                                   REQUEST_PICK_PROFILE_IMAGE);
        } catch (ActivityNotFoundException e) {
            String error = getString(R.string.error_opening_gallery);
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled pick or crop, is ignored at both
        // steps.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == REQUEST_PICK_PROFILE_IMAGE) {
                // The picked image's URI is opened in the cropper with a fixed 1:1 ratio and a
                // minimum crop of 256 by 256. Starting it with this fragment sends the crop result
                // back here under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data.getData())
                        .setAspectRatio(1, 1)
                        .setMinCropResultSize(256, 256)
                        .start(getContext(), this);
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri photoUri = result.getUri();
                // The cropped file is loaded through ImageUtils with the arguments 800 and 800. A
                // null bitmap is the only failure signal checked.
                Bitmap newProfileImage = ImageUtils.getCroppedImage(getActivity(),
                                                                    photoUri,
                                                                    800,
                                                                    800);
                if (newProfileImage != null) {
                    // The rounded preview is shown before the upload starts. If the upload later
                    // fails, the toast appears but the preview stays.
                    RoundImage roundImage = new RoundImage(newProfileImage);
                    imageViewProfilePhoto.setImageDrawable(roundImage);
                    uploadImage(newProfileImage);
                } else {
                    Log.e(TAG, "Couldn't crop selected photo.");
                    Toast.makeText(getActivity(), getString(R.string.error_creating_profile_image), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Uploading takes two steps. The bitmap is first saved to the media store to get a URI, and
     * that URI is uploaded through ImageHelper. The image URL returned by the upload is then sent
     * as the third profile-update argument, so the profile changes only if both steps succeed.
     */
    private void uploadImage(Bitmap image) {
        Uri profileImageUri = ImageUtils.saveImageToMediaStoreAndGetUri(getActivity(), image);
        if(profileImageUri != null){
            ImageHelper.uploadImage(profileImageUri,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String imageUrl) {
                                            RestManager.getInstance().updateMyUserProfile(new ProfileFieldEditedListener(),
                                                                                          null,
                                                                                          null,
                                                                                          imageUrl,
                                                                                          null,
                                                                                          null);
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Log.d(TAG, "Error trying to upload image");
                                            // The upload can finish after the fragment has left
                                            // its activity, so the toast is shown only while an
                                            // activity is attached and not finishing.
                                            if(getActivity() != null && !getActivity().isFinishing()) {
                                                Toast.makeText(getActivity(),
                                                        getString(R.string.error_creating_profile_image),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    },
                                    TAG);
        } else {
            Log.d(TAG, "Error trying to get image uri");
            Toast.makeText(getActivity(),
                           getString(R.string.error_creating_profile_image),
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call, including every retry, hides the details and shows the loading layout with its
     * progress bar.
     */
    private void attemptLoadingUserProfile() {
        RestManager.getInstance().getMyUserProfile(this);
        layoutUserDetails.setVisibility(View.GONE);
        layoutLoadingUserDetails.setVisibility(View.VISIBLE);
        // A retry swaps the problem layout back for the progress bar.
        layoutProblemGettingUserDetails.setVisibility(View.GONE);
        pbLoadingUserDetails.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(JsonElement jsonElement) {
        // The response is dropped if the activity is gone or finishing, since the views might no
        // longer be on screen.
        if(getActivity() != null && !getActivity().isFinishing()) {
            try {
                // Gson maps the JSON onto User. A null result, for example from a JSON null,
                // leaves the loading layout visible with its spinner still running.
                User user = new Gson().fromJson(jsonElement, User.class);
                if (user != null) {
                    populateUserDetails(user);
                    layoutUserDetails.setVisibility(View.VISIBLE);
                    layoutLoadingUserDetails.setVisibility(View.GONE);
                }
            } catch (JsonSyntaxException e) {
                // After a parse error, a toast is shown and the loading layout stays as it is.
                Log.e(TAG, "Json parsing failed with following error ->");
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onServerFailure() {
        if(getActivity() != null && !getActivity().isFinishing()) {
            // The problem layout is a child of the loading layout, so the loading layout stays
            // visible while its progress bar is hidden. The retry button remains available.
            layoutProblemGettingUserDetails.setVisibility(View.VISIBLE);
            pbLoadingUserDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAuthFailure() {
        if(getActivity() != null && !getActivity().isFinishing()) {
            layoutProblemGettingUserDetails.setVisibility(View.VISIBLE);
            pbLoadingUserDetails.setVisibility(View.GONE);
            // Unlike a server failure, an auth failure also hides the retry button, so the user
            // cannot send the same request again from this screen.
            btnTryAgain.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the response to every profile update: name, about-me and photo. On success it sets
     * RESULT_OK on the hosting activity so the caller can see that something changed. A server
     * failure shows a toast, and an auth failure is ignored.
     */
    class ProfileFieldEditedListener implements RestManager.ResponseHandlerListener{
        @Override
        public void onSuccess(JsonElement jsonElement) {
            if(getActivity() != null && !getActivity().isFinishing()) {
                getActivity().setResult(Activity.RESULT_OK);
            }
        }

        @Override
        public void onServerFailure() {
            if(getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(),
                               getString(R.string.error_general),
                               Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAuthFailure() {}
    }
}
