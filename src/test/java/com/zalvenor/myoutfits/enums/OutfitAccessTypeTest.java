/*
 * Checks that OutfitAccessType converts both ways between its constants, the radio button ids of
 * the access option group and stored integer values, with PRIVATE as the fallback for anything it
 * cannot match.
 */
package com.zalvenor.myoutfits.enums;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OutfitAccessTypeTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule (access radios): each access type's radio id and stored value lead back
     * to it; an unknown value (3) or id gives PRIVATE.
     */
    @Test
    public void radioIdsAndValuesRoundTrip() {
        // The round trips run over every constant, so a new access type needs its own radio id and
        // its own value to pass.
        for (OutfitAccessType type : OutfitAccessType.values()) {
            assertEquals(type, OutfitAccessType.getAccessTypeByIdentifier(OutfitAccessType.getIdentifierByAccessType(type)));
            assertEquals(type, OutfitAccessType.getAccessTypeByValue(type.getValue()));
        }
        assertEquals(R.id.radioGroupAccessOptionPrivate, OutfitAccessType.getIdentifierByAccessType(OutfitAccessType.PRIVATE));
        assertEquals(OutfitAccessType.PRIVATE, OutfitAccessType.getAccessTypeByValue(3));
        // R.id.toolbar is not one of the access radios, so it must fall back to PRIVATE.
        assertEquals(OutfitAccessType.PRIVATE, OutfitAccessType.getAccessTypeByIdentifier(R.id.toolbar));
    }
}
