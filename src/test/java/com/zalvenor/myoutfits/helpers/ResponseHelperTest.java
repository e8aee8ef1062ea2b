/*
 * Checks how ResponseHelper.handleResponse turns a raw answer string into the listener's
 * callbacks. The handle helper records each callback, in order, as a string. Each assertion
 * therefore compares the whole call sequence, including the case with no call and a success
 * followed by a failure.
 */
package com.zalvenor.myoutfits.helpers;

import com.google.gson.JsonElement;
import com.zalvenor.myoutfits.TestSupport;
import com.zalvenor.myoutfits.volley.RestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResponseHelperTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule (every web call): 3 hands "data" to onSuccess, 7 is a server failure, 13 an auth
     * failure, any other code calls nothing.
     */
    @Test
    public void responseCodesPickTheCallback() {
        // Code 3 passes only the data element on. Gson prints that object compactly, giving the
        // recorded text success {"count":3}.
        assertEquals(Collections.singletonList("success {\"count\":3}"),
                handle("{\"response_code\":3,\"data\":{\"count\":3}}", false));
        assertEquals(Collections.singletonList("server"), handle("{\"response_code\":7}", false));
        assertEquals(Collections.singletonList("auth"), handle("{\"response_code\":13}", false));
        // Even with data present, code 5 reaches no callback, so the list stays empty.
        assertEquals(Collections.<String>emptyList(), handle("{\"response_code\":5,\"data\":1}", false));
    }

    /**
     * Rule: an answer that is no JSON, or a listener throwing in onSuccess, ends as a server
     * failure.
     */
    @Test
    public void badJsonOrThrowingListenerIsServerFailure() {
        assertEquals(Collections.singletonList("server"), handle("<html>error</html>", false));
        // The exception thrown after onSuccess has recorded its call is turned into
        // onServerFailure, so both entries appear, in order.
        assertEquals(Arrays.asList("success 1", "server"), handle("{\"response_code\":3,\"data\":1}", true));
    }

    /**
     * Returns the callbacks in call order. With throwOnSuccess, onSuccess records its call and
     * then throws, to show how a failing listener is handled.
     */
    private static List<String> handle(String answer, final boolean throwOnSuccess) {
        final List<String> calls = new ArrayList<>();
        ResponseHelper.handleResponse(answer, new RestManager.ResponseHandlerListener() {
            @Override
            public void onServerFailure() {
                calls.add("server");
            }

            @Override
            public void onAuthFailure() {
                calls.add("auth");
            }

            @Override
            public void onSuccess(JsonElement jsonResponse) {
                calls.add("success " + jsonResponse);
                if (throwOnSuccess) {
                    throw new IllegalStateException("listener failed");
                }
            }
        });
        return calls;
    }
}
