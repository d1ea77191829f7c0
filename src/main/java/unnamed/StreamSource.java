/*
 * Gives a PartitionIndex on request; open may do I/O and fail.
 */
package unnamed;

import java.io.IOException;

public interface StreamSource {
    PartitionIndex open() throws IOException;
}
