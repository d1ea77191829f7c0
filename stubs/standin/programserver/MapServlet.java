// The Map servlet of the program server's stand-in (ProgramServer): map tiles (Map?cmd=tiles3,
// request type 32, read by ServerRequest.parseTiles). A map renderer is not rebuilt: the map types
// come from map.json beside this class, and each tile the request names (mt=x,y_x,y...) is a plain
// solid PNG, one colour per map type, of the tile size of the requested map type, at the scale
// the request asks for (z), with its origin computed from its place in the tile grid.
package standin.programserver;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;

final class MapServlet implements Servlet {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Override
    public boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException, Refusal {
        if (!cmd.equals("tiles3")) {
            return false;
        }
        try {
            JSONObject map = Wire.data("map.json");
            JSONArray types = map.getJSONArray("types");
            JSONObject type = types.getJSONObject(0);
            for (int i = 0; i < types.length(); i++) {
                if (String.valueOf(types.getJSONObject(i).getInt("type")).equals(params.get("type"))) {
                    type = types.getJSONObject(i);
                }
            }
            int scale = Integer.parseInt(params.getOrDefault("z", "1024"));
            String[] tiles = params.getOrDefault("mt", "").isEmpty() ? new String[0] : params.get("mt").split("_");
            out.writeShort(tiles.length);
            out.writeInt(scale);
            out.write(type.getInt("type"));
            // Keeps following the position where the request follows it (cfm=1).
            out.writeBoolean("1".equals(params.get("cfm")));
            out.writeString(map.getString("name"));
            out.write(0);
            out.writeString(null);
            out.writeShortString(null);
            out.writeString(null);
            out.writeString(null);
            out.writeString(null);
            out.write(types.length());
            for (int i = 0; i < types.length(); i++) {
                JSONObject each = types.getJSONObject(i);
                out.write(each.getInt("type"));
                out.writeInt((int) Math.round(each.getDouble("minScale") * 100));
                out.writeInt((int) Math.round(each.getDouble("maxScale") * 100));
                out.writeShort(each.getInt("tileSize"));
            }
            int size = type.getInt("tileSize");
            byte[] png = Wire.solidPng(type.getString("colour"), size);
            long now = System.currentTimeMillis();
            for (String tile : tiles) {
                String[] xy = tile.split(",");
                int x = Integer.parseInt(xy[0]);
                int y = Integer.parseInt(xy[1]);
                out.writeShort(1);
                out.writeInt(x);
                out.writeInt(y);
                // The tile's origin, the corner at its grid pixel (x, y) * size, in 1/100000 degree:
                // longitude straight from the pixels, latitude through the inverse Mercator.
                double pixelsPerDegree = scale / 100.0;
                out.writeInt((int) Math.round(x * size / pixelsPerDegree * 100000));
                double mercator = Math.toRadians(y * size / pixelsPerDegree);
                out.writeInt((int) Math.round(Math.toDegrees(2 * Math.atan(Math.exp(mercator)) - Math.PI / 2) * 100000));
                out.writeBoolean(false);
                out.writeLong(now);
                out.writeLong(now + DAY);
                out.writeInt(png.length);
                out.write(png);
            }
            return true;
        } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new Refusal(70, "Map tiles: " + e.getMessage());
        }
    }
}
