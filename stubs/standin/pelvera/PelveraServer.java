// Stands in for the proximity tips kit's beacon service (com.pelvera, ConfigManager's
// beaconServiceBaseUrl + beaconServiceBasePath "/smartstore/mobile/"), on 127.0.0.1. It answers
// from the venue list it ships (venues.json next to it): lookupBeacons the venues one of whose
// region beacons the request names, nearbyVenues the venues within the list's distanceThreshold
// (metres) of the request's location, sendEvents the count of events and errors it received, and
// /listing/<venue id> the venue's listing page. Anything else is 404; a request without its
// parameters is 400. The kit reaches it through its XoneConfiguration setting.
package standin.pelvera;

import static standin.Http.metres;
import static standin.Http.parseForm;
import static standin.Http.readAll;
import static standin.Http.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PelveraServer {
    private static final String BASE_PATH = "/smartstore/mobile/";
    private static final String LISTING_PATH = "/listing/";

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final JSONObject mData;

    private PelveraServer(int port) throws IOException {
        try {
            mData = new JSONObject(new String(readAll(PelveraServer.class.getResourceAsStream("venues.json")),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("unreadable venues.json", e);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", this::handle);
    }

    /** Starts the service on the given port, or on a free one for 0. */
    public static PelveraServer start(int port) throws IOException {
        PelveraServer server = new PelveraServer(port);
        server.mServer.start();
        return server;
    }

    /** The value for the kit's beaconServiceBaseUrl setting. */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if (path.startsWith(LISTING_PATH)) {
                JSONObject venue = venue(path.substring(LISTING_PATH.length()));
                if (venue == null) {
                    send(exchange, 404, "text/plain", "no such venue");
                } else {
                    String name = escape(venue.getJSONObject("description").getString("name"));
                    send(exchange, 200, "text/html", "<html><head><title>" + name + "</title></head><body><h1>"
                            + name + "</h1></body></html>");
                }
            } else if (path.equals(BASE_PATH + "lookupBeacons") && params.containsKey("beacons")) {
                send(exchange, 200, "application/json", lookupBeacons(new JSONArray(params.get("beacons"))).toString());
            } else if (path.equals(BASE_PATH + "nearbyVenues") && params.containsKey("location")) {
                send(exchange, 200, "application/json", nearbyVenues(new JSONObject(params.get("location"))).toString());
            } else if (path.equals(BASE_PATH + "sendEvents")) {
                Map<String, String> body = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                JSONObject received = new JSONObject();
                received.put("trackedEvents", new JSONArray(body.getOrDefault("trackedEvents", "[]")).length());
                received.put("loggedErrors", new JSONArray(body.getOrDefault("loggedErrors", "[]")).length());
                send(exchange, 200, "application/json", received.toString());
            } else if (path.startsWith(BASE_PATH + "lookupBeacons") || path.startsWith(BASE_PATH + "nearbyVenues")) {
                send(exchange, 400, "text/plain", "missing parameter");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.getMessage());
        }
    }

    /** The venues one of whose regions has a beacon the request names (UUID in either case). */
    private JSONObject lookupBeacons(JSONArray beacons) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray venues = mData.getJSONArray("venues");
        for (int i = 0; i < venues.length(); i++) {
            JSONArray regions = venues.getJSONObject(i).getJSONArray("regions");
            boolean matches = false;
            for (int r = 0; r < regions.length() && !matches; r++) {
                JSONObject beacon = regions.getJSONObject(r).getJSONObject("beacon");
                for (int b = 0; b < beacons.length() && !matches; b++) {
                    JSONObject asked = beacons.getJSONObject(b);
                    matches = beacon.getString("proximityUUID").equalsIgnoreCase(asked.optString("proximityUUID"))
                            && beacon.getInt("major") == asked.optInt("major", -1)
                            && beacon.getInt("minor") == asked.optInt("minor", -1);
                }
            }
            if (matches) {
                found.put(withListing(venues.getJSONObject(i)));
            }
        }
        return new JSONObject().put("venues", found);
    }

    /** The venues within distanceThreshold of the location, and that threshold. */
    private JSONObject nearbyVenues(JSONObject location) throws JSONException {
        double threshold = mData.getDouble("distanceThreshold");
        JSONArray found = new JSONArray();
        JSONArray venues = mData.getJSONArray("venues");
        for (int i = 0; i < venues.length(); i++) {
            JSONObject description = venues.getJSONObject(i).getJSONObject("description");
            if (metres(location.getDouble("lat"), location.getDouble("long"),
                    description.getDouble("lat"), description.getDouble("long")) <= threshold) {
                found.put(withListing(venues.getJSONObject(i)));
            }
        }
        return new JSONObject().put("distanceThreshold", threshold).put("venues", found);
    }

    private JSONObject venue(String id) throws JSONException {
        JSONArray venues = mData.getJSONArray("venues");
        for (int i = 0; i < venues.length(); i++) {
            if (venues.getJSONObject(i).getString("id").equals(id)) {
                return venues.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the venue whose description names its listing page on this server. */
    private JSONObject withListing(JSONObject venue) throws JSONException {
        JSONObject copy = new JSONObject(venue.toString());
        copy.getJSONObject("description").put("listingUrl", mBaseUrl + LISTING_PATH + venue.getString("id"));
        return copy;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
