package com.zalvenor.myoutfits.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zalvenor.myoutfits.OwnOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.fragments.AddNewTagFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPhotoActivityTest {

    private AddPhotoActivity add;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        TestSupport.signUpAnonymously();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * Gallery, crop, new tag (addtag); Done refuses no photo / no tag, then uploads
     * 480x600 and 1080x1600, addoutfit, saves locally; the grid shows it.
     */
    @Test
    public void addsGalleryPhotoWithNewTag() throws Exception {
        MainActivity main = OwnOutfits.openMain();
        main.findViewById(R.id.fabAddPhoto).performClick();
        ShadowActivity.IntentForResult addIntent = shadowOf(main).getNextStartedActivityForResult();
        add = Robolectric.buildActivity(AddPhotoActivity.class, addIntent.intent).setup().get();

        done(R.string.message_no_photo_selected);
        pick(TestSupport.imageFile("pick.jpg", Bitmap.createBitmap(1200, 1500, Bitmap.Config.ARGB_8888)));
        crop();
        done(R.string.message_no_tags_selected);

        ListView tags = (ListView) add.findViewById(R.id.listViewTags);
        tags.getAdapter().getView(tags.getAdapter().getCount() - 1, null, tags).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View newTag = add.getSupportFragmentManager().findFragmentByTag(AddNewTagFragment.class.getSimpleName()).getView();
        ((TextView) newTag.findViewById(R.id.editTextTagName)).setText("Beach");
        newTag.findViewById(R.id.btnAdd).performClick();
        TestSupport.idleUntil(() -> tags.getAdapter().getCount() == 8);
        OwnOutfits.row(tags, "Beach").findViewById(R.id.checkBoxTag).performClick();
        OwnOutfits.row(tags, "Summer").findViewById(R.id.checkBoxTag).performClick();
        add.findViewById(R.id.radioGroupAccessOptionPublic).performClick();
        ((TextView) add.findViewById(R.id.editTextOutfitDescription)).setText("Sunny");
        add.findViewById(R.id.btnDone).performClick();
        TestSupport.idleUntil(() -> add.isFinishing());

        long id = shadowOf(add).getResultIntent().getLongExtra(AddPhotoActivity.RESULT_NEW_OUTFIT_PHOTO_ID, 0);
        OutfitPhoto local = DbManager.getInstance().getOutfitPhotoRepo().getOutfitPhotoForId(id);
        assertEquals("Sunny", local.getDescription());
        assertEquals(2, local.getPhotoTagRelationList().size());
        Map<String, Long> serverTags = OwnOutfits.serverTags();
        JsonObject server = OwnOutfits.serverOutfit(id);
        assertEquals(serverTags.get("Beach") + "," + serverTags.get("Summer"), server.get("tag_ids").getAsString());
        assertEquals(2, server.get("access").getAsInt());
        assertArrayEquals(new int[]{480, 600}, TestSupport.imageSize(local.getThumbnailUrl()));
        assertArrayEquals(new int[]{1080, 1600}, TestSupport.imageSize(server.get("url").getAsString()));

        shadowOf(main).receiveResult(addIntent.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(Arrays.asList(id), OwnOutfits.gridIds(main));
    }

    /** Rule: the new-tag dialog made again with its screen (rotation) adds to the new list. */
    @Test
    public void newTagDialogMadeAgainAddsToTheList() {
        ActivityController<AddPhotoActivity> controller = Robolectric.buildActivity(AddPhotoActivity.class).setup();
        ListView tags = (ListView) controller.get().findViewById(R.id.listViewTags);
        tags.getAdapter().getView(tags.getAdapter().getCount() - 1, null, tags).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        add = controller.get();
        final ListView newTags = (ListView) add.findViewById(R.id.listViewTags);
        final int count = newTags.getAdapter().getCount();
        View newTag = add.getSupportFragmentManager().findFragmentByTag(AddNewTagFragment.class.getSimpleName()).getView();
        ((TextView) newTag.findViewById(R.id.editTextTagName)).setText("Hike");
        newTag.findViewById(R.id.btnAdd).performClick();
        TestSupport.idleUntil(() -> newTags.getAdapter().getCount() == count + 1);
    }

    /** The camera writes into the file handed to it; the photo is cropped and shown. */
    @Test
    public void cameraPhotoIsCroppedAndShown() throws Exception {
        add = Robolectric.buildActivity(AddPhotoActivity.class).setup().get();
        ComponentName cameraApp = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(add.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(add.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        // As on a device, the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());

        add.findViewById(R.id.layoutOptionCamera).performClick();
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        try (OutputStream out = add.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        crop();

        assertEquals(View.GONE, add.findViewById(R.id.layoutChoosePhotoSource).getVisibility());
    }

    /** Rule: a failed crop (no image) leaves no photo. */
    @Test
    public void failedCropLeavesNoPhoto() throws Exception {
        add = Robolectric.buildActivity(AddPhotoActivity.class).setup().get();
        File notImage = new File(add.getFilesDir(), "notes.txt");
        new FileOutputStream(notImage).close();

        pick(notImage);
        crop();

        done(R.string.message_no_photo_selected);
    }

    private void done(int refusal) {
        add.findViewById(R.id.btnDone).performClick();
        assertEquals(add.getString(refusal), ShadowToast.getTextOfLatestToast());
    }

    private void pick(File file) {
        add.findViewById(R.id.layoutOptionGallery).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the cropper with the intent the app sent and hands its result back. */
    private void crop() {
        Intent request = shadowOf(add).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        shadowOf(add).receiveResult(request, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }
}
