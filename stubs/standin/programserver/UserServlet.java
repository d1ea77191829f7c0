// The User servlet of the program server stand-in (ProgramServer hands it each request of a known
// user to User?cmd=...). It keeps, per user and for as long as the server runs, what the user's
// requests send: the favourites of destSync23, which it hands back with the search categories
// (categories.json) and countries (countries.json) the request's stamps lack. The account's
// features come from account.json.
package standin.programserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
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

    @Override
    public synchronized boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException {
        Account account = mAccounts.computeIfAbsent(user, name -> new Account());
        try {
            switch (cmd) {
                case "destSync23":
                    out.write(Wire.gzip(destSync(account, params, body)));
                    return true;
                default:
                    return false;
            }
        } catch (JSONException e) {
            throw new IOException(e);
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
        ProtocolWriter out = new ProtocolWriter();
        out.write(0); // no services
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
        JSONArray bits = Wire.data("account.json").getJSONArray("features");
        for (int i = 0; i < bits.length(); i++) {
            features |= 1L << bits.getInt(i);
        }
        out.writeLong(features);
        for (int i = 0; i < 4; i++) {
            out.writeShort(0); // no session limits
        }
        out.writeInt(0); // no map versions
        out.writeString(params.get("user")); // the token of the search box's suggestions
        return out;
    }

    /** The categories as Item2.load reads them, each with a solid icon of its colour. */
    private static ProtocolWriter categories(JSONObject data, int iconSize) throws IOException, JSONException {
        JSONArray list = data.getJSONArray("categories");
        Map<String, Integer> icons = new TreeMap<String, Integer>();
        ProtocolWriter items = new ProtocolWriter();
        items.write(list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject category = list.getJSONObject(i);
            JSONArray children = category.optJSONArray("children");
            writeCategory(items, category, icons);
            items.write(children == null ? 0 : children.length());
            for (int j = 0; children != null && j < children.length(); j++) {
                writeCategory(items, children.getJSONObject(j), icons);
            }
        }
        items.writeBoolean(false); // no root list: all are shown
        ProtocolWriter out = new ProtocolWriter();
        out.writeInt(data.getInt("version"));
        out.write(icons.size());
        String[] colors = new String[icons.size()];
        icons.forEach((color, index) -> colors[index] = color);
        for (String color : colors) {
            writeShape(out, color, iconSize);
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

    /** A shape (se.pridatra.util.Shape) without a parent, holding a solid PNG. */
    private static void writeShape(ProtocolWriter out, String color, int size) throws IOException {
        byte[] png = Wire.solidPng(color, size);
        out.write(0);
        out.write(0);
        out.write(-1);
        Wire.writeCompactInt(out, png.length);
        out.write(png);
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
        writeShape(logos, directories.getString("person"), iconSize);
        writeShape(logos, directories.getString("company"), iconSize);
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
