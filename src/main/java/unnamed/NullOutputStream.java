/*
 * OutputStream that discards every byte; the inherited array writes all go through write(int).
 */
package unnamed;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream
{
    @Override
    public final void write(int b) {}
}
