/*
 * Decides at launch where the app goes next. With no stored user id it waits one second and opens
 * the welcome screen. Otherwise it asks RestManager for the user's outfits and tags, and the
 * answer comes back through the ResponseHandlerListener callbacks. A successful answer first
 * registers or validates the Firebase token; then a background task parses the tags and outfits
 * and replaces the local tables with them before MainActivity opens. A server failure shows a
 * dialog whose retry repeats the same request, while an auth failure wipes the stored credentials
 * and local tables and ends the activity once the user confirms.
 */
package com.zalvenor.myoutfits.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelation;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.global.Analytics;
import com.zalvenor.myoutfits.services.FirebaseRegistrationService;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class SplashActivity extends BaseActivity implements RestManager.ResponseHandlerListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (TextUtils.isEmpty(PrefUtils.getUserId(this))) {
            // no stored user, so show the welcome screen
            ImageView logo = (ImageView) findViewById(R.id.imageViewLogo);
            logo.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Not after the user has left the splash with Back.
                    if (!isFinishing()) {
                        openWelcomeScreen();
                    }
                }
            }, 1000);

        } else {
            // The result arrives in onSuccess, onServerFailure or onAuthFailure below, and the
            // splash stays on screen until one of them moves on.
            RestManager.getInstance().getMyOutfitsAndTags(this);
        }
        // This runs on both branches, so the counter is reset to zero on every launch, whether or
        // not a user is stored.
        PrefUtils.setGenericNotifTimeSinceLastLogin(this, 0);

        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.reportScreenView("Splash Screen");
    }

    private void openWelcomeScreen() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSuccess(final JsonElement jsonElement) {
        // The response can arrive after the user has backed out; without this check a finishing
        // activity would still start the token work, the database rewrite and the next screen.
        if (!isFinishing()) {
            // Only a device whose token was never sent registers now. A null token means none is
            // available yet, so nothing is sent on this launch.
            if (!PrefUtils.getDidRegisterFirebaseToken(this)) {
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null) {
                    FirebaseRegistrationService.sendRegistrationToServer(token);
                }
            } else {
                FirebaseRegistrationService.validateFirebaseRegistration();
            }

            // Parsing and database writes run off the main thread; onPostExecute returns to it to
            // navigate or to show the error dialog.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean isSuccess;
                    try {
                        Gson gson = new Gson();
                        // Both arrays are parsed before anything is cleared, so malformed JSON
                        // throws here and leaves the stored tags and outfits as they were.
                        JsonArray jsonArray = jsonElement.getAsJsonObject().getAsJsonArray("tags");
                        Type listType = new TypeToken<List<Tag>>(){}.getType();
                        List<Tag> tags = gson.fromJson(jsonArray, listType);
                        jsonArray = jsonElement.getAsJsonObject().getAsJsonArray("outfits");
                        listType = new TypeToken<List<OutfitPhoto>>(){}.getType();
                        List<OutfitPhoto> outfits = gson.fromJson(jsonArray, listType);
                        // Relations are cleared first and written last because each one pairs an
                        // outfit id with a tag id. Tags go in before the outfits and their
                        // relations.
                        DbManager.getInstance().getPhotoTagRelationRepo().clearPhotoTagRelations();
                        DbManager.getInstance().getTagRepo().clearTags();
                        DbManager.getInstance().getTagRepo().insertOrUpdate(tags);
                        DbManager.getInstance().getOutfitPhotoRepo().clearOutfitPhotos();
                        for (OutfitPhoto outfit : outfits) {
                            DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(outfit);
                            // Related tag ids arrive as one comma-separated string; for example
                            // "3,7" becomes two relations, (photoId, 3) and (photoId, 7). A
                            // non-numeric piece makes Long.parseLong throw, which ends the loop
                            // and reports failure through the catch.
                            if (outfit.getServerDeterminedRelatedTagIds() != null) {
                                String[] ids = TextUtils.split(outfit.getServerDeterminedRelatedTagIds(), ",");
                                for (String tagId : ids) {
                                    PhotoTagRelation relation = new PhotoTagRelation(outfit.getPhotoId(), Long.parseLong(tagId));
                                    DbManager.getInstance().getPhotoTagRelationRepo().insertOrUpdate(relation);
                                }
                            }
                        }
                        PrefUtils.setAccessTypeToFilterBy(SplashActivity.this, OutfitAccessType.ALL);
                        PrefUtils.setIsUntaggedPhotosOptionChecked(SplashActivity.this, true);
                        isSuccess = true;
                    } catch (Exception e) {
                        Log.e(SplashActivity.class.getSimpleName(), "Json parsing failed with following error ->");
                        e.printStackTrace();
                        isSuccess = false;
                    }

                    return isSuccess;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    if (!isFinishing()) {
                        if (result) {
                            Intent openMainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);
                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task. finish() drops the splash so Back does not return to it.
                            openMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(openMainActivityIntent);
                            finish();
                        } else {
                            showConnectionErrorDialog();
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onServerFailure() {
        if (!isFinishing()) {
            showConnectionErrorDialog();
        }
    }

    @Override
    public void onAuthFailure() {
        // Blanking the user id makes the next launch take the welcome-screen branch of onCreate.
        // The tables are cleared so none of this user's outfits or tags stay stored. These steps
        // run even when the activity is already finishing.
        PrefUtils.setUserId(getApplicationContext(), "");
        PrefUtils.setUserPassword(getApplicationContext(), "");
        PrefUtils.setDidRegisterUser(getApplicationContext(), false);
        DbManager.getInstance().getPhotoTagRelationRepo().clearPhotoTagRelations();
        DbManager.getInstance().getTagRepo().clearTags();
        DbManager.getInstance().getOutfitPhotoRepo().clearOutfitPhotos();

        if (!isFinishing()) {
            showRegistrationFailureDialog();
        }
    }

    private void showConnectionErrorDialog() {
        // The dialog is not cancelable, so the user must either retry, which sends the same
        // request and lands in these callbacks again, or exit.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_connection_error_title))
                .setMessage(getString(R.string.dialog_connection_error_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RestManager.getInstance().getMyOutfitsAndTags(SplashActivity.this);
                    }
                })
                .setNegativeButton(getString(R.string.btn_exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).show();
    }

    private void showRegistrationFailureDialog() {
        // The only button finishes the activity. Because the user id was cleared, the welcome
        // screen is shown on the next launch.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_authentication_failure_title))
                .setMessage(getString(R.string.dialog_authentication_failure_message))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }).show();
    }
}
