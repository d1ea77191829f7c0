// One servlet of the stand-in for the program's server (ProgramServer hands each request of a
// known user to the servlet its path names): it writes the body of the reply, in the order that
// the request type's case of ServerRequest.parseResponse reads it.
package standin.programserver;

import java.io.IOException;
import java.util.Map;

import se.pridatra.core.request.ProtocolWriter;

interface Servlet {
    /**
     * Writes the body of the answer to the command; false where this servlet has no such command.
     *
     * @param user the user the request names (its user= value)
     * @param params the request's query, decoded
     * @param body the request's body, empty where it has none
     */
    boolean answer(String user, String cmd, Map<String, String> params, byte[] body, ProtocolWriter out)
            throws IOException, Refusal;

    /** The answer is an error status (70 and 74 with a message the program shows), not a body. */
    final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
