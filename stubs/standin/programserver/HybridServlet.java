// The Hybrid servlet of the program server's stand-in (ProgramServer): the map partitions to
// download for use without a connection. Hybrid?cmd=list (request type 47, read by
// ServerRequest.parseMapList) gives the map version and the partitions of maps.json beside this
// class, each with its files and their sizes, measured from the files in hybrid/ beside it.
// Hybrid?cmd=download (type 48) gives the URL of the file that the layer and file number name
// (<layer>/<number>.<ext>), under the plain GET path /maps/ of this server, which serves the
// files of hybrid/ with their Content-MD5.
package standin.programserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;

final class HybridServlet implements Servlet {
    /** The path the partition files are served under. */
    static final String FILES = "/maps/";

    private final ProgramServer mServer;

    HybridServlet(ProgramServer server) {
        mServer = server;
    }

    @Override
    public boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException, Refusal {
        try {
            JSONObject maps = Wire.data("maps.json");
            JSONArray partitions = maps.getJSONArray("partitions");
            if (cmd.equals("list")) {
                out.writeString(maps.getString("version"));
                out.writeShort(partitions.length());
                for (int i = 0; i < partitions.length(); i++) {
                    JSONObject partition = partitions.getJSONObject(i);
                    out.writeString(partition.getString("name"));
                    out.writeString(partition.getString("title"));
                    JSONArray files = partition.getJSONArray("files");
                    out.writeShort(files.length());
                    for (int j = 0; j < files.length(); j++) {
                        out.writeString(files.getString(j));
                        out.writeLong(Wire.file("hybrid/" + files.getString(j)).length);
                    }
                }
                return true;
            }
            if (cmd.equals("download")) {
                String wanted = params.get("layer") + "/" + params.get("fnum") + ".";
                for (int i = 0; i < partitions.length(); i++) {
                    JSONArray files = partitions.getJSONObject(i).getJSONArray("files");
                    for (int j = 0; j < files.length(); j++) {
                        if (files.getString(j).startsWith(wanted)) {
                            out.writeShortString("http://127.0.0.1:" + mServer.getPort() + FILES + files.getString(j));
                            return true;
                        }
                    }
                }
                throw new Refusal(70, "No map file " + params.get("fnum") + " in " + params.get("layer"));
            }
            return false;
        } catch (JSONException e) {
            throw new Refusal(70, "Map list: " + e.getMessage());
        }
    }

    /** Serves a partition file (GET /maps/<layer>/<file>), or 404 where there is none. */
    static void serve(HttpExchange exchange) throws IOException {
        byte[] data = Wire.file("hybrid/" + exchange.getRequestURI().getPath().substring(FILES.length()));
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-MD5",
                    Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
