/*
 * Shows one shared outfit photo, passed in through an intent extra, in a zoomable image view with
 * a description panel that fades out a few seconds after the image loads. onCreate reads the photo
 * and calls initViews to fill in the counts and access icon and wire the click handlers. It then
 * starts the Glide load and, for a non-private photo the local database has not yet recorded as
 * viewed, reports the view. Liking flips the photo's state at once, sends it through RestManager,
 * adjusts the shown count and sets the changed photo as the activity result. The overflow menu
 * leads to a report dialog whose reason is sent to the server before a thank-you popup appears.
 * isAnimatingDescription links the fade started by startDescriptionAnimation with the panel's tap
 * handler and the animation's end callback.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.fragments.CommentFragment;
import com.zalvenor.myoutfits.fragments.UserProfileDialogFragment;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewPublicPhotoActivity extends BaseActivity {

    /**
     * Key for the Serializable OutfitPhoto read in onCreate; the like handler reuses it as the key
     * of the result extra that returns the updated photo to the caller.
     */
    public static final String EXTRA_OUTFIT_PHOTO = "EXTRA_OUTFIT_PHOTO";
    private static final String TAG = ViewPublicPhotoActivity.class.getSimpleName();

    private ViewGroup layoutOutfitDescription;
    private OutfitPhoto photo;
    /**
     * True from startDescriptionAnimation until the fade ends or a tap cancels it, and it decides
     * whether a tap on the panel hides it or replays the fade.
     */
    private volatile boolean isAnimatingDescription = false;
    private ImageView imageViewLiked;
    private ImageView imageViewDisplayedPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_public_photo);

        Bundle data = getIntent().getExtras();
        // Without the extra, finish() only schedules the close and onCreate keeps running, so
        // photo stays null and the guard below skips all view setup and loading.
        if (data != null && data.containsKey(EXTRA_OUTFIT_PHOTO)) {
            photo = (OutfitPhoto) data.getSerializable(EXTRA_OUTFIT_PHOTO);
        } else {
            Log.e(TAG, "Missing '" + EXTRA_OUTFIT_PHOTO + "' extra to open " + TAG);
            Toast.makeText(this, getString(R.string.error_no_photo_to_show), Toast.LENGTH_SHORT).show();
            finish();
        }

        if (photo != null) {
            initViews();

            // The memory cache is skipped for this load, and img_not_found is shown if loading
            // fails.
            Glide.with(this).load(photo.getUri()).error(getResources().getDrawable(R.drawable.img_not_found))
                    .fitCenter()
                    .skipMemoryCache(true)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false lets Glide go on with its default handling, so the
                            // error drawable set above still appears.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The fade starts only once the image is ready, so the description
                            // stays fully visible for four seconds over the loaded photo.
                            startDescriptionAnimation();
                            // Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
                            PhotoViewAttacher attacher = new PhotoViewAttacher(imageViewDisplayedPhoto);
                            attacher.update();
                            // Returning false leaves it to Glide to put the drawable into
                            // imageViewDisplayedPhoto.
                            return false;
                        }
                    }).into(imageViewDisplayedPhoto);

            // Report outfit view to server and DB if not private and the user hadn't seen the outfit before
            if (!DbManager.getInstance().getOutfitPhotoRepo().didViewOutfit(photo.getPhotoId()) &&
                    photo.getAccess() != OutfitAccessType.PRIVATE.getValue()) {
                reportPhotoViewed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.reportScreenView("Public Photo View");
    }

    /**
     * Initialize views values and other view depended resources that needed
     */
    private void initViews() {
        imageViewLiked = (ImageView) findViewById(R.id.imageViewLiked);
        imageViewDisplayedPhoto = (ImageView) findViewById(R.id.imageViewDisplayedPhoto);
        layoutOutfitDescription = (ViewGroup) findViewById(R.id.layoutOutfitDescription);
        ImageView imageViewAccess = (ImageView)findViewById(R.id.imageViewAccess);

        // Any access value other than PRIVATE or FRIENDS_ONLY gets the public icon.
        switch (OutfitAccessType.getAccessTypeByValue(photo.getAccess())) {
            case PRIVATE:{
                imageViewAccess.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_private));
                break;
            }
            case FRIENDS_ONLY: {
                imageViewAccess.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_friends_only));
                break;
            }
            default:{
                imageViewAccess.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_public));
                break;
            }
        }

        imageViewAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoAccessibilityPopup();
            }
        });

        TextView textViewOutfitDescription = (TextView) findViewById(R.id.textViewOutfitDescription);
        // An empty or null description leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(photo.getDescription())) {
            textViewOutfitDescription.setText(photo.getDescription());
        }
        // The panel starts invisible and stays hidden until the image loads, because
        // startDescriptionAnimation is what sets it back to full opacity.
        layoutOutfitDescription.setAlpha(0f);

        layoutOutfitDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during the fade cancels it and hides the panel at once. A tap at any other
                // time shows the panel again and restarts the four-second hold and fade.
                if (isAnimatingDescription) {
                    layoutOutfitDescription.clearAnimation();
                    layoutOutfitDescription.setAlpha(0f);
                    isAnimatingDescription = false;
                } else {
                    startDescriptionAnimation();
                }
            }
        });

        TextView textViewViews = (TextView) findViewById(R.id.textViewViews);
        // Locale.US with %,d always groups thousands with commas whatever the device locale, so
        // 12345 is shown as "12,345".
        textViewViews.setText(String.format(Locale.US, "%,d", photo.getViews()));
        TextView textViewComments = (TextView) findViewById(R.id.textViewComments);
        textViewComments.setText(String.format(Locale.US, "%,d", photo.getComments()));
        TextView textViewLikes = (TextView) findViewById(R.id.textViewLikes);
        textViewLikes.setText(String.format(Locale.US, "%,d", photo.getLikes()));

        ImageView imageViewMoreOptions = (ImageView) findViewById(R.id.imageViewMoreOptions);
        imageViewMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreOptionsDialog();
            }
        });

        if (photo.getIsLiked()) {
            imageViewLiked.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_liked));
        } else {
            imageViewLiked.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_normal));
        }

        imageViewLiked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local state flips before the server answers. A failure only shows a toast
                // and does not revert the flag or the count.
                boolean isLiked = !photo.getIsLiked();
                photo.setIsLiked(isLiked);

                RestManager.getInstance().likeOutfit(new RestManager.ResponseHandlerListener() {
                    @Override
                    public void onSuccess(JsonElement response) {
                        // Nothing to do on success
                    }

                    @Override
                    public void onServerFailure() {
                        if (!isFinishing()) {
                            Toast.makeText(ViewPublicPhotoActivity.this, getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAuthFailure() {
                        if (!isFinishing()) {
                            Toast.makeText(ViewPublicPhotoActivity.this, getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, photo.getPhotoId(), isLiked);

                // The count is updated locally rather than reloaded. Liking at 7 shows 8, and
                // unliking then shows 7 again.
                if (isLiked) {
                    imageViewLiked.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_liked));
                    photo.setLikes(photo.getLikes() + 1);
                } else {
                    imageViewLiked.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_normal));
                    // The count never goes below zero, so unliking at 0 leaves it at 0.
                    if (photo.getLikes() > 0) {
                        photo.setLikes(photo.getLikes() - 1);
                    }
                }

                TextView textViewLikes = (TextView) findViewById(R.id.textViewLikes);
                textViewLikes.setText(String.format(Locale.US, "%,d", photo.getLikes()));

                // The button is disabled for 1500 ms to slow repeated toggles. It is re-enabled
                // only if the activity is not finishing.
                imageViewLiked.setEnabled(false);
                imageViewLiked.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            imageViewLiked.setEnabled(true);
                        }
                    }
                }, 1500);

                // Update that the like had changed
                Intent intent = new Intent();
                // Each toggle replaces the previous result, so the caller receives the photo's
                // last like state and count.
                intent.putExtra(EXTRA_OUTFIT_PHOTO, photo);
                setResult(RESULT_OK, intent);
            }
        });

        ViewGroup layoutComments = (ViewGroup) findViewById(R.id.layoutComments);
        layoutComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog fragment is added by tag without a container. commitAllowingStateLoss
                // avoids an exception if the click arrives after the activity's state was saved.
                CommentFragment dialog = CommentFragment.newInstance(photo, new Bundle());
                getSupportFragmentManager().beginTransaction()
                        .add(dialog, CommentFragment.class.getSimpleName())
                        .commitAllowingStateLoss();
            }
        });

        View layoutBtnViewProfile = findViewById(R.id.layoutBtnViewProfile);
        layoutBtnViewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile dialog is keyed only by the photo owner's user id.
                UserProfileDialogFragment dialog = UserProfileDialogFragment.newInstance(photo.getUserId());
                getSupportFragmentManager().beginTransaction()
                        .add(dialog, UserProfileDialogFragment.class.getSimpleName())
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * Show more option dialog
     */
    private void showMoreOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The list has one entry, so the clicked index is ignored and every selection opens the
        // report dialog.
        builder.setItems(new CharSequence[]
                        {getString(R.string.btn_report)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showReportOutfitDialog();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Report photo viewed to server and add to DB
     */
    private void reportPhotoViewed() {
        // The server's answer is ignored in every case, and nothing tells the user about failures.
        RestManager.getInstance().reportOutfitView(new RestManager.ResponseHandlerListener() {
            @Override
            public void onSuccess(JsonElement response) {
                // Nothing to do on success
            }

            @Override
            public void onServerFailure() {
                // Nothing to do on failure
            }

            @Override
            public void onAuthFailure() {
                // Nothing to do on failure
            }
        }, photo.getPhotoId());

        // Update DB
        DbManager.getInstance().getOutfitPhotoRepo().addViewedOutfitId(photo.getPhotoId());
    }

    /**
     * Display the report outfit picture dialog
     */
    private void showReportOutfitDialog() {
        final Dialog reportDialog = new Dialog(this);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setContentView(R.layout.dialog_report_outfit);

        final EditText editTextReportDescription = (EditText) reportDialog.findViewById(R.id.editTextReportDescription);
        final RadioGroup radioGroupReport = (RadioGroup) reportDialog.findViewById(R.id.radioGroupReportOutfit);
        // The description field accepts input only while "other" is checked.
        radioGroupReport.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Enable editText input for "other" option
                editTextReportDescription.setEnabled(checkedId == R.id.radioGroupReportOutfitOptionOther);
            }
        });

        // Set the Cancel button settings
        Button btnCancel = (Button) reportDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportDialog.dismiss();
            }
        });

        // Set the Report button settings
        Button btnReport = (Button) reportDialog.findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = "";
                boolean reportOk = true;

                // Nudity and offensive send fixed keywords, while "other" sends the typed text. A
                // blank field sets an error, leaves reportOk false and keeps the dialog open.
                switch (radioGroupReport.getCheckedRadioButtonId()) {
                    case R.id.radioGroupReportOutfitOptionNudity:
                        reason = "nudity";
                        break;
                    case R.id.radioGroupReportOutfitOptionOffensive:
                        reason = "offensive";
                        break;
                    case R.id.radioGroupReportOutfitOptionOther:
                        if (editTextReportDescription.getText().length() == 0) {
                            reportOk = false;
                            editTextReportDescription.setError(getString(R.string.error_cannot_be_blank));
                        } else {
                            reason = editTextReportDescription.getText().toString();
                        }
                        break;
                }

                // On success the dialog closes and the thank-you popup appears without waiting for
                // the server, whose callbacks ignore the outcome.
                if (reportOk) {
                    RestManager.getInstance().reportOutfit(new RestManager.ResponseHandlerListener() {
                        @Override
                        public void onSuccess(JsonElement response) {
                            // Nothing to do on success
                        }

                        @Override
                        public void onServerFailure() {
                            // Nothing to do on failure
                        }

                        @Override
                        public void onAuthFailure() {
                            // Nothing to do on failure
                        }
                    }, photo.getPhotoId(), reason);
                    showThankYouForReportingPopup();
                    reportDialog.dismiss();
                }
            }
        });

        reportDialog.show();
    }

    /**
     * Show the "Thank You" message after reporting an outfit photo
     */
    private void showThankYouForReportingPopup() {
        // The popup is informational only and has one close button.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_thanks_for_reporting_title))
                .setMessage(getString(R.string.dialog_thanks_for_reporting_message))
                .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    // The handler is empty because the AlertDialog closes itself when its button
                    // is pressed.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Show photo accessibility dialog
     */
    private void showPhotoAccessibilityPopup() {
        // A plain dialog with no title shows the layout explaining access levels, and its only
        // button closes it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_photo_accessibility);

        Button btnGotIt = (Button) dialog.findViewById(R.id.btnGotIt);
        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Start description animation of fade out
     */
    private void startDescriptionAnimation() {
        // The fade runs from fully opaque to transparent: it waits 4000 ms, then fades over 1500
        // ms, ending about 5.5 s after the start. fillAfter keeps the panel transparent after it
        // ends.
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setStartOffset(4000);
        fadeOut.setDuration(1500);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimatingDescription = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The view's alpha must be reset to 1 because initViews and a cancelling tap set it to 0.
        // The animation then fades the panel down from that full opacity.
        layoutOutfitDescription.setAlpha(1f);
        layoutOutfitDescription.startAnimation(fadeOut);
        // The flag is set after startAnimation, and only onAnimationEnd or a tap on the panel
        // clears it.
        isAnimatingDescription = true;
    }
}
