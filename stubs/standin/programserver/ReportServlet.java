// The Report servlet of the program server stand-in (ProgramServer hands it each request of a
// known user to Report?cmd=...): getUserDetails names the map-report account of reports.json
// (signed in: no sign-in is rebuilt), and reportMapIssue keeps, per user and for as long as the
// server runs, each map report sent and answers with the id it gave each one (its number among
// all reports kept).
package standin.programserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.core.request.ProtocolWriter;

final class ReportServlet implements Servlet {
    /** The reports kept, each with its user, kind, position and texts; a report's id is its place here. */
    private final List<String> mReports = new ArrayList<String>();

    @Override
    public synchronized boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException {
        try {
            JSONObject data = Wire.data("reports.json");
            switch (cmd) {
                case "getUserDetails":
                    out.write(0);
                    out.writeShortString(data.getString("account"));
                    out.writeShortString(data.getString("login"));
                    out.writeString(data.getString("contributor"));
                    out.writeInt(data.getInt("code"));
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
