/*
 * Checks, under Robolectric with the app set up before each test, how a string map from a push
 * data payload becomes an FcmMessageData. One map is built and read. It is then changed in place
 * and read again, so the second construction sees the changed keys.
 */
package com.zalvenor.myoutfits.entities;

import com.zalvenor.myoutfits.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FcmMessageDataTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule: the push data payload maps code and importance ignoring case and decodes the
     * amount; missing or unknown values give NONE, LOW and 0.
     */
    @Test
    public void payloadMapsToCodeImportanceAndAmount() {
        Map<String, String> payload = new HashMap<>();
        payload.put("message_code", "New_Outfit_Like");
        payload.put("importance", "HIGH");
        payload.put("title", "Liked");
        // The amount is sent in hex form here, and the check below expects "0x10" to come out as
        // 16.
        payload.put("amount", "0x10");
        FcmMessageData data = new FcmMessageData(payload);
        assertEquals(FcmMessageData.MessageCode.NEW_OUTFIT_LIKE, data.getCode());
        assertEquals(FcmMessageData.MessageImportance.HIGH, data.getImportance());
        assertEquals("Liked", data.getTitle());
        assertEquals(16, (int) data.getAmount());

        // The same map is reused with a code that matches no known code, an unknown importance, a
        // non-numeric amount and no title, so each getter falls back.
        payload.put("message_code", "new_badge");
        payload.put("importance", "urgent");
        payload.put("amount", "many");
        payload.remove("title");
        data = new FcmMessageData(payload);
        assertEquals(FcmMessageData.MessageCode.NONE, data.getCode());
        assertEquals(FcmMessageData.MessageImportance.LOW, data.getImportance());
        assertNull(data.getTitle());
        assertEquals(0, (int) data.getAmount());
    }
}
