// Stands in for the program's own server, which is also its licence server (se.pridatra.core.request
// ServerRequest, reached at configServerHost:configServerPort under configServerContext), on
// 127.0.0.1, in the frame RequestLoader reads: the preamble 03 02 01 00, then a status byte. It
// answers the compatibility check (User?cmd=comcheck2) from the request: OK when it names its
// version as <device type>_<version> and its language, else status 70 and what is missing. As a
// licence server it always refuses: every request for a trial, a key, an activation or a purchase
// gets 68 (SECURITY_WRONG_OR_NO_ACTIVATION), and every other request of a user it was not told of,
// 61 (SECURITY_USER_NOT_ACTIVE). It registers no user itself: only a test's own call (addUser)
// tells it of one. A known user's request goes to the class of its servlet (UserServlet, ...),
// which writes the body after status 0 and a key update that updates nothing; a command the
// servlet lacks is status 70. A servlet the program does not call is 404. The search box's
// suggestions (GET /suggestion/?query=, JSON) come from LookupServlet, for a user it was told of
// (the token that UserServlet's destSync23 hands the program).
package standin.programserver;

import static standin.Http.parseForm;
import static standin.Http.readAll;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import se.pridatra.core.request.ProtocolWriter;

public final class ProgramServer {
    private static final List<String> SERVLETS = Arrays.asList("User", "Lookup", "Route", "Traffic", "Map",
            "Hybrid", "Report", "Ad", "PublicTransport", "Google");
    /** The commands that would give, register or activate a key, a trial or a purchase. */
    private static final List<String> KEY_COMMANDS = Arrays.asList("testaccount", "register4", "upgrade4",
            "initPurchase2", "purchasePolling2", "consumptionVerification", "androidPurchaseVerification3",
            "amazonPurchaseVerification");
    private static final int STATUS_OK = 0;
    private static final int ERROR_MESSAGE = 70;
    private static final int SECURITY_USER_NOT_ACTIVE = 61;
    private static final int SECURITY_WRONG_OR_NO_ACTIVATION = 68;

    private final HttpServer mServer;
    private final String mContext;
    private final List<String> mRequests = new ArrayList<String>();
    private final Set<String> mUsers = new HashSet<String>();
    /** The servlets written so far, by the name in the path; the others answer 70. */
    private final Map<String, Servlet> mServlets = new HashMap<String, Servlet>();

    private ProgramServer(int port) throws IOException {
        mContext = "/" + config().getProperty("configServerContext") + "/";
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        ReportServlet reports = new ReportServlet();
        mServlets.put("User", new UserServlet(reports));
        mServlets.put("Report", reports);
        mServlets.put("Ad", new AdServlet());
        mServlets.put("Map", new MapServlet());
        mServlets.put("Hybrid", new HybridServlet(this));
        mServer.createContext(HybridServlet.FILES, HybridServlet::serve);
        mServlets.put("Lookup", new LookupServlet());
        mServlets.put("PublicTransport", new PublicTransportServlet());
        mServer.createContext("/suggestion/", exchange -> LookupServlet.suggest(exchange,
                isKnown(parseForm(exchange.getRequestURI().getRawQuery()).get("token"))));
        TrafficServlet traffic = new TrafficServlet();
        mServlets.put("Route", new RouteServlet(traffic));
        mServlets.put("Traffic", traffic);
    }

    /** Starts the server on the given port, or on a free one for 0. */
    public static ProgramServer start(int port) throws IOException {
        ProgramServer server = new ProgramServer(port);
        server.mServer.start();
        return server;
    }

    /** Runs the server on the port given, else on the program's configServerPort. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(config().getProperty("configServerPort"));
        System.out.println("Program server stand-in on http://127.0.0.1:" + start(port).getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Tells the server of a user (the user= value its requests carry); only tests call this. */
    public synchronized void addUser(String user) {
        mUsers.add(user);
    }

    /** The servlet and query of each request received, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(mRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String servlet = path.startsWith(mContext) ? path.substring(mContext.length()) : "";
        if (!SERVLETS.contains(servlet)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            mRequests.add(servlet + "?" + exchange.getRequestURI().getRawQuery());
        }
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String cmd = params.getOrDefault("cmd", "");
        byte[] body = readAll(exchange.getRequestBody());
        ProtocolWriter answer = new ProtocolWriter();
        answer.write(new byte[] { 3, 2, 1, 0 });
        if (servlet.equals("User") && cmd.equals("comcheck2")) {
            String missing = !params.getOrDefault("version", "").matches("[A-Za-z]+_.+") ? "version <device type>_<version>"
                    : params.getOrDefault("lang", "").isEmpty() ? "lang" : null;
            if (missing == null) {
                // Types 20 and 21 carry no key update: a second status, then the one byte the
                // program keeps as UserManager.counter.
                answer.write(STATUS_OK);
                answer.write(STATUS_OK);
                answer.write(0);
            } else {
                answer.write(ERROR_MESSAGE);
                answer.writeShortString("Compatibility check without " + missing);
            }
        } else if (KEY_COMMANDS.contains(cmd)) {
            answer.write(SECURITY_WRONG_OR_NO_ACTIVATION);
        } else if (isKnown(params.get("user"))) {
            answer.write(STATUS_OK);
            // The key update: version 0 and no code, which the program does not store.
            answer.write(0);
            answer.writeString(null);
            answer.write(answer(servlet, cmd, params, body));
        } else {
            answer.write(SECURITY_USER_NOT_ACTIVE);
        }
        byte[] bytes = answer.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized boolean isKnown(String user) {
        return mUsers.contains(user);
    }

    /** The second status and the body that the servlet gives, or its refusal. */
    private byte[] answer(String servlet, String cmd, Map<String, String> params, byte[] body) throws IOException {
        ProtocolWriter out = new ProtocolWriter();
        ProtocolWriter reply = new ProtocolWriter();
        Servlet handler = mServlets.get(servlet);
        try {
            if (handler == null || !handler.answer(params.get("user"), cmd, params, body, reply)) {
                throw new Servlet.Refusal(ERROR_MESSAGE, "Unknown command " + servlet + "?cmd=" + cmd);
            }
            out.write(STATUS_OK);
            out.write(reply.toByteArray());
        } catch (Servlet.Refusal refusal) {
            out.write(refusal.status);
            if (refusal.status == ERROR_MESSAGE || refusal.status == 74) {
                out.writeShortString(refusal.getMessage());
            }
        }
        return out.toByteArray();
    }

    /** The program's shipped settings, which name the context it calls under. */
    private static Properties config() throws IOException {
        Properties config = new Properties();
        try (InputStream in = ProgramServer.class.getResourceAsStream("/config.properties")) {
            config.load(in);
        }
        return config;
    }
}
