// The Lookup servlet of the program server stand-in (ProgramServer hands it each request of a known
// user to Lookup?cmd=...), and the search box's suggestions (GET /suggestion/?query=). Its answers
// come from the place list places.json (places with their category, position, address and phone;
// the persons of the directory), the categories of categories.json and the directories' colours of
// countries.json, nearest the position sent first: localSearch11 the places of the category asked
// or matching the text, within the list's radius; ols11 (the search box) the places whose name
// holds the text; ywp11 the directory's persons or companies matching a name and a town (or
// near the position the request names); coord the position of the
// coordinates typed; pos the address nearest a position; adr4 the streets (at the house number
// typed) or towns of the street list streets.json (each street's town, postal code, numbers and
// two ends); crossing4 where two of its streets meet; suggestions the names of the places that
// hold the text typed.
package standin.programserver;

import static standin.Http.parseForm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;
import standin.Http;

final class LookupServlet implements Servlet {
    private static final JSONObject PLACES;
    /** The categories by id. */
    private static final Map<Integer, Category> CATEGORIES = new HashMap<Integer, Category>();

    /** A category of categories.json: its name, its icon's colour and its parent (0 for none). */
    private static final class Category {
        final String name;
        final String color;
        final int parent;

        Category(JSONObject category, String color, int parent) {
            this.name = category.optString("name");
            this.color = category.optString("color", color);
            this.parent = parent;
        }
    }

    static {
        try {
            PLACES = Wire.data("places.json");
            JSONArray roots = Wire.data("categories.json").optJSONArray("categories");
            for (int i = 0; i < roots.length(); i++) {
                JSONObject root = roots.optJSONObject(i);
                CATEGORIES.put(root.optInt("id"), new Category(root, null, 0));
                JSONArray children = root.optJSONArray("children");
                for (int j = 0; children != null && j < children.length(); j++) {
                    CATEGORIES.put(children.optJSONObject(j).optInt("id"),
                            new Category(children.optJSONObject(j), root.optString("color"), root.optInt("id")));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException, Refusal {
        switch (cmd) {
        case "localSearch11":
            out.write(Wire.gzip(localSearch(params, false)));
            return true;
        case "ols11":
            out.write(Wire.gzip(localSearch(params, true)));
            return true;
        case "ywp11":
            out.write(Wire.gzip(directory(params)));
            return true;
        case "coord":
            out.writeInt(coordinate(params.get("x")));
            out.writeInt(coordinate(params.get("y")));
            return true;
        case "adr4":
            writeHits(out, addresses(params));
            return true;
        case "crossing4":
            writeHits(out, crossings(params));
            return true;
        case "pos": {
            JSONObject nearest = near(all(), Wire.micro(params.get("la")), Wire.micro(params.get("lo")), Double.MAX_VALUE).get(0);
            for (String part : address(nearest)) {
                out.writeString(part);
            }
            return true;
        }
        default:
            return false;
        }
    }

    /**
     * The places of the category cn (or of its subcategories), or whose name or category holds bn,
     * within the list's radius; byName (ols11): the places whose name holds name, at any distance.
     * A search along a route (which this server never gives) or in a town names no position.
     */
    private static ProtocolWriter localSearch(Map<String, String> params, boolean byName) throws IOException, Refusal {
        if (!params.containsKey("la")) {
            throw new Refusal(70, "Places are found near a position only");
        }
        double latitude = Wire.micro(params.get("la"));
        double longitude = Wire.micro(params.get("lo"));
        String text = params.get(byName ? "name" : "bn");
        int radius = byName ? Integer.MAX_VALUE : PLACES.optInt("radius");
        int category = Integer.parseInt(params.getOrDefault("cn", "0"));
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject place : near(PLACES.optJSONArray("places"), latitude, longitude, radius)) {
            Category kind = CATEGORIES.get(place.optInt("category"));
            if (text != null ? contains(place.optString("name"), text) || !byName && contains(kind.name, text)
                    : place.optInt("category") == category || kind.parent == category) {
                hits.add(place);
            }
        }
        ProtocolWriter out = new ProtocolWriter();
        out.writeBoolean(false); // no priorities
        out.writeByte(0); // the full record
        // The icons first (record 4), one per category of the hits, then the hits (record 2).
        List<Integer> icons = new ArrayList<Integer>();
        for (JSONObject place : hits) {
            if (!icons.contains(place.optInt("category"))) {
                icons.add(place.optInt("category"));
                out.writeByte(4);
                Wire.writeShape(out, CATEGORIES.get(place.optInt("category")).color, iconSize(params));
            }
        }
        for (int i = 0; i < hits.size(); i++) {
            JSONObject place = hits.get(i);
            out.writeByte(2);
            out.writeString(place.optString("name"));
            out.writeBoolean(false); // no display name of its own
            out.writeByte(icons.indexOf(place.optInt("category")));
            out.writeByte(0);
            out.writeBoolean(true);
            out.writeInt(place.optInt("category"));
            out.writeByte(0);
            out.writeShortString(place.optString("id"));
            out.writeString(CATEGORIES.get(place.optInt("category")).name);
            out.writeString(place.optString("street") + " " + place.optString("number"));
            out.writeString(place.optString("zip"));
            out.writeInt(0); // no picture
            out.writeShortString(null);
            Wire.writeAddress(out, address(place));
            out.writeBoolean(true);
            out.writeInt(Wire.toMicro(place.optDouble("lat")));
            out.writeInt(Wire.toMicro(place.optDouble("lon")));
            out.writeByte(1);
            out.writeBoolean(false);
            out.writeBoolean(false); // no reviews
            out.writeShortString(null);
            out.writeString(null);
            out.writeShortString(null);
            out.writeString(null);
            out.writeLong(i); // the order, nearest first
            writePhone(out, place);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0); // heading
        out.writeByte(1); // the origin searched around, and the radius
        out.writeInt(Wire.toMicro(latitude));
        out.writeInt(Wire.toMicro(longitude));
        out.writeInt(radius);
        out.writeShort(0);
        out.writeString(null);
        out.writeShortString(null);
        return out;
    }

    /** The persons (type 0) or companies (the places) whose name holds name and whose town is city. */
    private static ProtocolWriter directory(Map<String, String> params) throws IOException {
        String town = params.getOrDefault("city", "");
        Matcher here = Pattern.compile("__myCurrentLocation,(-?\\d+),(-?\\d+)").matcher(town);
        double latitude = here.matches() ? Wire.micro(here.group(1)) : 0;
        double longitude = here.matches() ? Wire.micro(here.group(2)) : 0;
        JSONArray entries = PLACES.optJSONArray("0".equals(params.get("type")) ? "persons" : "places");
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject entry : here.matches() ? near(entries, latitude, longitude, PLACES.optInt("radius")) : list(entries)) {
            if (contains(entry.optString("name"), params.getOrDefault("name", ""))
                    && (here.matches() || contains(entry.optString("city"), town) || entry.optString("zip").startsWith(town))) {
                hits.add(entry);
            }
        }
        ProtocolWriter out = new ProtocolWriter();
        out.write(1); // one icon: the directory's, in its colour of countries.json
        String directory = "0".equals(params.get("type")) ? "person" : "company";
        Wire.writeShape(out, Wire.data("countries.json").optJSONObject("directories").optString(directory),
                iconSize(params));
        out.writeShort(hits.size());
        for (JSONObject entry : hits) {
            out.writeBoolean(true);
            out.writeShortString(entry.optString("id", null));
            out.writeString(entry.optString("name"));
            out.write(0);
            out.writeString(null);
            out.writeString(null);
            out.writeString(entry.optString("zip"));
            out.writeShort(entry.optInt("category"));
            out.writeString(entry.optString("street") + " " + entry.optString("number"));
            out.writeShortString(null);
            Wire.writeAddress(out, address(entry));
            out.writeBoolean(true);
            out.writeInt(Wire.toMicro(entry.optDouble("lat")));
            out.writeInt(Wire.toMicro(entry.optDouble("lon")));
            out.writeBoolean(true);
            out.writeBoolean(false); // no reviews
            out.writeShortString(null);
            out.writeString(null);
            out.writeShortString(null);
            out.writeString(null);
            writePhone(out, entry);
        }
        return out;
    }

    /**
     * Answers GET /suggestion/?query=&position=lat,lon&limit= for a known user: the names of the
     * places that hold the text, nearest the position first (the program adds its categories).
     */
    static void suggest(HttpExchange exchange, boolean known) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String query = params.getOrDefault("query", "");
        String[] position = params.getOrDefault("position", "0,0").split(",");
        int limit = Integer.parseInt(params.getOrDefault("limit", "6"));
        JSONArray suggestions = new JSONArray();
        for (JSONObject place : near(PLACES.optJSONArray("places"), Double.parseDouble(position[0]),
                Double.parseDouble(position[1]), Double.MAX_VALUE)) {
            if (contains(place.optString("name"), query) && suggestions.length() < limit) {
                suggestions.put(place.optString("name"));
            }
        }
        try {
            JSONObject reply = known ? new JSONObject().put("suggestions", suggestions)
                    : new JSONObject().put("error", "User not active");
            Http.send(exchange, 200, "application/json", reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The streets whose name holds the street typed (with the number typed, where it is on the
     * street: its position between the street's ends), or without a street the towns; in the town
     * or postal code typed, or near the position of "__myCurrentLocation,la,lo". The exact names
     * first, then nearest the position sent; forceOneHit=1 asks for the first only.
     */
    private static List<Hit> addresses(Map<String, String> params) throws IOException {
        String street = params.getOrDefault("street", "");
        String number = params.getOrDefault("number", "").replaceAll("\\D.*", "");
        List<Hit> hits = new ArrayList<Hit>();
        List<String> towns = new ArrayList<String>();
        for (JSONObject entry : streets(params.get("city"))) {
            if (!entry.optString("zip").startsWith(params.getOrDefault("postal", ""))) {
                continue;
            }
            JSONArray numbers = entry.optJSONArray("numbers");
            if (street.isEmpty()) {
                if (!towns.contains(entry.optString("city"))) {
                    towns.add(entry.optString("city"));
                    double[] middle = town(entry.optString("city"));
                    hits.add(new Hit(entry.optString("city"), new String[] { PLACES.optString("country"), null,
                            entry.optString("city"), null, null, null, null }, middle[0], middle[1]));
                }
            } else if (contains(entry.optString("name"), street) && (number.isEmpty()
                    || Integer.parseInt(number) >= numbers.optInt(0) && Integer.parseInt(number) <= numbers.optInt(1))) {
                int first = numbers.optInt(0);
                double along = number.isEmpty() ? 0.5
                        : (Integer.parseInt(number) - first) / (double) Math.max(1, numbers.optInt(1) - first);
                hits.add(new Hit(number.isEmpty() ? entry.optString("name") : entry.optString("name") + " " + number,
                        new String[] { PLACES.optString("country"), null, entry.optString("city"), null,
                                entry.optString("zip"), entry.optString("name"), number.isEmpty() ? null : number },
                        point(entry, "from", 0) + along * (point(entry, "to", 0) - point(entry, "from", 0)),
                        point(entry, "from", 1) + along * (point(entry, "to", 1) - point(entry, "from", 1))));
            }
        }
        double latitude = params.containsKey("la") ? Wire.micro(params.get("la")) : 0;
        double longitude = params.containsKey("lo") ? Wire.micro(params.get("lo")) : 0;
        // The street's name (or the town's) as typed first.
        String typed = street.isEmpty() ? params.getOrDefault("city", "") : street;
        Comparator<Hit> order = Comparator.comparing(
                hit -> !hit.address[street.isEmpty() ? 2 : 5].equalsIgnoreCase(typed.trim()));
        if (params.containsKey("la")) {
            order = order.thenComparingDouble(hit -> Http.metres(latitude, longitude, hit.latitude, hit.longitude));
        }
        hits.sort(order);
        return "1".equals(params.get("forceOneHit")) && hits.size() > 1 ? hits.subList(0, 1) : hits;
    }

    /**
     * The crossings of a street whose name holds street1 with one whose name holds street2 (any
     * street where one is empty), in the town typed or near the position named, nearest first there.
     */
    private static List<Hit> crossings(Map<String, String> params) throws IOException {
        List<JSONObject> streets = streets(params.get("city"));
        List<Hit> hits = new ArrayList<Hit>();
        for (JSONObject first : streets) {
            for (JSONObject second : streets) {
                if (!contains(first.optString("name"), params.getOrDefault("street1", ""))
                        || !contains(second.optString("name"), params.getOrDefault("street2", ""))
                        || !first.optString("city").equals(second.optString("city"))
                        || first.optString("name").equals(second.optString("name"))) {
                    continue;
                }
                // Where the two streets meet: from + t * (to - from) on both.
                double[] p = { point(first, "from", 0), point(first, "from", 1) };
                double[] d1 = { point(first, "to", 0) - p[0], point(first, "to", 1) - p[1] };
                double[] r = { point(second, "from", 0), point(second, "from", 1) };
                double[] d2 = { point(second, "to", 0) - r[0], point(second, "to", 1) - r[1] };
                double cross = d1[0] * d2[1] - d1[1] * d2[0];
                double t = ((r[0] - p[0]) * d2[1] - (r[1] - p[1]) * d2[0]) / cross;
                double u = ((r[0] - p[0]) * d1[1] - (r[1] - p[1]) * d1[0]) / cross;
                String name = first.optString("name") + " / " + second.optString("name");
                String other = second.optString("name") + " / " + first.optString("name");
                if (cross != 0 && t >= 0 && t <= 1 && u >= 0 && u <= 1
                        && hits.stream().noneMatch(hit -> hit.name.equals(other))) {
                    hits.add(new Hit(name, new String[] { PLACES.optString("country"), null, first.optString("city"), null,
                            first.optString("zip"), null, null }, p[0] + t * d1[0], p[1] + t * d1[1]));
                }
            }
        }
        Matcher here = Pattern.compile("__myCurrentLocation,(-?\\d+),(-?\\d+)").matcher(params.getOrDefault("city", ""));
        if (here.matches()) {
            hits.sort(Comparator.comparingDouble(
                    hit -> Http.metres(Wire.micro(here.group(1)), Wire.micro(here.group(2)), hit.latitude, hit.longitude)));
        }
        return hits;
    }

    /** One hit of an address or crossing look-up. */
    private static final class Hit {
        final String name;
        final String[] address;
        final double latitude;
        final double longitude;

        Hit(String name, String[] address, double latitude, double longitude) {
            this.name = name;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * The hits as PlaceList(CountingDataInputStream) reads them: their count, level, the index of
     * the fallback (none: past the last), no caption; each hit's address, name, the postal town
     * it shows under, position and its order.
     */
    private static void writeHits(ProtocolWriter out, List<Hit> hits) throws IOException {
        out.writeShort(hits.size());
        out.writeShort(0);
        out.writeShort(hits.size());
        out.writeShortString(null);
        for (int i = 0; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            for (String part : hit.address) {
                out.writeString(part);
            }
            out.writeString(hit.name);
            out.writeString(hit.address[4] == null ? hit.address[2] : hit.address[4] + " " + hit.address[2]);
            out.writeInt(Wire.toMicro(hit.latitude));
            out.writeInt(Wire.toMicro(hit.longitude));
            out.writeLong(i);
        }
    }

    /**
     * The streets of streets.json in the town or postal code given (all for none), or within the
     * place list's radius of the position of "__myCurrentLocation,la,lo".
     */
    private static List<JSONObject> streets(String town) throws IOException {
        Matcher here = Pattern.compile("__myCurrentLocation,(-?\\d+),(-?\\d+)").matcher(town == null ? "" : town);
        List<JSONObject> streets = new ArrayList<JSONObject>();
        for (JSONObject street : list(Wire.data("streets.json").optJSONArray("streets"))) {
            double[] middle = { (point(street, "from", 0) + point(street, "to", 0)) / 2,
                    (point(street, "from", 1) + point(street, "to", 1)) / 2 };
            if (here.matches()
                    ? Http.metres(Wire.micro(here.group(1)), Wire.micro(here.group(2)), middle[0], middle[1]) <= PLACES.optInt("radius")
                    : town == null || contains(street.optString("city"), town)
                            || street.optString("zip").startsWith(town.trim())) {
                streets.add(street);
            }
        }
        return streets;
    }

    /** The middle of a town: the mean of its streets' ends. */
    private static double[] town(String name) throws IOException {
        double[] sum = new double[3];
        for (JSONObject street : streets(name)) {
            for (String end : new String[] { "from", "to" }) {
                sum[0] += point(street, end, 0);
                sum[1] += point(street, end, 1);
                sum[2]++;
            }
        }
        return new double[] { sum[0] / sum[2], sum[1] / sum[2] };
    }

    /** The latitude (0) or longitude (1) of a street's end. */
    private static double point(JSONObject street, String end, int index) {
        return street.optJSONArray(end).optDouble(index);
    }

    /** The seven strings of Address(CountingDataInputStream). */
    private static String[] address(JSONObject entry) {
        return new String[] { PLACES.optString("country"), null, entry.optString("city"), null, entry.optString("zip"),
                entry.optString("street"), entry.optString("number") };
    }

    /** The place's entries (Place.readEntries): its phone number. */
    private static void writePhone(ProtocolWriter out, JSONObject entry) throws IOException {
        out.write(1);
        out.writeByte(0);
        out.writeString("Phone");
        out.writeShortString(entry.optString("phone"));
    }

    /** The icon size the request asks (isz), 16 where it asks none (0 or less). */
    private static int iconSize(Map<String, String> params) {
        int size = Integer.parseInt(params.getOrDefault("isz", "0"));
        return size > 0 ? size : 16;
    }

    /** The entries within radius metres of the position, nearest first. */
    private static List<JSONObject> near(JSONArray entries, double latitude, double longitude, double radius) {
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (JSONObject entry : list(entries)) {
            if (Http.metres(latitude, longitude, entry.optDouble("lat"), entry.optDouble("lon")) <= radius) {
                near.add(entry);
            }
        }
        near.sort(Comparator.comparingDouble(
                entry -> Http.metres(latitude, longitude, entry.optDouble("lat"), entry.optDouble("lon"))));
        return near;
    }

    /** The places and the persons. */
    private static JSONArray all() {
        JSONArray all = new JSONArray();
        for (String list : new String[] { "places", "persons" }) {
            for (JSONObject entry : list(PLACES.optJSONArray(list))) {
                all.put(entry);
            }
        }
        return all;
    }

    private static List<JSONObject> list(JSONArray entries) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < entries.length(); i++) {
            list.add(entries.optJSONObject(i));
        }
        return list;
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * A typed coordinate in the program's scale: decimal degrees, or degrees and minutes, or
     * degrees, minutes and seconds, with S or W for south and west.
     */
    private static int coordinate(String typed) throws Refusal {
        Matcher parts = Pattern.compile("\\s*([NSEWnsew])?\\s*(-?\\d+(?:[.,]\\d+)?)\\D*?(?:\\s+(\\d+(?:[.,]\\d+)?)\\D*?)?"
                + "(?:\\s+(\\d+(?:[.,]\\d+)?)\\D*?)?\\s*([NSEWnsew])?\\s*").matcher(typed == null ? "" : typed);
        if (!parts.matches()) {
            throw new Refusal(70, "Not a position: " + typed);
        }
        double degrees = Math.abs(Double.parseDouble(parts.group(2).replace(',', '.')));
        for (int i = 3; i <= 4; i++) {
            if (parts.group(i) != null) {
                degrees += Double.parseDouble(parts.group(i).replace(',', '.')) / (i == 3 ? 60 : 3600);
            }
        }
        String side = (parts.group(1) != null ? parts.group(1) : "") + (parts.group(5) != null ? parts.group(5) : "");
        boolean negative = parts.group(2).startsWith("-") || side.matches("(?i).*[SW].*");
        return Wire.toMicro(negative ? -degrees : degrees);
    }
}
