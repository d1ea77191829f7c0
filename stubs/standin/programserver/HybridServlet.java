// The Hybrid servlet of the program server's stand-in (ProgramServer): the map partitions to
// download for use without a connection. maps.json beside this class describes each partition's
// items in the datasets that the program reads (Base0 and Transportation0: their roads, water,
// woodland, buildings and areas). MapDataset builds each dataset from them: its root tile
// <dataset>/1.rlib, which every partition names, and one tile of each partition's items,
// <dataset>/<n>.rlib, numbered from 2 in the order of maps.json. Hybrid?cmd=list (request type
// 47, read by ServerRequest.parseMapList) gives the map version and the partitions, each with its
// files and their sizes, measured from the files built. Hybrid?cmd=download (type 48) gives the
// URL of the file that the layer (the dataset) and file number name, under the plain GET path
// /maps/ of this server, which serves the files built with their Content-MD5.
package standin.programserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;

final class HybridServlet implements Servlet {
    /** The path the partition files are served under. */
    static final String FILES = "/maps/";

    private final ProgramServer mServer;

    /** The files built from maps.json, by name (<dataset>/<n>.rlib); made once. */
    private static Map<String, byte[]> sFiles;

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
                    List<String> files = files(partition, i + 2);
                    out.writeShort(files.size());
                    for (String file : files) {
                        out.writeString(file);
                        out.writeLong(files().get(file).length);
                    }
                }
                return true;
            }
            if (cmd.equals("download")) {
                String wanted = params.get("layer") + "/" + params.get("fnum") + ".";
                for (String file : files().keySet()) {
                    if (file.startsWith(wanted)) {
                        out.writeShortString("http://127.0.0.1:" + mServer.getPort() + FILES + file);
                        return true;
                    }
                }
                throw new Refusal(70, "No map file " + params.get("fnum") + " in " + params.get("layer"));
            }
            return false;
        } catch (JSONException e) {
            throw new Refusal(70, "Map list: " + e.getMessage());
        }
    }

    /** The files of a partition: the root tile of each of its datasets, and its own tile there. */
    private static List<String> files(JSONObject partition, int number) throws JSONException {
        List<String> files = new ArrayList<String>();
        for (Iterator<String> it = partition.getJSONObject("datasets").keys(); it.hasNext();) {
            String dataset = it.next();
            files.add(dataset + "/1.rlib");
            files.add(dataset + "/" + number + ".rlib");
        }
        Collections.sort(files);
        return files;
    }

    /** The files of all partitions, built from maps.json. */
    static synchronized Map<String, byte[]> files() throws IOException {
        if (sFiles == null) {
            try {
                // each dataset's tiles by file number: partition i's items in tile i + 2
                Map<String, Map<Integer, JSONObject>> tiles = new LinkedHashMap<String, Map<Integer, JSONObject>>();
                JSONArray partitions = Wire.data("maps.json").getJSONArray("partitions");
                for (int i = 0; i < partitions.length(); i++) {
                    JSONObject datasets = partitions.getJSONObject(i).getJSONObject("datasets");
                    for (Iterator<String> it = datasets.keys(); it.hasNext();) {
                        String name = it.next();
                        if (!tiles.containsKey(name)) {
                            tiles.put(name, new LinkedHashMap<Integer, JSONObject>());
                        }
                        tiles.get(name).put(i + 2, datasets.getJSONObject(name));
                    }
                }
                Map<String, byte[]> built = new LinkedHashMap<String, byte[]>();
                for (Map.Entry<String, Map<Integer, JSONObject>> dataset : tiles.entrySet()) {
                    built.putAll(MapDataset.files(dataset.getKey(), dataset.getValue()));
                }
                sFiles = built;
            } catch (JSONException e) {
                throw new IOException("maps.json", e);
            }
        }
        return sFiles;
    }

    /** Serves a partition file (GET /maps/<dataset>/<file>), or 404 where there is none. */
    static void serve(HttpExchange exchange) throws IOException {
        byte[] data = files().get(exchange.getRequestURI().getPath().substring(FILES.length()));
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
