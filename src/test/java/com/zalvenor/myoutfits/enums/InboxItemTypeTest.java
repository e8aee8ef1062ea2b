package com.zalvenor.myoutfits.enums;

import com.zalvenor.myoutfits.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InboxItemTypeTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule (rows per item type): the server's item_type strings and the stored numbers map
     * to the types and back, ignoring case; anything unknown is CUSTOM.
     */
    @Test
    public void stringsAndValuesMapToTypes() {
        for (InboxItemType type : InboxItemType.values()) {
            assertEquals(type, InboxItemType.getTypeByString(InboxItemType.getStringByType(type).toUpperCase()));
            assertEquals(type, InboxItemType.getInboxTypeByValue(type.getValue()));
        }
        assertEquals("new_outfit_comment", InboxItemType.getStringByType(InboxItemType.NEW_OUTFIT_COMMENT));
        assertEquals(InboxItemType.CUSTOM, InboxItemType.getTypeByString("new_follower"));
        assertEquals(InboxItemType.CUSTOM, InboxItemType.getInboxTypeByValue(2));
    }
}
