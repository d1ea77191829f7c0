/*
 * StreamSource that passes each open to the PartitionManager's loadIndex for one partition entry.
 */
package unnamed;

import com.app.download.PartitionEntry;
import java.io.IOException;

public final class PartitionOpener implements StreamSource {
    private PartitionManager manager;
    private PartitionEntry entry;

    private PartitionOpener() {
    }

    public PartitionOpener(PartitionManager manager, PartitionEntry entry) {
        this.manager = manager;
        this.entry = entry;
    }

    @Override
    public final PartitionIndex open() throws IOException {
        return this.manager.loadIndex(this.entry);
    }
}
