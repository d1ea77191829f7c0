// Stands in for the program's own server, which is also its licence server (se.pridatra.core.request
// ServerRequest, reached at configServerHost:configServerPort under configServerContext), on
// 127.0.0.1, in the frame RequestLoader reads: the preamble 03 02 01 00, then a status byte. It
// answers the compatibility check (User?cmd=comcheck2) from the request: OK when it names its
// version as <device type>_<version> and its language, else status 70 and what is missing. As a
// licence server it always refuses: every request for a trial, a key, an activation or a purchase
// gets 68 (SECURITY_WRONG_OR_NO_ACTIVATION), and every other request, which carries a user it has
// not registered, 61 (SECURITY_USER_NOT_ACTIVE). A servlet the program does not call is 404.
package standin.programserver;

import static standin.Http.parseForm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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

    private ProgramServer(int port) throws IOException {
        mContext = "/" + config().getProperty("configServerContext") + "/";
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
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
        } else if (servlet.equals("User") && KEY_COMMANDS.contains(cmd)) {
            answer.write(SECURITY_WRONG_OR_NO_ACTIVATION);
        } else {
            answer.write(SECURITY_USER_NOT_ACTIVE);
        }
        byte[] bytes = answer.toByteArray();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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
