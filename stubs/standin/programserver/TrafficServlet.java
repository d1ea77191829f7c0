// The Traffic servlet of the stand-in for the program's server, answering from traffic.json beside
// it (traffic messages with their position, road, kind, importance and details; weather stations
// with their forecasts). traffic10 (type 10, TileData.readFrom) gives the messages within the box
// sent (mila, milo, mala, malo), details2 (11) the description and place of each message id sent,
// and weather (31, parseWeather) the forecast of the station nearest the position sent (la, lo),
// each entry's picture a solid placeholder PNG in the colour sent (fg), as high as two text lines
// (th). The Route servlet puts the messages on a route into the route's answer.
package standin.programserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;
import standin.Http;

final class TrafficServlet implements Servlet {
    /** A traffic message of the data; at is its position in 1e-5 degrees, length in metres. */
    static final class Message {
        int id, kind, importance, length;
        boolean urgent;
        String title, road, description, detail;
        int[] at;
    }

    /** A weather station of the data and its forecast, a text a day. */
    private static final class Station {
        String name;
        int[] at;
        String[] forecast;
    }

    private final List<Message> mMessages = new ArrayList<Message>();
    private final List<Station> mStations = new ArrayList<Station>();

    TrafficServlet() throws IOException {
        try {
            JSONObject data = Wire.data("traffic.json");
            JSONArray messages = data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject item = messages.getJSONObject(i);
                Message message = new Message();
                message.id = item.getInt("id");
                message.kind = item.getInt("kind");
                message.importance = item.getInt("importance");
                message.length = item.getInt("length");
                message.urgent = item.getBoolean("urgent");
                message.title = item.getString("title");
                message.road = item.getString("road");
                message.description = item.getString("description");
                message.detail = item.getString("detail");
                message.at = position(item);
                mMessages.add(message);
            }
            JSONArray stations = data.getJSONArray("weather");
            for (int i = 0; i < stations.length(); i++) {
                JSONObject item = stations.getJSONObject(i);
                Station station = new Station();
                station.name = item.getString("name");
                station.at = position(item);
                JSONArray days = item.getJSONArray("forecast");
                station.forecast = new String[days.length()];
                for (int j = 0; j < days.length(); j++) {
                    station.forecast[j] = days.getString(j);
                }
                mStations.add(station);
            }
        } catch (JSONException e) {
            throw new IOException("traffic.json: " + e.getMessage(), e);
        }
    }

    /** The traffic messages of the data. */
    List<Message> messages() {
        return mMessages;
    }

    private static int[] position(JSONObject item) throws JSONException {
        return new int[] { Wire.toMicro(item.getDouble("lat")), Wire.toMicro(item.getDouble("lon")) };
    }

    @Override
    public boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException, Refusal {
        // This servlet's requests name their command as type=.
        switch (params.getOrDefault("type", "")) {
            case "traffic10":
                if (!params.containsKey("mila")) {
                    return false;
                }
                writeBox(params, out);
                return true;
            case "details2":
                writeDetails(params.getOrDefault("ids", "0"), out);
                return true;
            case "weather":
                writeWeather(params, out);
                return true;
            default:
                return false;
        }
    }

    /** A tile of the map's traffic (not enhanced): the messages within the box, gzipped as the program reads them. */
    private void writeBox(Map<String, String> params, ProtocolWriter out) throws IOException {
        int minLat = Integer.parseInt(params.get("mila")), minLon = Integer.parseInt(params.get("milo"));
        int maxLat = Integer.parseInt(params.get("mala")), maxLon = Integer.parseInt(params.get("malo"));
        List<Message> within = new ArrayList<Message>();
        for (Message message : mMessages) {
            int[] at = message.at;
            if (at[0] >= minLat && at[0] <= maxLat && at[1] >= minLon && at[1] <= maxLon) {
                within.add(message);
            }
        }
        out.writeBoolean(false);
        out.writeShort(within.size());
        ProtocolWriter rest = new ProtocolWriter();
        for (Message message : within) {
            writeMessage(message, -1, rest);
        }
        // No layers.
        rest.writeByte(0);
        if (within.isEmpty()) {
            out.write(rest.toByteArray());
        } else {
            out.write(Wire.gzip(rest));
        }
    }

    /**
     * One message as TrafficMessage reads it without descriptions; along is its distance along a
     * route in metres (the properties of an enhanced tile), or -1 for a tile of the map.
     */
    static void writeMessage(Message message, int along, ProtocolWriter out) throws IOException {
        out.writeInt(message.id);
        out.write(message.kind);
        out.write(0);
        out.writeString(message.title);
        // No expiry.
        out.writeInt(0);
        out.writeByte(message.importance);
        out.writeString(message.road);
        out.writeBoolean(message.urgent);
        out.writeString(null);
        out.writeBoolean(false);
        out.write(0);
        out.write(0);
        if (along >= 0) {
            // Start, then length and ranges in units of 100 m.
            out.writeInt(along);
            out.writeShort(message.length / 100);
            out.writeShort(0);
            out.writeShort(0);
        }
        out.writeByte('P');
        out.writeInt(message.at[0]);
        out.writeInt(message.at[1]);
        out.writeByte(0);
    }

    /** ids is "<count>,<id>,<id>..."; each known id with its description and place. */
    private void writeDetails(String ids, ProtocolWriter out) throws IOException {
        String[] parts = ids.split(",");
        List<Message> found = new ArrayList<Message>();
        for (int i = 1; i < parts.length; i++) {
            for (Message message : mMessages) {
                if (Integer.toString(message.id).equals(parts[i].trim())) {
                    found.add(message);
                }
            }
        }
        out.write(found.size());
        for (Message message : found) {
            out.writeInt(message.id);
            out.writeShortString(message.description);
            out.writeShortString(message.detail);
        }
    }

    /** The forecast of the nearest station: its name, then each day's text and picture. */
    private void writeWeather(Map<String, String> params, ProtocolWriter out) throws IOException, Refusal {
        int[] at = { Integer.parseInt(params.get("la")), Integer.parseInt(params.get("lo")) };
        Station nearest = null;
        for (Station station : mStations) {
            if (nearest == null || Http.metres(at[0] / 100000.0, at[1] / 100000.0, station.at[0] / 100000.0, station.at[1] / 100000.0)
                    < Http.metres(at[0] / 100000.0, at[1] / 100000.0, nearest.at[0] / 100000.0, nearest.at[1] / 100000.0)) {
                nearest = station;
            }
        }
        if (nearest == null) {
            throw new Refusal(70, "No weather here");
        }
        int side = 2 * Math.max(8, Integer.parseInt(params.getOrDefault("th", "16")));
        byte[] picture = Wire.solidPng("#" + params.getOrDefault("fg", "808080"), side);
        out.writeString("Weather for " + nearest.name);
        out.write(nearest.forecast.length);
        for (String day : nearest.forecast) {
            out.writeString(day);
            out.writeInt(picture.length);
            out.write(picture);
        }
    }
}
