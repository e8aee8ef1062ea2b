/*
 * Checks TagRepo's two reads: every tag sorted by name ignoring case, and only the tags flagged
 * for the search filter. Three tags are inserted in one batch, then read back as plain names.
 */
package com.zalvenor.myoutfits.database;

import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.dataobjects.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagRepoTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule: getAllTags is sorted by name ignoring case; getTagsInFilter holds only
     * the tags in the search filter.
     */
    @Test
    public void allTagsSortedAndFilterTagsSelected() {
        TagRepo repo = DbManager.getInstance().getTagRepo();
        // The third constructor argument is the search-filter flag: shoes and casual are in, Beach
        // is out.
        repo.insertOrUpdate(Arrays.asList(new Tag(1L, "shoes", true), new Tag(2L, "Beach", false),
                new Tag(3L, "casual", true)));

        // The expected order Beach, casual, shoes differs from the insertion order shoes, Beach,
        // casual, so the sort is really checked.
        assertEquals(Arrays.asList("Beach", "casual", "shoes"), names(repo.getAllTags()));
        // Compared as sets, because the order of the filter tags is not part of the rule.
        assertEquals(new HashSet<>(Arrays.asList("shoes", "casual")), new HashSet<>(names(repo.getTagsInFilter())));
    }

    private static List<String> names(List<Tag> tags) {
        List<String> names = new ArrayList<>();
        for (Tag tag : tags) {
            names.add(tag.getTagName());
        }
        return names;
    }
}
