/*
 * Fetches autocomplete suggestions from the configured server's /suggestion/ endpoint.
 * fetchSuggestions builds a GET URL from Core's host, port, sync token and key number plus the
 * query and an optional position. readUrl downloads the body as text, and the JSON "suggestions"
 * array is copied into a String array. Any failure along that path is logged and turns into a null
 * result.
 */
package se.pridatra.android.client.searchbar;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GpsFix;

/** Fetch autocomplete suggestions */
public final class SuggestionFetcher {

    /**
     * Returns null on any exception (encoding, network, JSON or a missing "suggestions" key) and
     * an empty array when the server sends an empty list.
     */
    public static String[] fetchSuggestions(GpsFix searchPoint, String query) {
        String[] suggestions = null;
        try {
            UserSettings settings = Core.getInstance().preferences;
            StringBuilder url = new StringBuilder();
            // The query and token are URL-encoded. The position goes in unencoded as "lat,lon" and
            // only when searchPoint is non-null. At most 6 results are asked for.
            url.append("http://").append(Core.getInstance().settings.getString("configServerHost"))
                .append(":").append(Core.getInstance().settings.getInt("configServerPort"))
                .append("/suggestion/?query=")
                .append(URLEncoder.encode(query, "utf-8"))
                .append(searchPoint == null ? "" :
                        "&position=" + searchPoint.latitude + "," + searchPoint.longitude)
                .append("&version=1")
                .append("&lang=en")
                .append("&token=").append(URLEncoder.encode(settings.syncInfo, "utf-8"))
                .append("&user_id=").append(Core.getInstance().network.getKeyNumber())
                .append("&limit=6");

            String result = readUrl(url.toString());

            // parse json
            JSONObject reader = new JSONObject(result);

            // getJSONArray throws when the key is absent, so a body without "suggestions" ends in
            // the catch block.
            JSONArray jsonSuggestions = reader.getJSONArray("suggestions");
            // optString gives "" rather than null for a missing key, so the isEmpty test is what
            // prevents an empty error from being logged.
            String error = reader.optString("error");
            suggestions = new String[jsonSuggestions.length()];
            for (int i = 0; i < jsonSuggestions.length(); i++) {
                suggestions[i] = jsonSuggestions.getString(i);
            }
            // A server error is only logged; whatever suggestions came with it are still returned.
            if (error != null && !error.isEmpty()) {
                Log.e("SuggestionHandler", "Got error from server: " + error
                        + " id " + Thread.currentThread().getId());
            }
            if (AppConfig.debugLogging) {
                Log.d("SuggestionHandler", "Nof suggestions: " + suggestions.length
                        + " id " + Thread.currentThread().getId());
            }
        } catch (Exception ex) {
            Log.e("SuggestionHandler", "Failed to fetch suggestions for query: " + query
                    + " and search position: " + searchPoint
                    + ". Exception " + ex.getMessage(), ex);
            suggestions = null;
        }
        return suggestions;
    }

    /**
     * Returns the whole response body with line breaks removed, which is harmless for JSON.
     * IOExceptions propagate to fetchSuggestions.
     */
    private static String readUrl(String urlString) throws IOException {
        BufferedReader reader = null;
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (AppConfig.debugLogging) {
                // keep the access token out of the log
                Log.i("SuggestionHandler", "Request URL: " + urlString.replaceAll("token=[^&]*", "token=***")
                        + " id " + Thread.currentThread().getId());
            }
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            // A 9 second limit applies to establishing the connection only.
            connection.setConnectTimeout(9000);
            connection.connect();
            in = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder buffer = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            reader.close();
            return result;
        } finally {
            // The finally block closes the stream and disconnects whether reading succeeded or
            // threw.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
