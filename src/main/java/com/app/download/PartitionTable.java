/*
 * Indexed list of resource names with a size lookup by name.
 */
package com.app.download;

public interface PartitionTable {
	int getCount();

	long getSizeOf(final String resource);

	String getNameAt(final int index);
}
