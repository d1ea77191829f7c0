package se.pridatra.core.model.io;

import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;

/**
 * An object that writes itself to the protocol's stream and reads itself back.
 */
public interface Streamable {
    /** Reads this object's fields; returns the object read. */
    public Streamable read(CountingDataInputStream in) throws IOException;

    public void write(ProtocolWriter out) throws IOException;
}
