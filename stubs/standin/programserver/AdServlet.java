// The Ad servlet of the program server stand-in (ProgramServer hands it each request of a known
// user to Ad?cmd=...). No ad service is rebuilt: getAd3 answers no ad, getImgAd no image.
package standin.programserver;

import java.io.IOException;
import java.util.Map;

import se.pridatra.core.request.ProtocolWriter;

final class AdServlet implements Servlet {
    @Override
    public boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException {
        switch (cmd) {
            case "getAd3":
                out.writeShort(0);
                return true;
            case "getImgAd":
                out.writeInt(0);
                return true;
            default:
                return false;
        }
    }
}
