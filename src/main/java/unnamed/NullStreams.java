/*
 * One shared discarding output stream, for callers that need an OutputStream sink which drops all
 * data.
 */
package unnamed;

import java.io.OutputStream;

public final class NullStreams
{
    public static final OutputStream NULL_OUTPUT = new NullOutputStream();
}
