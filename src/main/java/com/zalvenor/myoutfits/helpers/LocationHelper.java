/*
 * Fetches the device's country and city as JSON on a background thread, then saves them to the
 * user's server profile and records the save in preferences. A failed request, an unparsable reply
 * or a reply without a country ends quietly, with nothing sent and the flag left unchanged.
 */
package com.zalvenor.myoutfits.helpers;

import android.os.AsyncTask;

import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.NetworkUtils;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.volley.RestManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class LocationHelper {

    /**
     * A JVM system property of this name overrides the default endpoint.
     */
    private static final String LOCATION_API_URL = System.getProperty("myoutfits.location_url", "http://ip-api.com/json");

    public static void getUserLocation() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays empty if the request throws, and readLocationData then gives up as
                // described there.
                String response = "";
                try {
                    response = NetworkUtils.makeSimpleGetRequest(LOCATION_API_URL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            public void onPostExecute(String result) {
                // AsyncTask runs this on the main thread once the request ends, with the reply
                // body or an empty string.
                readLocationData(result);
            }
        }.execute();
    }


    private static void readLocationData(String locationString) {
        // An empty reply parses to JSON null, whose getAsJsonObject throws; the catch at the end
        // absorbs this and nothing is sent.
        try {
            JsonParser jp = new JsonParser();

            // Convert string into JsonObject
            JsonObject dictionaryObject = jp.parse(locationString).getAsJsonObject();

            if (dictionaryObject.get("country") == null) {
                return;
            }
            String country = dictionaryObject.get("country").getAsString();

            // City is optional; without it, null is passed in its place.
            String city = null;
            if (dictionaryObject.get("city") != null) {
                city = dictionaryObject.get("city").getAsString();
            }

            // Only country and city are filled among the last five arguments; the other three are
            // null.
            RestManager.getInstance().updateMyUserProfile(new RestManager.ResponseHandlerListener() {
                @Override
                public void onSuccess(JsonElement jsonElement) {
                    // The flag is set only on success; server and auth failures leave it
                    // unchanged.
                    PrefUtils.setDidSaveUserLocation(MyOutfits.getContext(), true);
                }

                @Override
                public void onServerFailure() {

                }

                @Override
                public void onAuthFailure() {

                }
            }, null, null, null, country, city);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
