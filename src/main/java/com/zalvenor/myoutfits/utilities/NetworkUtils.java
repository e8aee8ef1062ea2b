package com.zalvenor.myoutfits.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    /*******************************************************************************************************************
     * CONNECTION
     ******************************************************************************************************************/

    // simple synchronous get
    public static String makeSimpleGetRequest(String requestUrl) throws IOException {
        // This call blocks, so keep it off the main thread. Lines are joined without separators.
        // Any failure is printed and thrown on to the caller.
        HttpURLConnection  urlConnection = null;
        StringBuffer jsonString = new StringBuffer();
        try {
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                jsonString.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (urlConnection != null) {
               urlConnection.disconnect();
            }
        }

        return jsonString.toString();
    }
}
