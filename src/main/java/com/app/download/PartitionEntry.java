/*
 * Immutable pairing of a partition with its table; listPartitions builds one per locally indexed
 * partition from its synced table.
 */
package com.app.download;

public final class PartitionEntry {
	private final Partition partition;
	private final PartitionTable info;

	public PartitionEntry(final Partition partition,
			final PartitionTable info) {
		this.partition = partition;
		this.info = info;
	}

	public Partition getPartition() {
		return partition;
	}

	public PartitionTable getInfo() {
		return info;
	}
}
