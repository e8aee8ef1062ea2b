/*
 * Drives the Public Gallery tab of MainActivity against the server: paging, opening a photo and
 * carrying its like back, rebuilding the tab views, the empty state and a failed first load. The
 * helpers reach the gallery fragment's view through OwnOutfits.tab and its header-and-footer grid,
 * whose getOriginalAdapter gives the photo adapter without the footer. remakeHome detaches and
 * reattaches the fragment in fragmentContainer, then idles the looper, and the gallery's grid
 * comes back as a new view. tearDown waits for requests so none run into the next test.
 */
package com.zalvenor.myoutfits.fragments;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalvenor.myoutfits.OwnOutfits;
import com.zalvenor.myoutfits.PublicOutfits;
import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.MainActivity;
import com.zalvenor.myoutfits.activities.ViewPublicPhotoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicGalleryFragmentTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * The Public Gallery tab shows a batch, "show more" brings the rest without repeats, a
     * photo opens the public photo screen and its like comes back into the grid.
     */
    @Test
    public void galleryPagesOpensPhotoAndTakesBackTheLike() {
        // All 13 of Bea's outfits must appear among the ids read over the two pages below.
        PublicOutfits owner = PublicOutfits.newOwner("Bea", 13);
        TestSupport.signUpAnonymously();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The tab strip is the first child of the tabs view, and its child 1 is the gallery tab,
        // as the pager moving to page 1 confirms.
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        tabStrip.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPagerOutfitBrowser)).getCurrentItem());

        GridViewWithHeaderAndFooter grid = grid(main);
        List<Long> ids = PublicOutfits.twoPages(grid);
        ListAdapter adapter = grid.getOriginalAdapter();
        // Equal list and set sizes mean no outfit was repeated across the two batches.
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertTrue(ids.containsAll(owner.outfitIds));

        int position = ids.indexOf(owner.outfitIds.get(0));
        adapter.getView(position, null, grid).findViewById(R.id.layoutPhotoContainer).performClick();
        // The photo screen is started for a result, so it is built from that intent and liked, and
        // its result intent is fed back to main as RESULT_OK; this is the path by which the grid
        // learns of the like.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ViewPublicPhotoActivity photo = Robolectric.buildActivity(ViewPublicPhotoActivity.class, started.intent).setup().get();
        photo.findViewById(R.id.imageViewLiked).performClick();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());

        // A fresh row view for the same position shows the like count the adapter now holds.
        TextView likes = (TextView) adapter.getView(position, null, grid).findViewById(R.id.textViewLikes);
        assertEquals("1", likes.getText().toString());
    }

    /**
     * Rule: when the tabs' views are made again (Home detached and attached), the gallery shows
     * the batch it holds in the new grid.
     */
    @Test
    public void galleryMadeAgainShowsItsBatch() {
        // Kim's outfit makes the first batch non-empty, so the count compared after remaking is of
        // real rows.
        PublicOutfits.newOwner("Kim", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridViewWithHeaderAndFooter before = grid(main);
        // Waits for the first batch so there is a held batch for the remade grid to show.
        TestSupport.idleUntil(() -> before.getOriginalAdapter() != null);
        remakeHome(main);
        GridViewWithHeaderAndFooter after = grid(main);
        assertNotSame(before, after);
        assertEquals(before.getOriginalAdapter().getCount(), after.getOriginalAdapter().getCount());
    }

    /**
     * Rule: with no public outfits the gallery shows its empty text, also once made again.
     */
    @Test
    public void emptyGalleryMadeAgainShowsEmptyText() throws IOException {
        TestSupport.signUpAnonymously();
        // Every request gets an empty outfit list with nothing more to load; the finally block
        // sets the server reachable again.
        TestSupport.answerEveryRequest("{\"more_outfits\":false,\"outfits\":[]}");
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.idleUntil(() -> gallery(main).findViewById(R.id.textViewEmptyPhotoList).getVisibility() == View.VISIBLE);
            remakeHome(main);
            assertEquals(View.VISIBLE, gallery(main).findViewById(R.id.textViewEmptyPhotoList).getVisibility());
        } finally {
            TestSupport.setServerReachable(true);
        }
    }

    /**
     * Rule: when the first batch fails, the spinner goes and "show more" asks for it again.
     */
    @Test
    public void failedFirstBatchIsAskedForAgain() throws IOException {
        PublicOutfits.newOwner("Lou", 1);
        // With the server unreachable the first batch fails; the wait ends once the loading layout
        // is gone, and reachability is restored before the batch is asked for again.
        TestSupport.setServerReachable(false);
        final MainActivity main;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestSupport.idleUntil(() -> gallery(main).findViewById(R.id.layoutLoadPublicOutfits).getVisibility() == View.GONE);
        } finally {
            TestSupport.setServerReachable(true);
        }
        // The load-more text in the grid's footer retries the first batch, and a count above zero
        // shows that it came through.
        grid(main).findViewById(R.id.textViewLoadMoreOutfits).performClick();
        TestSupport.idleUntil(() -> grid(main).getOriginalAdapter().getCount() > 0);
    }

    private static View gallery(MainActivity main) {
        return OwnOutfits.tab(main, PublicGalleryFragment.class).getView();
    }

    private static GridViewWithHeaderAndFooter grid(MainActivity main) {
        return (GridViewWithHeaderAndFooter) gallery(main).findViewById(R.id.gridViewPhotos);
    }

    private static void remakeHome(MainActivity main) {
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
