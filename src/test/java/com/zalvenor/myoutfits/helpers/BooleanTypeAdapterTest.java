package com.zalvenor.myoutfits.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.database.dataobjects.InboxItem;
import com.zalvenor.myoutfits.database.dataobjects.OutfitPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BooleanTypeAdapterTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule (J12, J16 outfits, J17 inbox items): entities read through the app's Gson set-up take
     * is_liked / is_read as true/false or 1/0.
     */
    @Test
    public void entitiesReadBooleansAsWordsOrDigits() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, new BooleanTypeAdapter()).create();

        OutfitPhoto liked = gson.fromJson("{\"outfit_id\":4,\"is_liked\":1,\"tag_ids\":\"4,9\"}", OutfitPhoto.class);
        assertEquals(4L, (long) liked.getPhotoId());
        assertTrue(liked.getIsLiked());
        assertEquals("4,9", liked.getServerDeterminedRelatedTagIds());
        assertFalse(gson.fromJson("{\"is_liked\":false}", OutfitPhoto.class).getIsLiked());

        assertFalse(gson.fromJson("{\"id\":2,\"is_read\":0}", InboxItem.class).getIsRead());
        assertTrue(gson.fromJson("{\"id\":2,\"is_read\":true}", InboxItem.class).getIsRead());
    }
}
