/*
 * Pairs a display title with a key, read from and written to the protocol stream in the same
 * order, title then key. Equality compares only key, and hashCode returns one constant, which
 * still agrees with that equality.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.request.CountingDataInputStream;

public final class Identity {

    public String title;
    public String key;

    public Identity( CountingDataInputStream in ) {

        title = in.readString();
        key = in.readString();

    }



    public final void write( ProtocolWriter out ) throws IOException {

        out.writeString( title );
           out.writeString(key);


    }



    @Override
    public final String toString() {

        return title;

    }



    @Override
    public final boolean equals( Object o ) {

        return o instanceof Identity ? ((Identity)o).key.equals( key ) : false;

    }

    @Override
    public final int hashCode() {

        return 42;

    }

}
