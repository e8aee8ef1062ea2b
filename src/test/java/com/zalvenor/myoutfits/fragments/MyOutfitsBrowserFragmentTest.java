/*
 * Checks the My Outfits grid on MainActivity. The first test syncs outfits through the server. The
 * others write tags, photos and photo-tag links straight into the local database, then read which
 * photo ids the grid shows. Filter and sort choices come from PrefUtils and shared preferences set
 * before the activity opens. Each test starts as a newly signed-up anonymous owner, whose user id
 * the local photos carry.
 */
package com.zalvenor.myoutfits.fragments;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.activities.MainActivity;
import com.zalvenor.myoutfits.database.DbManager;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelation;
import com.zalvenor.myoutfits.database.dataobjects.Tag;
import com.zalvenor.myoutfits.enums.OutfitAccessType;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static com.zalvenor.myoutfits.OwnOutfits.addOutfit;
import static com.zalvenor.myoutfits.OwnOutfits.grid;
import static com.zalvenor.myoutfits.OwnOutfits.gridIds;
import static com.zalvenor.myoutfits.OwnOutfits.openMain;
import static com.zalvenor.myoutfits.OwnOutfits.serverTags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
public class MyOutfitsBrowserFragmentTest {

    /**
     * One day in milliseconds, used to set last-worn times relative to now.
     */
    private static final long DAY = 86400000L;
    private String[] owner;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        owner = TestSupport.signUpAnonymously();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /** The synced outfits fill the grid; the sort popup saves "most liked" and reorders it. */
    @Test
    public void gridShowsSyncedOutfitsAndSortsByMostLiked() {
        Map<String, Long> tags = serverTags();
        long work = addOutfit("work", OutfitAccessType.PUBLIC, tags.get("Work"));
        long party = addOutfit("party", OutfitAccessType.PUBLIC, tags.get("Party"), tags.get("Work"));
        long untagged = addOutfit("untagged", OutfitAccessType.PRIVATE);
        // A second anonymous user likes the party outfit so that it has the most likes; signing
        // back in as the owner returns to the owner's grid.
        TestSupport.signUpAnonymously();
        TestSupport.call(l -> RestManager.getInstance().likeOutfit(l, party, true));
        TestSupport.signIn(owner);

        MainActivity main = openMain();
        assertEquals(new HashSet<>(Arrays.asList(work, party, untagged)), new HashSet<>(gridIds(main)));

        // The adapter held before sorting; choosing a sort must replace it with a new one.
        ListAdapter shuffled = grid(main).getAdapter();
        main.findViewById(R.id.fabSortOutfits).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewSortOutfitsBy)).performItemClick(null, 1, 1);
        assertNotSame(shuffled, grid(main).getAdapter());
        assertEquals(party, (long) gridIds(main).get(0));
        assertEquals("most_liked", main.getSharedPreferences("my_outfits_file_key", 0).getString("my_outfits_sort_by", null));
    }

    /** Rule: tags in the filter (a photo once) and the access type; no untagged when off. */
    @Test
    public void taggedPhotosFollowTagAndAccessFilters() {
        // Tags 1 and 3 are in the filter and tag 2 is not. Photo 10 has both 1 and 3 yet must
        // appear once. Photo 11 has only the excluded tag, 12 is public, and 13 is untagged while
        // the untagged option stays off.
        tag(1, true);
        tag(2, false);
        tag(3, true);
        photo(10, OutfitAccessType.PRIVATE, null, 1L, 3L);
        photo(11, OutfitAccessType.PRIVATE, null, 2L);
        photo(12, OutfitAccessType.PUBLIC, null, 1L);
        photo(13, OutfitAccessType.PRIVATE, null);
        PrefUtils.setAccessTypeToFilterBy(MyOutfits.getContext(), OutfitAccessType.PRIVATE);

        assertEquals(Arrays.asList(10L), gridIds(openMain(null)));
    }

    /** Rule: untagged photos join; with 7 days, worn 6 days ago is hidden, 7 or never not. */
    @Test
    public void untaggedPhotosJoinAndRecentlyWornAreHidden() {
        // Against the 7-day window, a photo worn 6 days ago is hidden, while one worn exactly 7
        // days ago and one never worn (null) both stay; public and private photos both show here.
        photo(20, OutfitAccessType.PRIVATE, System.currentTimeMillis() - 6 * DAY);
        photo(21, OutfitAccessType.PUBLIC, System.currentTimeMillis() - 7 * DAY);
        photo(22, OutfitAccessType.PRIVATE, null);
        PrefUtils.setIsUntaggedPhotosOptionChecked(MyOutfits.getContext(), true);
        PrefUtils.setShouldHideRecentlyWorn(MyOutfits.getContext(), true);

        assertEquals(new HashSet<>(Arrays.asList(21L, 22L)), new HashSet<>(gridIds(openMain(null))));
    }

    /** No photo, the empty view shows. */
    @Test
    public void emptyViewShowsWithoutPhotos() {
        MainActivity main = openMain(null);

        assertEquals(0, gridIds(main).size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutEmptyPhotoList).getVisibility());
    }

    /**
     * Inserts a tag row named "tag" plus its id, with the given in-filter flag.
     */
    private static void tag(long id, boolean inFilter) {
        DbManager.getInstance().getTagRepo().insertOrUpdate(new Tag(id, "tag" + id, inFilter));
    }

    /**
     * Inserts a photo owned by the signed-up user, whose id is read from prefs; a null lastWorn
     * means never worn, and one relation row is added per tag id.
     */
    private static void photo(long id, OutfitAccessType access, Long lastWorn, Long... tagIds) {
        OutfitPhoto photo = new OutfitPhoto(id, "", lastWorn, "", access.getValue(), "", 0, false,
                Long.parseLong(PrefUtils.getUserId(MyOutfits.getContext())), 0, 0L, 0);
        DbManager.getInstance().getOutfitPhotoRepo().insertOrUpdate(photo);
        for (Long tagId : tagIds) {
            DbManager.getInstance().getPhotoTagRelationRepo().insertOrUpdate(new PhotoTagRelation(id, tagId));
        }
    }
}
