// Stands in for the location-sharing kit's server (com.briroto.android.net: the https
// "<briroto.server>/v2/" API), on 127.0.0.1 over TLS with a key made at start (the JDK's keytool,
// valid two days); clients trust it through getSocketFactory(). It answers the requests a share
// sends, from what each request holds, in the envelope the kit's parsers read:
// {"result":"ok","response":{...}} or {"result":"error","response":{"error":...}}.
//   account/create    a new account: id from the api key and a serial, a new password
//   account/login     an access token for a known id and password; refused otherwise
//   batch             a JSON array of {method,url[,body]}, each answered as below, replies in order
//   users/self/tickets             the account's tickets (active ones with state=active)
//   users/self/create_ticket       a new ticket starting now, ending after the duration asked
//   users/self/update              the account's name
//   users/self/register_device     the device (platform, push device_id) kept for the account
//   users/<id>                     that account's id and name ("user" error for an unknown id)
//   users/self/invites             views of the account's invites since the time asked: none, as
//                                  no one opens an invite link here
//   tickets/append_data?ids=       the {t,pid,n,v} properties in the body, kept on the ticket
//   tickets/append_diagnostics?ids=  the same, for the kit's diagnostics (pid 42)
//   tickets/append_location        the fixes in the body (delta rows [t,lat,lng,...], E6 degrees),
//                                  kept on the ticket ids= names or on all the account's active
//                                  ones; the reply is the invite views since the time asked (none)
//   tickets/<id>/expire            ends the ticket now; the reply gives its end_time
//   tickets/<id>/create_invite     an invite of the ticket to the address, with the text sent
//   invites/<id>/update?status=    the status (sent/failed) of an invite the device sent itself
//   invites/<id>                   the invite's share (a pushed invite: no_count=true), as a
//                                  ticket_invite: its owner, the owner's name, its start and end
//                                  and the properties and live locations appended to it
// Sign-in (create/login) is a plain stand-in that lets the kit run; every other request needs a
// token it gave out ("oauth_token" error otherwise). Anything else is 404. The kit reaches it
// through its briroto.server setting (getAddress()).
package standin.briroto;

import static standin.Http.parseForm;
import static standin.Http.readAll;
import static standin.Http.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KitServer {
    private static final String API_PATH = "/v2/";

    /** A share as the server keeps it. */
    public static final class Ticket {
        public final String id;
        public final String owner;
        public final long startTime;
        /** When it ends: at the duration asked, or when it was expired. */
        public volatile long endTime;
        /** The {t,pid,n,v} properties appended to it, in order. */
        public final JSONArray properties = new JSONArray();
        /** Its invites as answered: id, url, text, status, created, recipient{type,name,address}. */
        public final JSONArray invites = new JSONArray();
        /** The live locations appended to it, in order: {t, lat, lng} (degrees). */
        public final JSONArray locations = new JSONArray();

        Ticket(String id, String owner, long startTime, long endTime) {
            this.id = id;
            this.owner = owner;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /** The last value given to a top-level property ("message", "destination", ...), or null. */
        public synchronized Object property(String name) throws JSONException {
            Object found = null;
            for (int i = 0; i < properties.length(); i++) {
                JSONObject item = properties.getJSONObject(i);
                if (item.optLong("pid") == 0 && name.equals(item.optString("n"))) {
                    found = item.opt("v");
                }
            }
            return found;
        }
    }

    private final HttpsServer mServer;
    private final SSLContext mClientContext;
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, String> mNames = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, JSONObject> mDevices = new HashMap<>();
    private final List<Ticket> mTickets = new ArrayList<>();
    private int mSerial;

    private KitServer(int port) throws IOException, GeneralSecurityException {
        char[] password = UUID.randomUUID().toString().toCharArray();
        KeyStore keys = makeKey(password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry("kit", keys.getCertificate("kit"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(trusted);
        mClientContext = SSLContext.getInstance("TLS", "SunJSSE");
        mClientContext.init(null, trustManagers.getTrustManagers(), null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        mServer.createContext("/", this::handle);
    }

    /** Starts the server on the given port, or on a free one for 0. */
    public static KitServer start(int port) throws IOException {
        try {
            KitServer server = new KitServer(port);
            server.mServer.start();
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException("no TLS key", e);
        }
    }

    /** The value for the kit's briroto.server setting (host:port). */
    public String getAddress() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Sockets that trust this server's certificate (and no other). */
    public SSLSocketFactory getSocketFactory() {
        return mClientContext.getSocketFactory();
    }

    /** The tickets made so far, oldest first. */
    public synchronized List<Ticket> getTickets() {
        return new ArrayList<>(mTickets);
    }

    /** The device an account registered (users/self/register_device): platform, device_id; or null. */
    public synchronized JSONObject getDevice(String account) {
        return mDevices.get(account);
    }

    /** The name an account set for itself (users/self/update), or null. */
    public synchronized String getName(String account) {
        return mNames.get(account);
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        KitServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("briroto.server=" + server.getAddress());
    }

    /** A key pair and self-signed certificate for 127.0.0.1 and localhost, made with keytool. */
    private static KeyStore makeKey(char[] password) throws IOException, GeneralSecurityException {
        Path dir = Files.createTempDirectory("kitserver");
        Path file = dir.resolve("key.p12");
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "kit", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, password);
            }
            return keys;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject reply;
        try {
            reply = raw.startsWith(API_PATH)
                    ? answer(raw.substring(API_PATH.length()), parseForm(query), body, null) : null;
        } catch (JSONException e) {
            reply = error("body", e.getMessage());
        }
        if (reply == null) {
            send(exchange, 404, "text/plain", "not found");
        } else {
            // org.json writes '/' as "\/"; the kit reads ids and links without unescaping them.
            send(exchange, 200, "application/json", reply.toString().replace("\\/", "/"));
        }
    }

    /**
     * The reply to one request; account is the one a batch was sent for (null outside a batch).
     * Null when there is no such request.
     */
    private synchronized JSONObject answer(String path, Map<String, String> params, String body, String account)
            throws JSONException {
        if (path.equals("account/create")) {
            return createAccount(params);
        }
        if (path.equals("account/login")) {
            return login(params);
        }
        if (account == null) {
            account = mTokens.get(params.get("oauth_token"));
            if (!path.equals("batch") && !known(path)) {
                return null;
            }
            if (account == null) {
                return error("oauth_token", "unknown or missing access token");
            }
        }
        if (path.equals("batch")) {
            return batch(new JSONArray(body), account);
        }
        if (path.equals("users/self/tickets")) {
            return ok().put("response", tickets(account, "active".equals(params.get("state"))));
        }
        if (path.equals("users/self/create_ticket")) {
            return createTicket(account, params);
        }
        if (path.equals("users/self/update")) {
            if (params.containsKey("name")) {
                mNames.put(account, params.get("name"));
            }
            return ok().put("response", new JSONObject().put("time", now()).put("name", mNames.get(account)));
        }
        if (path.equals("users/self/register_device")) {
            return registerDevice(account, params);
        }
        if (path.equals("users/self/invites")) {
            return invitesSeen(params.get("since"));
        }
        if (path.startsWith("users/") && path.indexOf('/', "users/".length()) < 0) {
            String id = path.substring("users/".length());
            if (!mPasswords.containsKey(id)) {
                return error("user", "no such user: " + id);
            }
            return ok().put("response", new JSONObject().put("id", id).put("name", mNames.get(id)).put("time", now()));
        }
        if (path.equals("tickets/append_location")) {
            return appendLocation(account, params, new JSONArray(body.isEmpty() ? "[]" : body));
        }
        if (path.startsWith("tickets/") && path.endsWith("/expire")) {
            return expire(account, path.substring("tickets/".length(), path.length() - "/expire".length()));
        }
        if (path.equals("tickets/append_data") || path.equals("tickets/append_diagnostics")) {
            return appendData(account, params.get("ids"), new JSONArray(body.isEmpty() ? "[]" : body));
        }
        if (path.startsWith("tickets/") && path.endsWith("/create_invite")) {
            return createInvite(account, path.substring("tickets/".length(), path.length() - "/create_invite".length()),
                    params);
        }
        if (path.startsWith("invites/") && path.endsWith("/update")) {
            return updateInvite(account, path.substring("invites/".length(), path.length() - "/update".length()),
                    params.get("status"));
        }
        if (path.startsWith("invites/")) {
            return invite(path.substring("invites/".length()));
        }
        return null;
    }

    private static boolean known(String path) {
        return path.equals("users/self/tickets") || path.equals("users/self/create_ticket")
                || path.equals("users/self/update") || path.equals("users/self/invites")
                || path.equals("users/self/register_device") || path.equals("tickets/append_location")
                || (path.startsWith("tickets/") && path.endsWith("/expire"))
                || (path.startsWith("users/") && path.indexOf('/', "users/".length()) < 0)
                || path.equals("tickets/append_data") || path.equals("tickets/append_diagnostics")
                || (path.startsWith("tickets/") && path.endsWith("/create_invite"))
                || (path.startsWith("invites/") && path.endsWith("/update"))
                || (path.startsWith("invites/") && path.indexOf('/', "invites/".length()) < 0);
    }

    private JSONObject createAccount(Map<String, String> params) throws JSONException {
        String apiKey = params.get("api_key");
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return error("api_key", "api_key is missing");
        }
        String id = apiKey.trim() + "-" + (++mSerial);
        String password = UUID.randomUUID().toString();
        mPasswords.put(id, password);
        return ok().put("response", new JSONObject().put("id", id).put("password", password).put("time", now()));
    }

    private JSONObject login(Map<String, String> params) throws JSONException {
        String id = params.get("id");
        String password = params.get("password");
        if (id == null || password == null || !password.equals(mPasswords.get(id))) {
            return error("invalid_credentials", "unknown id or wrong password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, id);
        return ok().put("response", new JSONObject().put("access_token", token).put("expires_in", 3600)
                .put("time", now()));
    }

    /** Each entry's answer, in order, inside {"responses":[{"status":..,"body":..}]}. */
    private JSONObject batch(JSONArray entries, String account) throws JSONException {
        JSONArray responses = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String url = entry.getString("url");
            int question = url.indexOf('?');
            String path = question < 0 ? url : url.substring(0, question);
            Object body = entry.opt("body");
            JSONObject reply = answer(path, parseForm(question < 0 ? null : url.substring(question + 1)),
                    body == null ? "" : body.toString(), account);
            responses.put(new JSONObject().put("status", reply == null ? 404 : 200)
                    .put("body", reply == null ? error("not_found", url) : reply));
        }
        return ok().put("response", new JSONObject().put("time", now()).put("responses", responses));
    }

    private JSONObject tickets(String account, boolean activeOnly) throws JSONException {
        JSONArray list = new JSONArray();
        long now = now();
        for (Ticket ticket : mTickets) {
            if (ticket.owner.equals(account) && (!activeOnly || ticket.endTime > now)) {
                list.put(toJson(ticket));
            }
        }
        return new JSONObject().put("time", now).put("tickets", list);
    }

    /** The views of the account's invites since the given time: none, as no one opens an invite here. */
    private JSONObject invitesSeen(String since) throws JSONException {
        try {
            Long.parseLong(since);
        } catch (NumberFormatException e) {
            return error("since", "since is missing or no number");
        }
        long now = now();
        return ok().put("response", new JSONObject().put("time", now).put("last_refresh", now).put("views", new JSONArray()));
    }

    private JSONObject createTicket(String account, Map<String, String> params) throws JSONException {
        long duration;
        try {
            duration = Long.parseLong(params.get("duration"));
        } catch (NumberFormatException | NullPointerException e) {
            return error("duration", "duration is missing or no number");
        }
        if (duration <= 0) {
            return error("duration", "duration must be positive");
        }
        long now = now();
        Ticket ticket = new Ticket("t" + (++mSerial), account, now, now + duration);
        mTickets.add(ticket);
        return ok().put("response", toJson(ticket));
    }

    private JSONObject appendData(String account, String ids, JSONArray items) throws JSONException {
        Ticket ticket = ticket(account, ids);
        if (ticket == null) {
            return error("ids", "no such ticket: " + ids);
        }
        synchronized (ticket) {
            for (int i = 0; i < items.length(); i++) {
                ticket.properties.put(items.getJSONObject(i));
            }
        }
        return ok().put("response", new JSONObject().put("time", now()).put("count", items.length()));
    }

    private JSONObject registerDevice(String account, Map<String, String> params) throws JSONException {
        String platform = params.get("platform");
        if (platform == null || platform.trim().isEmpty()) {
            return error("platform", "platform is missing");
        }
        JSONObject device = new JSONObject().put("platform", platform);
        if (params.containsKey("device_id")) {
            device.put("device_id", params.get("device_id"));
        }
        mDevices.put(account, device);
        return ok().put("response", new JSONObject(device.toString()).put("time", now()));
    }

    /**
     * Adds the fixes of the body to the tickets named (or to the account's active ones). Each row
     * holds deltas from the row before: time (ms), latitude and longitude (millionths of a degree).
     */
    private JSONObject appendLocation(String account, Map<String, String> params, JSONArray rows) throws JSONException {
        List<Ticket> tickets = new ArrayList<>();
        long now = now();
        for (Ticket ticket : mTickets) {
            boolean named = params.containsKey("ids") && Arrays.asList(params.get("ids").split(",")).contains(ticket.id);
            if (ticket.owner.equals(account) && (named || (!params.containsKey("ids") && ticket.endTime > now))) {
                tickets.add(ticket);
            }
        }
        if (params.containsKey("ids") && tickets.isEmpty()) {
            return error("ids", "no such ticket: " + params.get("ids"));
        }
        long t = 0;
        long lat = 0;
        long lng = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            t += row.getLong(0);
            lat += row.getLong(1);
            lng += row.getLong(2);
            JSONObject fix = new JSONObject().put("t", t).put("lat", lat / 1e6).put("lng", lng / 1e6);
            for (Ticket ticket : tickets) {
                synchronized (ticket) {
                    ticket.locations.put(fix);
                }
            }
        }
        return invitesSeen(params.get("since"));
    }

    private JSONObject expire(String account, String id) throws JSONException {
        Ticket ticket = ticket(account, id);
        if (ticket == null) {
            return error("id", "no such ticket: " + id);
        }
        synchronized (ticket) {
            ticket.endTime = Math.min(ticket.endTime, now());
            return ok().put("response", new JSONObject().put("id", id).put("end_time", ticket.endTime).put("time", now()));
        }
    }

    private JSONObject createInvite(String account, String id, Map<String, String> params) throws JSONException {
        Ticket ticket = ticket(account, id);
        if (ticket == null) {
            return error("id", "no such ticket: " + id);
        }
        String type = params.get("type");
        String address = params.get("address");
        if (type == null || address == null || address.trim().isEmpty()) {
            return error("address", "type and address are needed");
        }
        JSONObject recipient = new JSONObject().put("type", type).put("address", address.trim());
        if (params.containsKey("name")) {
            recipient.put("name", params.get("name"));
        }
        String code = ticket.id + "i" + (ticket.invites.length() + 1);
        JSONObject invite = new JSONObject()
                .put("id", code)
                .put("url", "https://" + getAddress() + "/" + code)
                .put("text", params.containsKey("text") ? params.get("text") : "")
                .put("status", "server".equals(params.get("send")) ? "sent" : "client")
                .put("created", now())
                .put("recipient", recipient);
        synchronized (ticket) {
            ticket.invites.put(invite);
        }
        return ok().put("response", new JSONObject(invite.toString()).put("time", now()));
    }

    /** Sets the status ("sent" or "failed") of an invite that the device sent itself. */
    private JSONObject updateInvite(String account, String id, String status) throws JSONException {
        if (!"sent".equals(status) && !"failed".equals(status)) {
            return error("status", "status must be sent or failed");
        }
        for (Ticket ticket : mTickets) {
            if (!ticket.owner.equals(account)) {
                continue;
            }
            synchronized (ticket) {
                for (int i = 0; i < ticket.invites.length(); i++) {
                    JSONObject invite = ticket.invites.getJSONObject(i);
                    if (invite.getString("id").equals(id)) {
                        invite.put("status", status);
                        return ok().put("response", new JSONObject().put("time", now()).put("id", id)
                                .put("status", status));
                    }
                }
            }
        }
        return error("id", "no such invite: " + id);
    }

    /**
     * The share an invite code opens, as the kit's invite parser reads a ticket_invite: "type"
     * first, then the share's events ({t,pid,n,v}: its owner, the owner's name, start and end
     * times, then those appended to it) and its live locations, rows of [t, lat, lng] (E6 degrees),
     * each a delta from the row before. Anyone holding the code may open it.
     */
    private JSONObject invite(String code) throws JSONException {
        for (Ticket ticket : mTickets) {
            synchronized (ticket) {
                for (int i = 0; i < ticket.invites.length(); i++) {
                    if (!ticket.invites.getJSONObject(i).getString("id").equals(code)) {
                        continue;
                    }
                    JSONArray events = new JSONArray()
                            .put(event(ticket.startTime, "owner", ticket.owner))
                            .put(event(ticket.startTime, "name", mNames.getOrDefault(ticket.owner, "")))
                            .put(event(ticket.startTime, "start_time", ticket.startTime))
                            .put(event(ticket.startTime, "end_time", ticket.endTime));
                    for (int p = 0; p < ticket.properties.length(); p++) {
                        events.put(ticket.properties.get(p));
                    }
                    JSONArray rows = new JSONArray();
                    long[] last = new long[3];
                    for (int l = 0; l < ticket.locations.length(); l++) {
                        JSONObject fix = ticket.locations.getJSONObject(l);
                        long[] row = { fix.getLong("t"), Math.round(fix.getDouble("lat") * 1e6), Math.round(fix.getDouble("lng") * 1e6) };
                        rows.put(new JSONArray().put(row[0] - last[0]).put(row[1] - last[1]).put(row[2] - last[2]));
                        last = row;
                    }
                    return ok().put("response", new JSONObject().put("type", "ticket_invite").put("time", now())
                            .put("properties", events).put("location", rows));
                }
            }
        }
        return error("invite_code", "no such invite: " + code);
    }

    private static JSONObject event(long time, String name, Object value) throws JSONException {
        return new JSONObject().put("t", time).put("pid", 0).put("n", name).put("v", value);
    }

    private Ticket ticket(String account, String id) {
        for (Ticket ticket : mTickets) {
            if (ticket.id.equals(id) && ticket.owner.equals(account)) {
                return ticket;
            }
        }
        return null;
    }

    /** A ticket as the kit's ticket parser reads it; invites sit in {"data":[...]}. */
    private static JSONObject toJson(Ticket ticket) throws JSONException {
        synchronized (ticket) {
            return new JSONObject()
                    .put("id", ticket.id)
                    .put("start_time", ticket.startTime)
                    .put("end_time", ticket.endTime)
                    .put("properties", new JSONArray(ticket.properties.toString()))
                    .put("invites", new JSONObject().put("data", new JSONArray(ticket.invites.toString())));
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    private static JSONObject error(String error, String detail) {
        try {
            return new JSONObject().put("result", "error")
                    .put("response", new JSONObject().put("error", error).put("error_detail", detail));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
