/*
 * Checks that getAllMyOutfitPhotos picks rows by the user id stored in PrefUtils, while
 * getAllOutfitPhotos returns every row. Three photos are seeded through insertOrUpdate after a
 * fresh app set-up.
 */
package com.zalvenor.myoutfits.database;

import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OutfitPhotoRepoTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule: my outfits are the rows with the stored user id; rows with another id or none are
     * not.
     */
    @Test
    public void myPhotosSelectedByStoredUserId() {
        // The stored id is the string "5"; it must match the Long user id 5 of photo 1.
        PrefUtils.setUserId(MyOutfits.getContext(), "5");
        OutfitPhotoRepo repo = DbManager.getInstance().getOutfitPhotoRepo();
        repo.insertOrUpdate(photo(1L, 5L));
        repo.insertOrUpdate(photo(2L, 7L));
        // A row with a null user id is not counted as mine, even with a user stored.
        repo.insertOrUpdate(photo(3L, null));

        List<OutfitPhoto> mine = repo.getAllMyOutfitPhotos();
        assertEquals(1, mine.size());
        assertEquals(1L, (long) mine.get(0).getPhotoId());
        assertEquals(3, repo.getAllOutfitPhotos().size());
    }

    private static OutfitPhoto photo(Long id, Long userId) {
        // Only the photo id, the URI "u" + id and the user id vary; the other fields are fixed
        // zeros, nulls and false.
        return new OutfitPhoto(id, "u" + id, null, null, 0, null, 0, false, userId, 0, 0L, 0);
    }
}
