/*
 * Shows a dialog with one user's public profile and lets the viewer follow or unfollow them, or
 * open their gallery. newInstance stores the user id in the arguments. onCreateView reads the id,
 * sets up the views with the details hidden, then requests the profile from the server. When the
 * request succeeds, the JSON is parsed into a User and loadUserDetails fills in and reveals the
 * details. Follow changes the local state and the display first, then sends the request. The first
 * time the following state is shown, a one-time explanation popup appears, and its acknowledgement
 * is kept in shared preferences.
 */
package com.zalvenor.myoutfits.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.activities.UserGalleryActivity;
import com.zalvenor.myoutfits.customviews.RoundImage;
import com.zalvenor.myoutfits.entities.User;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.helpers.BooleanTypeAdapter;
import com.zalvenor.myoutfits.helpers.ImageHelper;
import com.zalvenor.myoutfits.utilities.ResourcesUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Locale;

public class UserProfileDialogFragment extends DialogFragment {
	/**
	 * Used as the log tag and also as the request tag for the profile image download.
	 */
	private static final String TAG = UserProfileDialogFragment.class.getSimpleName();
	public static final String ARG_USER_ID = "ARG_USER_ID";
    private long userId;
	/**
	 * Stays null until the server response has been parsed. The follow and browse handlers, and
	 * the methods they call, read it.
	 */
	private User user;
	private ViewGroup layoutUserDetails;
	private ViewGroup layoutLoadingProgressBar;
	private ImageView imageViewUser;
	private TextView textViewUserName;
	private TextView textViewAboutMe;
	private TextView textViewPublicPhotos;
	private TextView textViewFollowers;
	private Button btnBrowsePhotos;
    private Button btnFollow;
    private Button btnClose;

    public static UserProfileDialogFragment newInstance(long userId) {
		UserProfileDialogFragment f = new UserProfileDialogFragment();
        // The id goes in the arguments bundle, so a dialog the system recreates keeps it.
        Bundle args = new Bundle();
        args.putLong(ARG_USER_ID, userId);
        f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_user_info, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Read from the arguments rather than a field set in newInstance, so a recreated dialog
		// still knows which user to load.
		userId = getArguments().getLong(ARG_USER_ID);

		// Views are set up before the request starts, because the response callback writes into
		// them.
		initViews(view);
		getUserDetails();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reported on every resume, not just once at creation.
		Analytics.reportScreenView("User Profile");
	}

	/**
	 * This method will take care of everything that has to do with finding
	 * the views in the fragment layout.
	 */
	private void initViews(View rootView) {
		layoutUserDetails = (ViewGroup) rootView.findViewById(R.id.layoutUserDetails);
		// Details stay hidden and the progress bar stays visible until loadUserDetails swaps them.
		// If loading fails, the progress bar remains; if parsing fails, the dialog closes.
		layoutUserDetails.setVisibility(View.GONE);

		layoutLoadingProgressBar = (ViewGroup) rootView.findViewById(R.id.layoutLoadingProgressBar);
		layoutLoadingProgressBar.setVisibility(View.VISIBLE);

		imageViewUser = (ImageView) rootView.findViewById(R.id.imageViewUser);
		textViewUserName = (TextView) rootView.findViewById(R.id.textViewUserName);
		textViewAboutMe = (TextView) rootView.findViewById(R.id.textViewAboutMe);
		textViewPublicPhotos = (TextView) rootView.findViewById(R.id.textViewPublicPhotos);
		textViewFollowers = (TextView) rootView.findViewById(R.id.textViewFollowers);
		btnBrowsePhotos = (Button) rootView.findViewById(R.id.btnBrowsePhotos);

		btnBrowsePhotos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UserGalleryActivity.class);
				// With CLEAR_TOP, if the gallery activity is already in the task, the activities
				// above it are finished instead of a second gallery being stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(UserGalleryActivity.EXTRA_USER, user);
				startActivity(intent);
				dismiss();
			}
		});

        btnFollow = (Button)rootView.findViewById(R.id.btnFollow);
        btnFollow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is applied locally first. The follower count and button are updated
                // from the new state, and that new state is what the request sends. The request's
                // callbacks leave the local state as it is.
                user.setIsFollowing(!user.getIsFollowing());

                // Must run after the flip, because the count is raised or lowered according to the
                // new following state.
                updateNumberOfFollowers();
                setFollowButton();

                RestManager.getInstance().followUser(new RestManager.ResponseHandlerListener() {
                    @Override
                    public void onSuccess(JsonElement response) {

                    }

                    @Override
                    public void onServerFailure() {

                    }

                    @Override
                    public void onAuthFailure() {

                    }
                }, userId, user.getIsFollowing());

                // The button is disabled for 1500 ms to space out repeated taps. It is re-enabled
                // only if the activity is still alive when the delay ends.
                btnFollow.setEnabled(false);
                btnFollow.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            btnFollow.setEnabled(true);
                        }
                    }
                }, 1500);
            }
        });
        btnClose = (Button)rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
	}

    private void getUserDetails() {
        RestManager.getInstance().getUserDetails(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                try {
                    GsonBuilder builder = new GsonBuilder();
                    // A custom adapter is registered for the Boolean wrapper type, so boxed
                    // boolean fields in User are read through it.
                    builder.registerTypeAdapter(Boolean.class, new BooleanTypeAdapter());

                    Gson gson = builder.create();
                    user = gson.fromJson(response, User.class);
                    loadUserDetails();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Not left on the progress bar: the user is told and the dialog closes.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
                        // The state-loss variant is used because this callback may run after the
                        // activity has saved its state, when a plain dismiss would throw.
                        dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onServerFailure() {

            }

            @Override
            public void onAuthFailure() {

            }
        }, userId);
    }

	private void loadUserDetails() {
		// The image is requested only for a non-empty URL. On failure the error is only logged and
		// the image view keeps what it had.
		if (!TextUtils.isEmpty(user.getImageUrl())) {
			ImageHelper.getImage(user.getImageUrl(), new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap) {
					RoundImage roundedImage = new RoundImage(bitmap);
					imageViewUser.setImageDrawable(roundedImage);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e(TAG, "Error trying to download user profile image.");
				}
			}, TAG);
		}

		if (!TextUtils.isEmpty(user.getName())) {
			textViewUserName.setText(user.getName());
		}

		if (!TextUtils.isEmpty(user.getAboutMe())) {
			textViewAboutMe.setText(user.getAboutMe());
		}

        // Locale.US keeps the number in ASCII digits whatever the device locale is.
        textViewPublicPhotos.setText(String.format(Locale.US, getString(R.string.public_photos_num_format), user.getPublicPhotos()));

        textViewFollowers.setText(String.format(Locale.US, getString(R.string.followers_num_format), user.getFollowers()));

        // INVISIBLE rather than GONE, so the button still takes up its space when the user has no
        // public photos.
        if (user.getPublicPhotos() < 1) {
            btnBrowsePhotos.setVisibility(View.INVISIBLE);
        }

        // When the loaded user is already followed, this may show the one-time popup as the dialog
        // opens.
        setFollowButton();

        // The progress bar and the details are swapped only after every field is filled in.
        layoutLoadingProgressBar.setVisibility(View.GONE);
        layoutUserDetails.setVisibility(View.VISIBLE);
    }

    private void updateNumberOfFollowers(){
        // update num of followers according to local state
        if (user != null) {
            // Adjusts the stored count by one. For example, 10 becomes 11 on follow. A count of 0
            // becomes -1 on unfollow and is clamped back to 0.
            int numOfFollowers = user.getFollowers();
            if (user.getIsFollowing()) {
                numOfFollowers++;
            } else {
                numOfFollowers--;
            }
            if (numOfFollowers < 0) {
                numOfFollowers = 0;
            }

            user.setFollowers(numOfFollowers);
        }

        textViewFollowers.setText(String.format(Locale.US, getString(R.string.followers_num_format), user.getFollowers()));

    }
    private void setFollowButton() {
        // The following style takes its drawable and colour from theme attributes. The
        // not-following style uses fixed resources.
        if (user.getIsFollowing()) {
            btnFollow.setBackground(ResourcesUtils.getAttributedResource(getActivity(), R.attr.bgBtnFollowingDrawable));
            btnFollow.setTextColor(ResourcesUtils.getAttributedColor(getActivity(), R.attr.appColorPrimary));
            btnFollow.setText(getString(R.string.btn_following));
            // The popup is shown each time the following state is drawn, until "Got it" records
            // that it was seen. Closing it any other way records nothing.
            if (!didSeeFollowPopup()) {
                showFollowDialog();
            }
        } else {
            btnFollow.setBackground(getResources().getDrawable(R.drawable.bg_btn_follow_not_following));
            btnFollow.setTextColor(getResources().getColor(R.color.black));
            btnFollow.setText(getString(R.string.btn_follow));
        }
    }

    private boolean didSeeFollowPopup() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
        // Returns false when the key has never been written, so a fresh install shows the popup.
        return sharedPref.getBoolean(Constants.PREF_KEY_DID_SEE_FOLLOW_POPUP, false);
    }

    private void showFollowDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_follow_user_title))
                .setMessage(getString(R.string.dialog_follow_user_message))
                .setPositiveButton(getString(R.string.btn_got_it), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPref = getActivity().getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(Constants.PREF_KEY_DID_SEE_FOLLOW_POPUP, true);
                        // apply writes the preference to disk in the background without blocking
                        // the UI thread.
                        editor.apply();
                    }
                }).show();
    }
}
