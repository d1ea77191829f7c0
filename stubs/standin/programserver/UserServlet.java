// The User servlet of the program server stand-in (ProgramServer hands it each request of a known
// user to User?cmd=...). It keeps, per user and for as long as the server runs, what the user's
// requests send: the favourites of destSync23, which it hands back with the search categories
// (categories.json) and countries (countries.json) the request's stamps lack, the services
// (account.json: public transport) and the version of each map type (map.json); the profile's
// address (profileUpdate1), which subscriptioninfo11 hands back with the shop's products
// (products.json); the push id (pushRegistration); and the trips (trips.json for a new user, then
// tripReport6 uploads; positions in 1/100000 degrees), which getTripReports6,
// getTripReportDetails6, updateTripReport6 and deleteTripReport list, show, change and delete. It answers faq (faq.json), eula (eula.txt),
// popupMessage (account.json's popup of the kind asked, once), message2 (an upgrade message for a build older than account.json's
// latestBuild) and inviteRecommend (account.json's text for the channel asked). The account's
// features come from account.json. It takes the core's queued reports (dmd), signs the user out of
// the map-report account that ReportServlet names (socNetResetReq), and answers a shared
// destination (transferDestSend4) with the text the share carries: a link to the place sent, the
// arrival time sent and, where the sender shares the way there (flw=1), a link to follow it by.
package standin.programserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;

final class UserServlet implements Servlet {
    /** What is kept of each user. */
    private static final class Account {
        /** The favourites by their id (the place's kind), in id order. */
        final Map<Integer, Favourite> favourites = new TreeMap<Integer, Favourite>();
        /** The trips by id, from trips.json at first. */
        final Map<Integer, Trip> trips = new TreeMap<Integer, Trip>();
        String email;
        String pushId;
        /** The kinds of popup (popupMessage's type) already answered. */
        final Set<String> popups = new HashSet<String>();
    }

    /** One trip report: its kind (the trips filter's index), start, comment and track. */
    private static final class Trip {
        int type;
        int start;
        String comment;
        final List<int[]> points = new ArrayList<int[]>();

        /** Writes it as TripReport reads it, the track's steps cut to what a varint holds. */
        void write(ProtocolWriter out, int id, boolean details) throws IOException {
            out.writeInt(id);
            out.writeInt(type);
            out.writeInt(start);
            out.writeShortString(comment);
            out.writeInt(points.get(0)[0]);
            out.writeInt(points.get(0)[1]);
            if (details) {
                List<int[]> steps = new ArrayList<int[]>();
                for (int i = 1; i < points.size(); i++) {
                    int dLat = points.get(i)[0] - points.get(i - 1)[0];
                    int dLon = points.get(i)[1] - points.get(i - 1)[1];
                    int parts = Math.max(1, (Math.max(Math.abs(dLat), Math.abs(dLon)) + 16382) / 16383);
                    for (int j = 1; j <= parts; j++) {
                        steps.add(new int[] { dLat * j / parts - dLat * (j - 1) / parts, dLon * j / parts - dLon * (j - 1) / parts });
                    }
                }
                out.writeShort(steps.size());
                for (int[] step : steps) {
                    writeVarInt(out, step[0]);
                    writeVarInt(out, step[1]);
                }
            }
        }

        /** As CountingDataInputStream.readVarInt reads it: one byte for -64..63, else two (to +-16383). */
        private static void writeVarInt(ProtocolWriter out, int value) throws IOException {
            if (value >= -64 && value < 64) {
                out.write(value << 1);
            } else {
                out.write(((value >> 8) << 1) | 1);
                out.write(value);
            }
        }
    }

    /** One favourite as Place.writeCompact sends it, without the list's own fields. */
    private static final class Favourite {
        int id;
        boolean deleted;
        String name;
        byte flags;
        String street;
        String zip;
        int score;
        String area;
        String description;
        String[] address;
        int latitude;
        int longitude;

        /** Reads one place of the request, as Place.writeCompact writes it (no active flag). */
        Favourite(Wire in) throws IOException {
            id = in.readInt();
            if (id != 0) {
                in.readInt();
                deleted = in.readBoolean();
                in.readBoolean();
            }
            name = in.readString();
            flags = in.readByte();
            street = in.readString();
            zip = in.readString();
            score = in.readInt();
            area = in.readString();
            description = in.readShortString();
            address = in.readAddress();
            latitude = in.readInt();
            longitude = in.readInt();
            in.readUnsignedByte();
        }

        /** Writes it as Place(CountingDataInputStream, now, 9) reads it: kept, in sync, not deleted. */
        void write(ProtocolWriter out) throws IOException {
            out.writeInt(id);
            out.writeInt(0);
            out.writeBoolean(false);
            out.writeBoolean(true);
            out.writeBoolean(false);
            out.writeString(name);
            out.writeByte(flags);
            out.writeString(street);
            out.writeString(zip);
            out.writeInt(score);
            out.writeString(area);
            out.writeShortString(description);
            Wire.writeAddress(out, address);
            out.writeInt(latitude);
            out.writeInt(longitude);
            out.writeByte(0);
        }
    }

    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final ReportServlet mReports;
    /** The shares followed so far, which number the follow links. */
    private int mFollowed;

    UserServlet(ReportServlet reports) {
        mReports = reports;
    }

    @Override
    public synchronized boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException, Refusal {
        Account account = mAccounts.get(user);
        try {
            if (account == null) {
                account = new Account();
                JSONArray trips = Wire.data("trips.json").getJSONArray("trips");
                for (int i = 0; i < trips.length(); i++) {
                    JSONObject data = trips.getJSONObject(i);
                    Trip trip = new Trip();
                    trip.type = data.getInt("type");
                    trip.start = data.getInt("start");
                    trip.comment = data.getString("comment");
                    JSONArray points = data.getJSONArray("points");
                    for (int j = 0; j < points.length(); j++) {
                        trip.points.add(new int[] { points.getJSONArray(j).getInt(0), points.getJSONArray(j).getInt(1) });
                    }
                    account.trips.put(i + 1, trip);
                }
                mAccounts.put(user, account);
            }
            switch (cmd) {
                case "destSync23":
                    out.write(Wire.gzip(destSync(account, params, body)));
                    return true;
                case "faq":
                    faq(out);
                    return true;
                case "eula":
                    byte[] text = Wire.file("eula.txt");
                    out.writeShort(text.length);
                    out.write(text);
                    return true;
                case "popupMessage":
                    popup(account, params.getOrDefault("type", ""), out);
                    return true;
                case "message2":
                    message(params, out);
                    return true;
                case "pushRegistration":
                    account.pushId = "1".equals(params.get("erg")) ? params.get("regId") : null;
                    return true;
                case "profileUpdate1":
                    account.email = params.getOrDefault("email", "").isEmpty() ? null : params.get("email");
                    out.writeShortString(account.email == null ? "Your e-mail address has been removed."
                            : "Your profile has been updated: " + account.email);
                    return true;
                case "subscriptioninfo11":
                    out.write(Wire.gzip(subscriptionInfo(user, account, params)));
                    return true;
                case "inviteRecommend":
                    JSONObject invites = Wire.data("account.json").getJSONObject("invites");
                    String channel = params.getOrDefault("to", "");
                    out.write(0);
                    out.writeShortString(channel);
                    out.writeShortString(null);
                    out.writeShortString(null);
                    out.writeString(null);
                    out.writeShortString(invites.optString(channel, invites.getString("")));
                    out.writeShort(0);
                    return true;
                case "dmd":
                    // The reports of the core's DataMiningManager, each after its length; the
                    // program reads no more than that they were taken.
                    Wire reports = new Wire(body);
                    reports.readInt();
                    for (int i = reports.readShort(); i > 0; i--) {
                        reports.readFully(new byte[reports.readShort()]);
                    }
                    return true;
                case "socNetResetReq":
                    mReports.signOut(user, params.get("rec"), out);
                    return true;
                case "transferDestSend4":
                    share(params, body, out);
                    return true;
                case "tripReport6":
                    uploadTrip(account, body);
                    return true;
                case "getTripReports6":
                    int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
                    int limit = Integer.parseInt(params.getOrDefault("limit", "15"));
                    List<Integer> ids = new ArrayList<Integer>(account.trips.keySet());
                    Collections.reverse(ids);
                    List<Integer> page = ids.subList(Math.min(offset, ids.size()), Math.min(offset + limit, ids.size()));
                    out.writeInt(ids.size());
                    out.writeShort(page.size());
                    for (int id : page) {
                        account.trips.get(id).write(out, id, false);
                    }
                    return true;
                case "getTripReportDetails6":
                    trip(account, params.get("id")).write(out, Integer.parseInt(params.get("id")), true);
                    return true;
                case "updateTripReport6":
                    Trip trip = trip(account, params.get("tripId"));
                    trip.type = Integer.parseInt(params.get("tripType"));
                    trip.comment = params.get("comment");
                    return true;
                case "deleteTripReport":
                    trip(account, params.get("tripId"));
                    account.trips.remove(Integer.parseInt(params.get("tripId")));
                    return true;
                default:
                    return false;
            }
        } catch (JSONException | NumberFormatException e) {
            throw new IOException(e);
        }
    }

    /** As inviteRecommend: the recipient, then the share's text, from the place in the body and the query. */
    private void share(Map<String, String> params, byte[] body, ProtocolWriter out) throws IOException, JSONException {
        Wire in = new Wire(body);
        in.readShort();
        Favourite place = new Favourite(in);
        JSONObject texts = Wire.data("account.json").getJSONObject("share");
        String text = String.format(texts.getString("place"), place.latitude, place.longitude);
        if (params.get("eta") != null) {
            text += " " + String.format(texts.getString("arrival"), params.get("eta"));
        }
        if ("1".equals(params.get("flw"))) {
            text += " " + String.format(texts.getString("follow"), ++mFollowed);
        }
        out.write(0);
        out.writeShortString(params.getOrDefault("to", ""));
        out.writeShortString(null);
        out.writeShortString(null);
        out.writeString(null);
        out.writeShortString(text);
        out.writeShort(0);
    }

    /**
     * The popup of the kind asked (news, eula, or none named) from account.json, as ServerRequest
     * reads it for PopupDialog: its page, the don't-show-again box, and each button's text, action
     * and data (no action closes the popups). Each kind is answered once; after that, none.
     */
    private static void popup(Account account, String type, ProtocolWriter out) throws IOException, JSONException {
        JSONObject popup = Wire.data("account.json").getJSONObject("popups").optJSONObject(type);
        boolean answered = popup != null && account.popups.add(type);
        out.writeBoolean(answered);
        if (answered) {
            out.writeShortString(popup.getString("url"));
            out.writeBoolean(popup.optBoolean("dontShowAgain"));
            for (String button : new String[] { "negative", "positive" }) {
                JSONObject fields = popup.optJSONObject(button);
                out.writeString(fields == null ? null : fields.getString("text"));
                out.writeString(fields == null ? null : fields.optString("action", null));
                out.writeString(fields == null ? null : fields.optString("data", null));
            }
        }
    }

    private static Trip trip(Account account, String id) throws Refusal {
        Trip trip = id == null || !id.matches("-?\\d+") ? null : account.trips.get(Integer.parseInt(id));
        if (trip == null) {
            throw new Refusal(70, "No trip " + id);
        }
        return trip;
    }

    /** Keeps a trip as createTripReportUpload sends it: its kind, start, comment, start, track and end. */
    private static void uploadTrip(Account account, byte[] body) throws IOException {
        Wire in = new Wire(body);
        Trip trip = new Trip();
        in.readInt();
        in.readInt();
        trip.type = in.readInt();
        in.readInt();
        trip.start = in.readInt();
        in.readInt();
        in.readByte();
        trip.comment = in.readShortString();
        in.readShort();
        in.readShort();
        in.readInt();
        trip.points.add(new int[] { in.readInt(), in.readInt() });
        int[] end = { in.readInt(), in.readInt() };
        in.readInt();
        if (in.readBoolean()) {
            in.readString();
            in.readAddress();
            in.readInt();
            in.readInt();
        }
        for (int segments = in.readShort(); segments > 0; segments--) {
            in.readByte();
            for (int n = in.readShort(); n > 0; n--) {
                trip.points.add(new int[] { in.readInt(), in.readInt() });
                in.readInt();
            }
        }
        trip.points.add(end);
        int id = account.trips.isEmpty() ? 1 : ((TreeMap<Integer, Trip>) account.trips).lastKey() + 1;
        account.trips.put(id, trip);
    }

    /** The questions, each with its answer in the form FaqInfoActivity splits: question<b>header</b>\nanswer. */
    private static void faq(ProtocolWriter out) throws IOException, JSONException {
        JSONObject data = Wire.data("faq.json");
        JSONArray list = data.getJSONArray("faq");
        out.writeShort(list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            out.writeBoolean(true);
            out.writeString("faq" + (i + 1));
            out.writeShortString(entry.getString("question"));
            out.writeShortString(entry.getString("question") + "<b>" + data.getString("header") + "</b>\n" + entry.getString("answer"));
        }
    }

    /** No messages, or the upgrade message (ServerMessage type 2) where the build sent (bnr) is older. */
    private static void message(Map<String, String> params, ProtocolWriter out) throws IOException, JSONException {
        JSONObject data = Wire.data("account.json");
        int latest = data.getInt("latestBuild");
        String build = params.getOrDefault("bnr", "").replaceAll("\\D.*", "");
        boolean older = !build.isEmpty() && Integer.parseInt(build) < latest;
        out.writeInt(latest);
        out.writeShort(older ? 1 : 0);
        if (older) {
            JSONObject upgrade = data.getJSONObject("upgrade");
            out.write(2);
            out.write(0);
            out.writeInt(latest);
            out.writeShortString(upgrade.getString("title"));
            out.writeShortString(upgrade.getString("text"));
            out.writeShortString(upgrade.getString("url"));
        }
    }

    /**
     * The shop and the account (Venue, as parseSubscriptionInfo reads it): the product groups
     * with an icon of the size asked, the products with the payment options the request says the
     * device has (androidMarket=1, amazon=1; options for no store always), and the profile's
     * address kept.
     */
    private static ProtocolWriter subscriptionInfo(String user, Account account, Map<String, String> params) throws IOException, JSONException {
        JSONObject data = Wire.data("products.json");
        int iconSize = Integer.parseInt(params.getOrDefault("is", "32"));
        ProtocolWriter out = new ProtocolWriter();
        out.writeShortString(data.getString("shop"));
        out.writeShortString(data.getString("description"));
        out.writeString(data.getString("region"));
        JSONArray groups = data.getJSONArray("groups");
        out.write(groups.length());
        for (int i = 0; i < groups.length(); i++) {
            Wire.writePng(out, groups.getJSONObject(i).getString("color"), iconSize);
        }
        out.write(groups.length());
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            out.writeString(group.getString("name"));
            out.writeString(group.getString("description"));
            out.writeString(null);
            out.writeShortString(group.getString("text"));
            out.write(i);
            out.write(0);
            Wire.writeCompactInt(out, -1);
        }
        JSONArray products = data.getJSONArray("products");
        out.write(products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            // The code slot is what the shop shows as the price (Venue.getDisplayName, ProductItem);
            // nothing shows the subtitle.
            out.writeString(product.getString("title"));
            out.writeShortString(null);
            out.writeShortString(product.getString("label"));
            out.writeString(product.getString("price"));
            out.writeShort(product.getInt("sort"));
            List<JSONObject> options = new ArrayList<JSONObject>();
            JSONArray all = product.getJSONArray("options");
            for (int j = 0; j < all.length(); j++) {
                String store = all.getJSONObject(j).optString("store", null);
                if (store == null || "1".equals(params.get(store))) {
                    options.add(all.getJSONObject(j));
                }
            }
            out.write(options.size());
            for (JSONObject option : options) {
                writeOption(out, option, user + ":" + product.getString("code"));
            }
            out.write(product.getInt("group"));
            out.writeString(product.getString("region"));
            out.write(0);
            out.writeBoolean(true);
            out.writeShortString(product.getString("note"));
        }
        out.writeShortString(null);
        out.writeShortString(data.getString("website"));
        out.writeString(null);
        out.writeString(null);
        out.writeShortString(account.email);
        out.writeString(null);
        out.writeBoolean(true);
        return out;
    }

    /**
     * A payment option as MapMarker reads it: its type, description, link and comment, then the
     * fields its type reads, named as MapMarker's in the option (its name is the description, its
     * note the store's item, sku). A store's item (type 8) carries the user and product as the
     * purchase's payload (openingHours); an Amazon item is type 11.
     */
    private static void writeOption(ProtocolWriter out, JSONObject option, String payload) throws IOException, JSONException {
        int type = option.getInt("type");
        out.writeShort(type);
        out.writeString(option.getString("description"));
        out.writeShortString(option.optString("url", null));
        out.writeString(null);
        if (type < 2 || type == 6 || type == 10 || type > 11) {
            return;
        }
        out.writeShortString(option.getString("description"));
        String hours = type == 8 ? payload : option.optString("openingHours", null);
        if (type == 2) {
            out.writeShortString(option.optString("phone", null));
        } else if (type == 3) {
            out.writeString(option.optString("email", null));
            out.writeShortString(option.optString("fax", null));
            out.writeShortString(option.optString("mobile", null));
            out.writeString(hours);
        } else {
            out.writeString(option.optString("sku", null));
            if (type == 4 || type == 8 || type == 9) {
                out.writeString(hours);
            }
        }
    }

    /** Takes the favourites sent, answers with all the user keeps and what search lacks. */
    private ProtocolWriter destSync(Account account, Map<String, String> params, byte[] body) throws IOException, JSONException {
        Wire in = new Wire(body);
        int categoriesVersion = in.readInt();
        int countriesStamp = in.readInt();
        in.readShortString();
        in.readString();
        String filter = in.readString();
        boolean flag = in.readBoolean();
        for (int i = in.readShort(); i > 0; i--) {
            Favourite favourite = new Favourite(in);
            if (favourite.deleted) {
                account.favourites.remove(favourite.id);
            } else {
                account.favourites.put(favourite.id, favourite);
            }
        }
        int iconSize = Integer.parseInt(params.getOrDefault("is", "32"));
        JSONObject categories = Wire.data("categories.json");
        JSONObject countries = Wire.data("countries.json");
        JSONObject accountData = Wire.data("account.json");
        ProtocolWriter out = new ProtocolWriter();
        // The services offered, as ServiceInfo reads them; "publTrns" gives the public transport
        // search (AndroidNetwork.setItems), not a service row.
        JSONArray services = accountData.getJSONArray("services");
        out.write(services.length());
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            out.writeShort(service.getInt("kind"));
            out.writeString(service.getString("id"));
            out.writeString(service.getString("name"));
            out.writeString(service.optString("data", null));
        }
        boolean newCategories = categories.getInt("version") != categoriesVersion;
        out.writeBoolean(newCategories);
        if (newCategories) {
            byte[] blob = categories(categories, iconSize).toByteArray();
            out.writeInt(blob.length);
            out.write(blob);
        }
        boolean newCountries = countries.getInt("stamp") != countriesStamp;
        out.writeBoolean(newCountries);
        if (newCountries) {
            countries(countries, iconSize, out);
        }
        out.writeString(countries.getString("address"));
        out.writeString(countries.getString("company"));
        out.writeString(countries.getString("person"));
        out.writeBoolean(false); // no cell position
        out.writeShort(0); // no strings
        out.writeBoolean(flag);
        out.writeString(filter);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(account.favourites.size());
        for (Favourite favourite : account.favourites.values()) {
            favourite.write(out);
        }
        out.writeShort(0); // nothing received from others
        long features = 0;
        JSONArray bits = accountData.getJSONArray("features");
        for (int i = 0; i < bits.length(); i++) {
            features |= 1L << bits.getInt(i);
        }
        out.writeLong(features);
        for (int i = 0; i < 4; i++) {
            out.writeShort(0); // no session limits
        }
        // The version of each map type of map.json, as ServerRequest reads it: the type, a column
        // the program only keeps (its saved settings put -1 where none came), then the version.
        JSONArray types = Wire.data("map.json").getJSONArray("types");
        out.writeInt(types.length());
        for (int i = 0; i < types.length(); i++) {
            out.writeInt(types.getJSONObject(i).getInt("type"));
            out.writeInt(-1);
            out.writeInt(types.getJSONObject(i).getInt("version"));
        }
        out.writeString(params.get("user")); // the token of the search box's suggestions
        return out;
    }

    /**
     * The categories as PoiCategory.load reads them, each with a solid icon of its colour, then the root
     * item and the root list.
     */
    private static ProtocolWriter categories(JSONObject data, int iconSize) throws IOException, JSONException {
        JSONArray list = data.getJSONArray("categories");
        Map<String, Integer> icons = new TreeMap<String, Integer>();
        ProtocolWriter items = new ProtocolWriter();
        items.write(list.length() + 1);
        for (int i = 0; i < list.length(); i++) {
            JSONObject category = list.getJSONObject(i);
            JSONArray children = category.optJSONArray("children");
            writeCategory(items, category, icons);
            items.write(children == null ? 0 : children.length());
            for (int j = 0; children != null && j < children.length(); j++) {
                writeCategory(items, children.getJSONObject(j), icons);
            }
        }
        // The root item (id 1923), whose icon the "all" row of a category's subcategories takes:
        // neither selectable nor suggested, so not shown.
        JSONObject root = data.getJSONObject("root");
        icons.putIfAbsent(root.getString("color"), icons.size());
        items.writeShort(root.getInt("id"));
        items.writeString(root.getString("name"));
        items.write(0);
        items.write(icons.get(root.getString("color")));
        items.write(0);
        // The root list: the categories shown, in order (no codes).
        JSONArray roots = data.getJSONArray("roots");
        items.writeBoolean(true);
        items.write(0);
        items.write(roots.length());
        for (int i = 0; i < roots.length(); i++) {
            items.writeInt(roots.getInt(i));
        }
        ProtocolWriter out = new ProtocolWriter();
        out.writeInt(data.getInt("version"));
        out.write(icons.size());
        String[] colors = new String[icons.size()];
        icons.forEach((color, index) -> colors[index] = color);
        for (String color : colors) {
            Wire.writeShape(out, color, iconSize);
        }
        out.write(items.toByteArray());
        return out;
    }

    /** One category: selectable and offered in search suggestions (flags 1 and 16). */
    private static void writeCategory(ProtocolWriter out, JSONObject category, Map<String, Integer> icons)
            throws IOException, JSONException {
        String color = category.getString("color");
        icons.putIfAbsent(color, icons.size());
        out.writeShort(category.getInt("id"));
        out.writeString(category.getString("name"));
        out.write(1 | 16);
        out.write(icons.get(color));
    }

    /**
     * The countries as Catalog.load(in, 1000) reads them: the directory logos, the address forms
     * (type;label;hint triples), and each country with its form and the person and company
     * directories it has.
     */
    private static void countries(JSONObject data, int iconSize, ProtocolWriter out) throws IOException, JSONException {
        JSONObject directories = data.getJSONObject("directories");
        ProtocolWriter logos = new ProtocolWriter();
        logos.write(2);
        Wire.writeShape(logos, directories.getString("person"), iconSize);
        Wire.writeShape(logos, directories.getString("company"), iconSize);
        byte[] raw = logos.toByteArray();
        out.writeInt(data.getInt("stamp"));
        out.writeInt(raw.length);
        out.write(raw);
        JSONArray forms = data.getJSONArray("forms");
        out.write(forms.length());
        for (int i = 0; i < forms.length(); i++) {
            out.writeShortString(forms.getString(i));
        }
        out.write(0); // no aliases
        JSONArray list = data.getJSONArray("countries");
        out.writeShort(list.length());
        out.writeShort(list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject country = list.getJSONObject(i);
            out.writeString(country.getString("key"));
            out.writeString(country.getString("name"));
            out.writeString(null);
            out.writeString(null);
            out.write(country.optBoolean("numberFirst") ? 4 : 0);
            out.write(country.optBoolean("person") ? 0 : -1);
            out.write(country.optBoolean("company") ? 1 : -1);
            out.write(country.getInt("form"));
            out.write(-1);
            out.write(0); // no recent entries
        }
    }
}
