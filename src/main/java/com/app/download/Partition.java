/*
 * Id and version of a partition; download requires the version to match the cache's.
 */
package com.app.download;

public interface Partition {
	String getId();

	String getVersion();
}
