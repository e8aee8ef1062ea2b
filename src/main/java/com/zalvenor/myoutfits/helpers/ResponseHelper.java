/*
 * Parses a server reply and turns its integer response_code into one call on the given listener,
 * handing over the data member on success.
 */
package com.zalvenor.myoutfits.helpers;

import android.util.Log;

import com.zalvenor.myoutfits.volley.DefaultRequest;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class ResponseHelper {

    public static void handleResponse(String result, RestManager.ResponseHandlerListener listener) {
        Log.d(ResponseHelper.class.getSimpleName(), "Response: " + result);
        try {
            JsonParser jp = new JsonParser();

            // Convert string into JsonElement
            JsonElement json = jp.parse(result);

            // get response code
            int responseCode = json.getAsJsonObject().get("response_code").getAsInt();

            // notify listener based on response
            switch (responseCode) {
                case DefaultRequest.RESPONSE_CODE_OK:
                    // A reply without a data member passes null to onSuccess.
                    listener.onSuccess(json.getAsJsonObject().get("data"));
                    break;
                case DefaultRequest.RESPONSE_CODE_ERROR:
                    listener.onServerFailure();
                    break;
                // Any other code falls through the switch without calling the listener.
                case DefaultRequest.RESPONSE_CODE_AUTH_FAILURE:
                    listener.onAuthFailure();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Reached on malformed JSON, a non-object reply or a missing response_code, so such
            // replies count as server failures.
            listener.onServerFailure();
        }
    }
}
