/*
 * Checks the two bulk deletes of photo-tag links: one by photo id, then one by tag id, each
 * removing only the matching rows. Five (photo, tag) pairs are seeded and read back as "photo-tag"
 * strings in the order the repo returns them.
 */
package com.zalvenor.myoutfits.database;

import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.dataobjects.PhotoTagRelation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoTagRelationRepoTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule (delete tag, delete outfit): relations go by photo id and by tag id, the others
     * stay.
     */
    @Test
    public void deletesRelationsByPhotoIdAndByTagId() {
        PhotoTagRelationRepo repo = DbManager.getInstance().getPhotoTagRelationRepo();
        repo.insertOrUpdate(new PhotoTagRelation(1L, 1L));
        repo.insertOrUpdate(new PhotoTagRelation(1L, 2L));
        repo.insertOrUpdate(new PhotoTagRelation(2L, 1L));
        repo.insertOrUpdate(new PhotoTagRelation(2L, 3L));
        repo.insertOrUpdate(new PhotoTagRelation(3L, 2L));

        // Removes 1-1 and 1-2, the links of photo 1; tag 1 still links photo 2, so 2-1 stays.
        repo.deleteAllPhotoTagRelationsForPhotoId(1L);
        assertEquals(Arrays.asList("2-1", "2-3", "3-2"), pairs(repo));

        // Of the remaining links only 3-2 has tag 2.
        repo.deleteAllPhotoTagRelationsForTagId(2L);
        assertEquals(Arrays.asList("2-1", "2-3"), pairs(repo));
    }

    /**
     * The expected lists rely on getAllPhotoTagRelations returning rows in insertion order.
     */
    private static List<String> pairs(PhotoTagRelationRepo repo) {
        List<String> pairs = new ArrayList<>();
        for (PhotoTagRelation relation : repo.getAllPhotoTagRelations()) {
            pairs.add(relation.getPhotoId() + "-" + relation.getTagId());
        }
        return pairs;
    }
}
