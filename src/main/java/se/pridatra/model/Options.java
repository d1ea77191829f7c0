/*
 * Holds an enabled flag and three optional strings with two wire forms. The stream constructor
 * reads all four in a fixed order, while read and write put a presence flag before account, server
 * and name in that order, writing null or empty strings as absent.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.model.io.Streamable;

public class Options implements Streamable {

    public boolean enabled;

    public String name;

    public String server;

    public String account;



    public Options() {

    }



    public Options( CountingDataInputStream in ) {

        enabled = in.readBoolean();
        name    = in.readString();
        server  = in.readShortString();
        account = in.readShortString();

    }



    /**
     * Fields whose flag is false keep their current value, so reading into a reused object can
     * leave an older account, server or name in place.
     */
    @Override
    public final Streamable read( CountingDataInputStream in ) {

        enabled = in.readBoolean();

        if (in.readBoolean()) {
            account = in.readShortString();
        }
        if (in.readBoolean()) {
            server = in.readShortString();
        }

        if (in.readBoolean()) {
            name = in.readString();
        }

        return this;

    }



    @Override
    public final void write( ProtocolWriter out ) throws IOException {

        out.writeBoolean(enabled);

        if (account != null && account.length() > 0) {
            out.writeBoolean(true);
            out.writeShortString(account);
        }
        else
        {
            out.writeBoolean(false);
        }

        if (server != null && server.length() > 0) {
            out.writeBoolean(true);
            out.writeShortString(server);
        }
        else
        {
            out.writeBoolean(false);
        }

        if (name!=null && name.length() > 0) {
            out.writeBoolean(true);
            out.writeString(name);
        }
        else
        {
            out.writeBoolean(false);
        }
    }
}
