/*
 * Builds Volley string requests against one fixed base URL, where each request names a service
 * path plus optional query and form parameters. The relative URL is built once in the constructor
 * to sign the default headers and rebuilt each time getUrl is called. Default headers carry a
 * digest over that URL, the stored user password, a random nonce, an app key and the current time
 * in seconds, so the server can check the request. Callers can merge further headers with
 * addHeaders after construction.
 */
package com.zalvenor.myoutfits.volley;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.zalvenor.myoutfits.global.MyOutfits;
import com.zalvenor.myoutfits.utilities.PrefUtils;
import com.zalvenor.myoutfits.utilities.StringEncryptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Default request object for the myoutfits service
 */
public class DefaultRequest extends StringRequest {

    private static final String base_url = System.getProperty("myoutfits.base_url", "http://www.outfits-host.example/myoutfits/services/");
    private static final String TAG = DefaultRequest.class.getSimpleName();
    private static final String APP_SECRET_KEY = "APP_SECRET_KEY_PLACEHOLDER";

    public static final int RESPONSE_CODE_ERROR = 7, RESPONSE_CODE_OK = 3, RESPONSE_CODE_AUTH_FAILURE = 13;

    private Map<String, String> bodyParams;
    private Map<String, String> urlParams;
    private Map<String, String> headers;

    private String service;

    /**
     * Null urlParams give a URL with no query string; null bodyParams give a request with no form
     * body.
     */
    public DefaultRequest(int method, @NonNull String service, @Nullable Map<String, String> urlParams, @Nullable Map<String, String> bodyParams, boolean setDefaultHeaders, @NonNull Response.Listener<String> listener, @NonNull Response.ErrorListener errorListener) {
        super(method, base_url, listener, errorListener);
        this.service = service;
        this.bodyParams = bodyParams;
        this.urlParams = urlParams;
        this.headers = new HashMap<>();
        // Timeout of 5000 ms with one retry and a backoff multiplier of 1.0, so a retry also waits
        // 5000 ms.
        setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        if (setDefaultHeaders) {
            // Headers are signed with the URL as it stands now, so urlParams must not change after
            // construction or the signed URL and the sent URL differ.
            addDefaultHeaders(generateRelativeServiceUrl(), "SHA-256");
        }
    }

    @Override
    public String getUrl() {
        super.getUrl();
        // The URL passed to the superclass is ignored; the sent URL is the base URL joined with
        // the service path and query.
        return base_url + generateRelativeServiceUrl();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return bodyParams;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=utf-8";
    }

    /**
     * adds headers to current request
     *
     * @param moreHeaders headers to add to existing headers
     */
    public void addHeaders(Map<String, String> moreHeaders) {
        // Same-named keys overwrite existing ones, including the default signing headers.
        this.headers.putAll(moreHeaders);
    }

    /**
     * @return the relative service url given service name and url params
     */
    private String generateRelativeServiceUrl() {
        // Only values are percent-encoded, keys go in as given, and pairs follow the map's
        // iteration order; for example, service "items" with {q: "a b"} gives "items?q=a%20b".
        StringBuilder entityUrlBuilder = new StringBuilder(service);
        if (urlParams != null && urlParams.size() > 0) {
            entityUrlBuilder.append("?");
            Iterator<Map.Entry<String, String>> iterator = urlParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                entityUrlBuilder.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue()));
                if (iterator.hasNext()) {
                    entityUrlBuilder.append("&");
                }
            }
        }
        return entityUrlBuilder.toString();
    }

    /**
     * add default headers to the current request
     *
     * @param serviceUrl relative url of the current service request, including url params
     * @param secureAlgorithm digest algorithm used for the checksum
     */
    private void addDefaultHeaders(String serviceUrl, String secureAlgorithm) {
        String nonce = UUID.randomUUID().toString();
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Fields are joined with '&' in this fixed order, which the receiving side must repeat to
        // get the same digest.
        String checkSumString = String.format("%s&%s&%s&%s&%s", serviceUrl, PrefUtils.getUserPassword(MyOutfits.getContext()), nonce, APP_SECRET_KEY, timeStamp);
        try {
            // If this throws, none of the headers below are added, because every put comes after
            // it.
            String encryptedString = StringEncryptor.securedString(checkSumString, secureAlgorithm);

            headers.put("User-Id", PrefUtils.getUserId(MyOutfits.getContext()));
            headers.put("Checksum", encryptedString);
            headers.put("Time-Stamp", timeStamp);
            headers.put("Nonce", nonce);
            headers.put("Platform", "android");
            headers.put("App-Version", String.valueOf(11));

            Log.d(TAG, "CheckSum sha256 added to request headers");
        } catch (Exception e) {
            Log.e(TAG, "Unable to add default headers to current request, request may be rejected by the server due to lack of headers");
        }
    }

}
