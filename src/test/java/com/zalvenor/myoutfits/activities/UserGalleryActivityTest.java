/*
 * Tests cover the gallery of another user's public outfits. The first test creates an owner,
 * uploads a red image through the app's image helper and sets it as that owner's profile picture.
 * It then checks the title and picture in the toolbar, checks that two pages of the grid return
 * all of the owner's outfits, and checks that tapping a cell starts the public photo screen for
 * result with that outfit. The second test makes the first batch fail with the server unreachable
 * and checks that "show more" loads it. The helper upload bridges the image helper's callback to a
 * polling wait.
 */
package com.zalvenor.myoutfits.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvenor.myoutfits.PublicOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.entities.User;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.helpers.ImageHelper;
import com.zalvenor.myoutfits.volley.RestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserGalleryActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * The toolbar shows the owner's uploaded picture and name, the owner's public outfits
     * come in two pages and one opens the public photo screen.
     */
    @Test
    public void showsOwnerPagesPhotosAndOpensOne() throws IOException {
        // The owner's kept outfitIds are what the paged grid must return in full.
        PublicOutfits owner = PublicOutfits.newOwner("Eve", 13);
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // A solid red fill means any pixel checked later identifies the uploaded image.
        red.eraseColor(Color.RED);
        final String imageUrl = upload(red);
        // This runs before the viewer signs up below, so the image URL goes to the profile of the
        // user signed in at this point.
        TestSupport.call(l -> RestManager.getInstance().updateMyUserProfile(l, null, null, imageUrl, null, null));
        TestSupport.signUpAnonymously();
        // The owner's profile JSON is parsed into a User so it can travel as the intent extra.
        User user = new Gson().fromJson(PublicOutfits.profile(owner.userId()), User.class);

        Intent intent = new Intent(MyOutfits.getContext(), UserGalleryActivity.class).putExtra(UserGalleryActivity.EXTRA_USER, user);
        UserGalleryActivity gallery = Robolectric.buildActivity(UserGalleryActivity.class, intent).setup().get();
        assertEquals("Eve", ((TextView) gallery.findViewById(R.id.titleTextView)).getText().toString());
        // The profile picture is the first child of the toolbar's start content layout.
        final ImageView picture = (ImageView) ((ViewGroup) gallery.findViewById(R.id.startExtraContentLayout)).getChildAt(0);
        // Each poll advances the main looper by 100 ms and passes once the drawable is a bitmap
        // with red at pixel (5, 5).
        TestSupport.idleUntil(() -> {
            // ImageLoader hands its answers over 100 ms later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Drawable drawable = picture.getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getPixel(5, 5) == Color.RED;
        });

        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) gallery.findViewById(R.id.gridViewPhotos);
        List<Long> ids = PublicOutfits.twoPages(grid);
        // Equal sizes plus containsAll show the two pages hold exactly the owner's outfits.
        assertEquals(owner.outfitIds.size(), ids.size());
        assertTrue(ids.containsAll(owner.outfitIds));

        // The original adapter leaves out the header and footer wrapper, so position 0 is the
        // first outfit and matches ids.get(0) below.
        grid.getOriginalAdapter().getView(0, null, grid).findViewById(R.id.layoutPhotoContainer).performClick();
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(ViewPublicPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ids.get(0), ((OutfitPhoto) started.intent.getSerializableExtra(ViewPublicPhotoActivity.EXTRA_OUTFIT_PHOTO)).getPhotoId());
    }

    /**
     * Rule: when the first batch fails, the spinner goes and "show more" asks for it again.
     */
    @Test
    public void failedFirstBatchIsAskedForAgain() throws IOException {
        // One outfit, so a successful retry brings the adapter count to exactly 1.
        PublicOutfits owner = PublicOutfits.newOwner("Ida", 1);
        User user = new Gson().fromJson(PublicOutfits.profile(owner.userId()), User.class);
        Intent intent = new Intent(MyOutfits.getContext(), UserGalleryActivity.class).putExtra(UserGalleryActivity.EXTRA_USER, user);
        TestSupport.setServerReachable(false);
        final UserGalleryActivity gallery;
        try {
            gallery = Robolectric.buildActivity(UserGalleryActivity.class, intent).setup().get();
            // The loading layout turning GONE shows the failed first batch was handled while the
            // server was still unreachable.
            TestSupport.idleUntil(() -> gallery.findViewById(R.id.layoutLoadPublicOutfits).getVisibility() == View.GONE);
        } finally {
            TestSupport.setServerReachable(true);
        }
        final GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) gallery.findViewById(R.id.gridViewPhotos);
        // The retry runs with the server reachable again.
        grid.findViewById(R.id.textViewLoadMoreOutfits).performClick();
        TestSupport.idleUntil(() -> grid.getOriginalAdapter().getCount() == 1);
        assertEquals(owner.outfitIds.get(0), ((OutfitPhoto) grid.getOriginalAdapter().getItem(0)).getPhotoId());
    }

    /**
     * Uploads the bitmap as the app uploads images and returns its URL.
     */
    private static String upload(Bitmap bitmap) throws IOException {
        // The reference carries the URL from the success callback to the polling loop below.
        final AtomicReference<String> url = new AtomicReference<>();
        // The error callback throws AssertionError, so a failed upload fails the test instead of
        // polling until timeout.
        ImageHelper.uploadImage(Uri.fromFile(TestSupport.imageFile("me.png", bitmap)), url::set, error -> {
            throw new AssertionError(error);
        }, null);
        TestSupport.idleUntil(() -> url.get() != null);
        return url.get();
    }
}
