/*
 * Builds a signed DefaultRequest and recomputes its Checksum header independently with SHA-256. It
 * then sends the request through RestManager's queue and waits for the reply. The success and
 * error listeners both write to one AtomicReference, so the wait ends on either outcome. The final
 * parse then fails unless a JSON answer with code 3 came back.
 */
package com.zalvenor.myoutfits.volley;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonParser;
import com.zalvenor.myoutfits.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefaultRequestTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    @After
    public void tearDown() {
        TestSupport.idleUntilRequestsFinish();
    }

    /**
     * Rule (every signed call): the default headers carry the user id and the SHA-256
     * checksum of "service?params&password&nonce&secret&timestamp", and the server accepts them.
     */
    @Test
    public void signedHeadersAreAcceptedByTheServer() throws Exception {
        // user[0] is the user id expected in User-Id. user[1] is the password part of the signed
        // string.
        String[] user = TestSupport.signUpAnonymously();
        final AtomicReference<String> answer = new AtomicReference<>();
        DefaultRequest request = new DefaultRequest(Request.Method.GET, "getmyuserprofile.php",
                Collections.singletonMap("lang", "en"), null, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                answer.set(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer.set("error " + error);
            }
        });

        // Headers are read before queueing. The request supplies Nonce and Time-Stamp, and both
        // are reused to rebuild the signed string.
        Map<String, String> headers = request.getHeaders();
        // For the single parameter lang=en the signed string is the service path, "?", the
        // parameter, then the password, nonce, secret string and timestamp, joined by "&".
        String signed = "getmyuserprofile.php?lang=en&" + user[1] + "&" + headers.get("Nonce")
                + "&APP_SECRET_KEY_PLACEHOLDER&" + headers.get("Time-Stamp");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest bytes as unsigned. %064x then prints 64
        // lowercase hex digits, keeping any leading zeros.
        assertEquals(String.format("%064x", new BigInteger(1, digest)), headers.get("Checksum"));
        assertEquals(user[0], headers.get("User-Id"));
        assertEquals("android", headers.get("Platform"));
        assertEquals("11", headers.get("App-Version"));
        // Time-Stamp is in Unix seconds and must lie within 60 seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(headers.get("Time-Stamp"))) < 60);

        RestManager.getInstance().addToRequestQueue(request, "test");
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.get() != null;
            }
        });
        // Code 3 is the success code that ResponseHelper routes to onSuccess, so the server
        // accepted the signed headers.
        assertEquals(3, new JsonParser().parse(answer.get()).getAsJsonObject().get("response_code").getAsInt());
    }
}
