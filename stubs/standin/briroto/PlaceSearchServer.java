// Stands in for the place search service that the location-sharing kit's send wizard asks for a
// destination ("Add a destination": com.briroto.android.net.SearchRequest, the plain http
// "<briroto.services>/ajax/services/search/local" request), on 127.0.0.1. It answers from the
// place list it ships (places.json next to it): the places whose name or address holds every word
// of the query q (case ignored), nearest first to the sll "lat,lng" when given, at most 8 for
// rsz=large and 4 otherwise, in the reply the kit's parser reads:
// {"responseData":{"results":[{titleNoFormatting,lat,lng,streetAddress,city,region,postalCode,
// country,url,addressLines,phoneNumbers}]},"responseDetails":null,"responseStatus":200}.
// A request without q is answered 400; anything else is 404. The kit reaches it through its
// briroto.services setting (getAddress()).
package standin.briroto;

import static standin.Http.metres;
import static standin.Http.parseForm;
import static standin.Http.readAll;
import static standin.Http.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceSearchServer {
    private static final String SEARCH_PATH = "/ajax/services/search/local";

    private final HttpServer mServer;
    private final JSONArray mPlaces;

    private PlaceSearchServer(int port) throws IOException {
        try {
            mPlaces = new JSONArray(new String(readAll(PlaceSearchServer.class.getResourceAsStream("places.json")),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("unreadable places.json", e);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    /** Starts the service on the given port, or on a free one for 0. */
    public static PlaceSearchServer start(int port) throws IOException {
        PlaceSearchServer server = new PlaceSearchServer(port);
        server.mServer.start();
        return server;
    }

    /** The value for the kit's briroto.services setting (host:port). */
    public String getAddress() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PlaceSearchServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("briroto.services=" + server.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestURI().getPath().equals(SEARCH_PATH)) {
            send(exchange, 404, "text/plain", "not found");
        } else if (params.get("q") == null || params.get("q").trim().isEmpty()) {
            send(exchange, 400, "text/plain", "q is missing");
        } else {
            try {
                JSONArray results = search(params.get("q"), params.get("sll"), "large".equals(params.get("rsz")) ? 8 : 4);
                send(exchange, 200, "application/json", new JSONObject()
                        .put("responseData", new JSONObject().put("results", results))
                        .put("responseDetails", JSONObject.NULL).put("responseStatus", 200).toString());
            } catch (JSONException | NumberFormatException e) {
                send(exchange, 400, "text/plain", e.getMessage());
            }
        }
    }

    /** The places that hold every word of the query, nearest to sll first, at most limit of them. */
    private JSONArray search(String query, String sll, int limit) throws JSONException {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < mPlaces.length(); i++) {
            JSONObject place = mPlaces.getJSONObject(i);
            String text = (place.getString("name") + " " + place.optString("street") + " " + place.optString("city"))
                    .toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(place);
            }
        }
        if (sll != null && sll.contains(",")) {
            double lat = Double.parseDouble(sll.substring(0, sll.indexOf(',')));
            double lng = Double.parseDouble(sll.substring(sll.indexOf(',') + 1));
            found.sort(Comparator.comparingDouble(place -> metres(lat, lng, place.optDouble("lat"), place.optDouble("lng"))));
        }
        JSONArray results = new JSONArray();
        for (JSONObject place : found.subList(0, Math.min(limit, found.size()))) {
            results.put(result(place));
        }
        return results;
    }

    /** One result as the search service gives it: coordinates as text, the address also as lines. */
    private static JSONObject result(JSONObject place) throws JSONException {
        String cityLine = place.optString("postalCode") + " " + place.optString("city");
        JSONObject result = new JSONObject()
                .put("titleNoFormatting", place.getString("name"))
                .put("lat", String.valueOf(place.getDouble("lat")))
                .put("lng", String.valueOf(place.getDouble("lng")))
                .put("streetAddress", place.optString("street"))
                .put("city", place.optString("city"))
                .put("region", place.optString("region"))
                .put("postalCode", place.optString("postalCode"))
                .put("country", place.optString("country"))
                .put("url", place.optString("url"))
                .put("addressLines", new JSONArray().put(place.optString("street")).put(cityLine.trim()))
                .put("phoneNumbers", new JSONArray());
        if (place.has("phone")) {
            result.getJSONArray("phoneNumbers").put(new JSONObject().put("type", "main").put("number", place.getString("phone")));
        }
        return result;
    }
}
