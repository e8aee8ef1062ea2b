package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalvenor.myoutfits.PublicOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.MainActivity;
import com.zalvenor.myoutfits.activities.ViewPublicPhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.List;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicGalleryFragmentTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * J12: the Public Gallery tab shows a batch, "show more" brings the rest without repeats, a
     * photo opens the public photo screen and its like comes back into the grid.
     */
    @Test
    public void galleryPagesOpensPhotoAndTakesBackTheLike() {
        PublicOutfits owner = PublicOutfits.newOwner("Bea", 13);
        TestSupport.signUpAnonymously();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        tabStrip.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPagerOutfitBrowser)).getCurrentItem());

        View gallery = gallery(main).getView();
        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) gallery.findViewById(R.id.gridViewPhotos);
        List<Long> ids = PublicOutfits.twoPages(grid);
        ListAdapter adapter = grid.getOriginalAdapter();
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertTrue(ids.containsAll(owner.outfitIds));

        int position = ids.indexOf(owner.outfitIds.get(0));
        adapter.getView(position, null, grid).findViewById(R.id.layoutPhotoContainer).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ViewPublicPhotoActivity photo = Robolectric.buildActivity(ViewPublicPhotoActivity.class, started.intent).setup().get();
        photo.findViewById(R.id.imageViewLiked).performClick();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());

        TextView likes = (TextView) adapter.getView(position, null, grid).findViewById(R.id.textViewLikes);
        assertEquals("1", likes.getText().toString());
    }

    private static Fragment gallery(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PublicGalleryFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no Public Gallery");
    }
}
