/*
 * Shows one outfit photo passed in the launching intent: Glide loads it into an image view made
 * zoomable, and a description panel is shown and then faded out over it. onCreate reads the photo,
 * then initViews wires the views and click handlers. setAccessTypeIcon and setLastWorn draw their
 * text and icon from the shared photo field, which onPhotoTagsEdited replaces with a fresh
 * database copy. Delete and mark-as-worn each send a server request and change the local database
 * at once, without waiting for the reply. isAnimatingDescription is shared between the fade
 * listener and the panel's tap handler so a tap can toggle the panel.
 */
package com.zalvenor.myoutfits.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.fragments.CommentFragment;
import com.zalvenor.myoutfits.fragments.EditPhotoTagsFragment;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.global.Constants;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements PhotoTagsEditedListener because the edit-tags handler passes this activity to
 * EditPhotoTagsFragment, which then calls back onPhotoTagsEdited.
 */
public class ViewPhotoActivity extends BaseActivity implements EditPhotoTagsFragment.PhotoTagsEditedListener {
    private static final String TAG = ViewPhotoActivity.class.getSimpleName();
    public static final String EXTRA_OUTFIT_PHOTO = "EXTRA_OUTFIT_PHOTO";

    /**
     * Set once from the intent extra and later replaced by onPhotoTagsEdited; every render method
     * and click handler reads it, so it must be non-null before initViews runs.
     */
    private OutfitPhoto photo;

    private ImageView imageViewDisplayedPhoto;
    private ViewGroup layoutOutfitDescription;
    private TextView textViewOutfitDescription;
    private ImageView imageViewAccess;
    private TextView textViewLastWorn;

    /**
     * True from the moment startDescriptionAnimation starts a fade until the animation ends or the
     * panel is tapped while fading.
     */
    private volatile boolean isAnimatingDescription = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_photo);

        Bundle data = getIntent().getExtras();

        // A missing extra calls finish() but onCreate still runs on, so photo stays null and the
        // guard below skips all view setup and image loading.
        if (data != null && data.containsKey(EXTRA_OUTFIT_PHOTO)) {
            photo = (OutfitPhoto)data.getSerializable(EXTRA_OUTFIT_PHOTO);
        } else {
            Log.e(TAG, "Missing 'EXTRA_OUTFIT_PHOTO' extra to open " + TAG);

            Toast.makeText(this, getString(R.string.error_no_photo_to_show), Toast.LENGTH_SHORT).show();
            finish();
        }

        if (photo != null) {
            initViews();

            // skipMemoryCache(true) keeps this image out of Glide's memory cache; a failed load
            // shows img_not_found instead.
            Glide.with(this)
                    .load(photo.getUri())
                    .error(getResources().getDrawable(R.drawable.img_not_found))
                    .fitCenter()
                    .skipMemoryCache(true)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false lets Glide go on and set the error drawable; the
                            // description animation is not started, so after a failed load the
                            // panel stays hidden until tapped.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The panel is first revealed only once the image is in place, so its
                            // 4-second visible period is not used up while the image is still
                            // loading.
                            startDescriptionAnimation();
                            // The attacher is created after the drawable is ready and update() is
                            // called so pinch zoom is measured against the loaded image.
                            new PhotoViewAttacher(imageViewDisplayedPhoto).update();
                            // False means Glide itself puts the drawable into
                            // imageViewDisplayedPhoto.
                            return false;
                        }
                    })
                    .into(imageViewDisplayedPhoto);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported on every resume, not only when the activity is first created.
        Analytics.reportScreenView("Photo View");
    }

    /**
     * Needs the layout already set and photo non-null; each findViewById below assumes the id
     * exists in activity_view_photo.
     */
    private void initViews() {
        imageViewDisplayedPhoto = findViewById(R.id.imageViewDisplayedPhoto);

        layoutOutfitDescription = findViewById(R.id.layoutOutfitDescription);
        textViewOutfitDescription = findViewById(R.id.textViewOutfitDescription);

        imageViewAccess = findViewById(R.id.imageViewAccess);
        imageViewAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoAccessibilityPopup();
            }
        });

        // Must follow the assignment of imageViewAccess, just as setLastWorn must follow the
        // assignment of textViewLastWorn, since both helpers write into those fields.
        setAccessTypeIcon();

        textViewLastWorn = findViewById(R.id.textViewLastWorn);

        setLastWorn();

        // A null or empty description leaves whatever text the layout gives the view.
        if (!TextUtils.isEmpty(photo.getDescription())) {
            textViewOutfitDescription.setText(photo.getDescription());
        }

        // Hidden at first; startDescriptionAnimation raises the alpha to 1 when the image is
        // ready.
        layoutOutfitDescription.setAlpha(0.0f);
        layoutOutfitDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while fading hides the panel at once; a tap once it is hidden starts
                // another show-then-fade cycle.
                if (isAnimatingDescription) {
                    layoutOutfitDescription.clearAnimation();
                    layoutOutfitDescription.setAlpha(0.0f);
                    isAnimatingDescription = false;
                } else {
                    startDescriptionAnimation();
                }
            }
        });

        TextView textViewViews = findViewById(R.id.textViewViews);
        // Locale.US with %,d always groups with commas, so 12345 views shows as "12,345" whatever
        // the device locale.
        textViewViews.setText(String.format(Locale.US, "%,d", photo.getViews()));

        TextView textViewComments = findViewById(R.id.textViewComments);
        textViewComments.setText(String.format(Locale.US, "%,d", photo.getComments()));

        TextView textViewLikes = findViewById(R.id.textViewLikes);
        textViewLikes.setText(String.format(Locale.US, "%,d", photo.getLikes()));

        ViewGroup layoutComments = findViewById(R.id.layoutComments);

        layoutComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commitAllowingStateLoss lets the dialog be added even after the activity saved
                // its state, at the cost of the transaction not being restored.
                CommentFragment dialog = CommentFragment.newInstance(photo, new Bundle());
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(dialog, CommentFragment.class.getSimpleName())
                        .commitAllowingStateLoss();
            }
        });

        View layoutBtnEditTags = findViewById(R.id.layoutBtnEditTags);

        layoutBtnEditTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing this activity makes the dialog call onPhotoTagsEdited after tags change.
                EditPhotoTagsFragment dialog = EditPhotoTagsFragment.newInstance(ViewPhotoActivity.this, photo.getPhotoId());
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(dialog, EditPhotoTagsFragment.class.getSimpleName())
                        .commitAllowingStateLoss();
            }
        });

        View layoutBtnDeletePhoto = findViewById(R.id.layoutBtnDeletePhoto);

        layoutBtnDeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ViewPhotoActivity.this)
                        .setTitle(getString(R.string.dialog_delete_photo_title))
                        .setMessage(getString(R.string.dialog_delete_photo_message))
                        .setPositiveButton(getString(R.string.dialog_delete_photo_positive), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The request runs asynchronously; the local rows are deleted
                                // right after it is sent, not on success, and onSuccess and
                                // onAuthFailure do nothing.
                                RestManager.getInstance().deleteOutfit(new RestManager.ResponseHandlerListener() {
                                    @Override
                                    public void onSuccess(JsonElement response) {

                                    }

                                    @Override
                                    public void onServerFailure() {
                                        // The toast is shown only while the activity is not
                                        // finishing; this handler calls finish() right after
                                        // sending the request.
                                        if (!isFinishing()) {
                                            Toast.makeText(ViewPhotoActivity.this, getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onAuthFailure() {

                                    }
                                }, photo.getPhotoId());

                                // Relation rows for the photo are removed before the photo row
                                // itself.
                                DbManager.getInstance().getPhotoTagRelationRepo().deleteAllPhotoTagRelationsForPhotoId(photo.getPhotoId());
                                DbManager.getInstance().getOutfitPhotoRepo().deleteOutfitPhotoWithId(photo.getPhotoId());

                                // Every tag in the repo has resetPhotoTagRelationList called once
                                // the relation rows for this photo are gone.
                                List<Tag> allTags = DbManager.getInstance().getTagRepo().getAllTags();
                                for (Tag tag : allTags) {
                                    tag.resetPhotoTagRelationList();
                                }

                                Intent resultIntent = new Intent();

                                // RESULT_OK with an empty intent tells the caller only that
                                // something changed; no extras are passed.
                                setResult(Activity.RESULT_OK, resultIntent);

                                finish();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            }
        });

        View layoutBtnMarkAsWorn = findViewById(R.id.layoutBtnMarkAsWorn);

        layoutBtnMarkAsWorn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One timestamp is shared by the in-memory photo, the server request and the
                // database row so all three hold the same value.
                long currentTime = System.currentTimeMillis();

                photo.setLastWorn(currentTime);

                // Of the trailing arguments only the fourth, the current time, is non-null.
                RestManager.getInstance().updateOutfit(new RestManager.ResponseHandlerListener() {
                    @Override
                    public void onSuccess(JsonElement response) {

                    }

                    @Override
                    public void onServerFailure() {
                        if (!isFinishing()) {
                            Toast.makeText(ViewPhotoActivity.this, getString(R.string.error_action_sync), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAuthFailure() {

                    }
                }, photo.getPhotoId(), null, null, currentTime, null);

                // A fresh row is read from the repo and updated there, apart from the in-memory
                // photo set above.
                OutfitPhoto outfitPhoto = DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(photo.getPhotoId());
                outfitPhoto.setLastWorn(currentTime);
                DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(outfitPhoto);

                // Redraws from photo, whose lastWorn now equals currentTime, so the text reads as
                // today.
                setLastWorn();

                // The preference is set only by the dialog's button, so the dialog shows on each
                // mark until that button is tapped; after that a toast is shown instead.
                if (!didSeeOutfitOfTheDayPopup()) {
                    showOutfitOfTheDayDialog();
                } else {
                    Toast.makeText(ViewPhotoActivity.this, getString(R.string.dialog_outfit_of_the_day_chosen_title), Toast.LENGTH_SHORT).show();
                }

                Analytics.reportEvent("Outfit", "Marked as Worn", null);
            }
        });
    }

    private void setAccessTypeIcon() {
        // Any access value other than PRIVATE or FRIENDS_ONLY falls to the default branch and
        // shows the public icon.
        OutfitAccessType accessType = OutfitAccessType.getAccessTypeByValue(photo.getAccess());

        switch (accessType) {
            case PRIVATE:
                imageViewAccess.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_private));
                break;
            case FRIENDS_ONLY:
                imageViewAccess.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_friends_only));
                break;
            default:
                imageViewAccess.setImageDrawable(getResources().getDrawable(R.drawable.ic_img_public));
                break;
        }
    }

    private void setLastWorn() {
        if (photo.getLastWorn() != null) {
            // Day numbers are whole local calendar days since the epoch: each time is shifted by
            // the time zone's offset at that time before dividing.
            long now = System.currentTimeMillis();
            TimeZone timeZone = TimeZone.getDefault();
            // Example at UTC+2: 23:30 local is 21:30 UTC; adding the 2-hour offset before dividing
            // puts it in the local day, not the UTC one.
            long currentDayValue = (now + timeZone.getOffset(now)) / DateUtils.DAY_IN_MILLIS;
            long lastDayWornValue = (photo.getLastWorn() + timeZone.getOffset(photo.getLastWorn())) / DateUtils.DAY_IN_MILLIS;

            String dayWornString;
            // Whole-day differences, not elapsed hours, pick the text: worn at 23:00 and viewed at
            // 01:00 the next day gives a difference of 1, so "yesterday".
            if (currentDayValue == lastDayWornValue) {
                dayWornString = getString(R.string.today);
            } else if (currentDayValue == lastDayWornValue + 1) {
                dayWornString = getString(R.string.yesterday);
            } else if (currentDayValue <= lastDayWornValue + 30) {
                dayWornString = String.format(getString(R.string.days_ago_format), currentDayValue - lastDayWornValue);
            } else {
                dayWornString = getString(R.string.more_than_30_days_ago);
            }

            textViewLastWorn.setText(String.format(getString(R.string.last_worn_format), dayWornString));
        } else {
            // A null lastWorn means the photo was never marked as worn.
            textViewLastWorn.setText(String.format(getString(R.string.last_worn_format), getString(R.string.never)));
        }
    }

    private boolean didSeeOutfitOfTheDayPopup() {
        // Reads the same file and key that showOutfitOfTheDayDialog writes; the false default
        // makes the first mark show the dialog.
        SharedPreferences sharedPref = getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(Constants.PREF_KEY_DID_SEE_OUTFIT_OF_THE_DAY_POPUP, false);
    }

    private void showOutfitOfTheDayDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_outfit_of_the_day_chosen_title))
                .setMessage(getString(R.string.dialog_outfit_of_the_day_chosen_message))
                .setPositiveButton(getString(R.string.btn_got_it), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPref = getSharedPreferences(Constants.PREF_FILE_KEY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(Constants.PREF_KEY_DID_SEE_OUTFIT_OF_THE_DAY_POPUP, true);
                        // apply() writes to disk in the background but updates the in-memory value
                        // at once, so the next didSeeOutfitOfTheDayPopup call already returns
                        // true.
                        editor.apply();
                    }
                })
                .show();
    }

    private void showPhotoAccessibilityPopup() {
        final Dialog dialog = new Dialog(this);
        // The title feature must be requested before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_photo_accessibility);

        Button btnGotIt = dialog.findViewById(R.id.btnGotIt);
        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void startDescriptionAnimation() {
        // Timeline: fully visible for 4000 ms, then fading for 1500 ms, so the panel is gone 5500
        // ms after the start.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f);

        fadeOut.setStartOffset(4000);
        fadeOut.setDuration(1500);

        // setFillAfter keeps the end transformation (alpha 0) after the animation stops, while the
        // view's own alpha stays 1.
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

        // The view alpha must be 1 first because initViews and the tap handler set it to 0, and
        // the animation's alpha is multiplied with it.
        layoutOutfitDescription.setAlpha(1.0f);
        layoutOutfitDescription.startAnimation(fadeOut);
        // Set after startAnimation, so the flag reads true for the whole fade until onAnimationEnd
        // clears it.
        isAnimatingDescription = true;
    }

    @Override
    public void onPhotoTagsEdited() {
        // Tag edits also report RESULT_OK so the caller knows to refresh.
        Intent resultIntent = new Intent();

        setResult(Activity.RESULT_OK, resultIntent);

        // The database copy replaces the field, so later click handlers and redraws use the edited
        // values; the last-worn text is not redrawn here.
        photo = DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(photo.getPhotoId());

        textViewOutfitDescription.setText(photo.getDescription());

        setAccessTypeIcon();

        // Cancels any running fade so the new description gets the full 4-second visible period
        // again.
        layoutOutfitDescription.clearAnimation();

        startDescriptionAnimation();
    }
}
