// The Report servlet of the program server stand-in (ProgramServer hands it each request of a
// known user to Report?cmd=...): getUserDetails names the map-report account of reports.json
// (signed in, until the User servlet's socNetResetReq signs the user out of it; no sign-in is
// rebuilt, so the user stays out for as long as the server runs), and reportMapIssue keeps, per user and for as long as the
// server runs, each map report sent and answers with the id it gave each one (its number among
// all reports kept).
package standin.programserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;

final class ReportServlet implements Servlet {
    /** The reports kept, each with its user, kind, position and texts; a report's id is its place here. */
    private final List<String> mReports = new ArrayList<String>();
    /** The users signed out of the map-report account. */
    private final Set<String> mSignedOut = new HashSet<String>();

    @Override
    public synchronized boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException {
        try {
            JSONObject data = Wire.data("reports.json");
            switch (cmd) {
                case "getUserDetails":
                    userDetails(user, data, out);
                    return true;
                case "reportMapIssue":
                    Wire in = new Wire(body);
                    int count = in.readShort();
                    ProtocolWriter ids = new ProtocolWriter();
                    ids.writeShort(count);
                    for (int i = 0; i < count; i++) {
                        mReports.add(user + " " + readReport(in));
                        ids.writeShort(i);
                        ids.writeInt(mReports.size());
                    }
                    out.write(0);
                    out.writeShortString(String.format(data.getString("thanks"), count));
                    out.writeShortString(null);
                    out.write(ids.toByteArray());
                    return true;
                default:
                    return false;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Signs the user out of the map-report account, where the network asked (socNetResetReq's
     * rec) is the one reports.json names, and writes what getUserDetails answers from then on.
     */
    synchronized void signOut(String user, String network, ProtocolWriter out) throws IOException, Refusal {
        try {
            JSONObject data = Wire.data("reports.json");
            if (!String.valueOf(data.getInt("network")).equals(network)) {
                throw new Refusal(70, "No account on network " + network);
            }
            mSignedOut.add(user);
            userDetails(user, data, out);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Signed in (0) with the contributor's name and code, or signed out (1), with the account and its login page. */
    private void userDetails(String user, JSONObject data, ProtocolWriter out) throws IOException, JSONException {
        boolean signedIn = !mSignedOut.contains(user);
        out.write(signedIn ? 0 : 1);
        out.writeShortString(data.getString("account"));
        out.writeShortString(data.getString("login"));
        if (signedIn) {
            out.writeString(data.getString("contributor"));
            out.writeInt(data.getInt("code"));
        }
    }

    /** One report as Report.write sends it: a speed limit (0), a turn (1) or a message (2). */
    private static String readReport(Wire in) throws IOException {
        int type = in.readShort();
        String report = type + " " + in.readInt() + "," + in.readInt();
        if (type == 0) {
            report += " stop " + in.readShort() + (in.readByte() == 0 ? " imperial" : " metric");
        } else {
            report += " " + in.readShortString();
        }
        return report + ": " + in.readShortString();
    }
}
