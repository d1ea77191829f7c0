/*
 * Opens the local map cache and reads partition information from it and from the network. The
 * constructor opens a file system with a cache size of 1024 times cacheSize. It wraps that file
 * system in a FileCache that renames only when supported, and keeps a DownloadContext in manager.
 * Every other method, and MapLoader's tasks, reach the cache, store and connection source through
 * that field.
 */
package com.app.download;

import java.io.IOException;
import java.util.Hashtable;

import com.app.download.protocol.ConnectionProvider;
import com.app.download.protocol.ConnectionSource;

import unnamed.AbstractFileSystem;
import unnamed.DownloadContext;
import unnamed.FileCache;
import unnamed.FileSystemFactory;
import com.app.encoding.StringUtils;
import unnamed.PartitionIndex;
import unnamed.PartitionManager;
import unnamed.StringPair;
import unnamed.StringTransfer;
import unnamed.VersionUpdateTask;

public final class PartitionLoader
{
	
    public PartitionLoader(ConnectionSource source, String fels,
            String models, int concurrency, long cacheSize)
    {
	  AbstractFileSystem fs = FileSystemFactory.open(fels, 1024 * cacheSize);
	  boolean canRename = FileCache.supportsRename(fs, models);
  	  FileCache fc = new FileCache(fs, models, canRename);
      manager = new DownloadContext(source, fc, concurrency);
    }

    public PartitionEntry[] listPartitions() throws IOException {
    	FileCache cache = manager.cache;
    	PartitionManager mgr = new PartitionManager(cache);
    	StringPair[] pairs = mgr.listPartitions(false);
    	// Indexes are looked up by the same pair objects, so an index must exist for every listed
    	// pair.
    	Hashtable parts = mgr.readIndexes(pairs);
    	PartitionEntry[] res = new PartitionEntry[pairs.length];
    	
    	for (int i = 0; i < pairs.length; i++) {
    		PartitionIndex info = (PartitionIndex) parts.get(pairs[i]);
    		res[i] = new PartitionEntry(info.partition, info.synced);
    	}
    	
    	return res;
    }
    
    public Partition[] fetchPartitions(String models) throws IOException, InterruptedException {
    	ConnectionProvider provider = manager.source.getDefaultProvider();
    	StringTransfer transfer = new StringTransfer(provider);
    	// The default provider returns the names as one comma-separated string: " a, b" with
    	// models "m" yields pairs (a, m) and (b, m) after trimming.
    	String s = transfer.readString();
        String[] names = StringUtils.split(s, ',');
        StringPair[] res = new StringPair[names.length];
        for (int i = 0; i < names.length; i++) {
        	String name = names[i].trim();
        	res[i] = new StringPair(name, models);
        }
        return res;
    }

    /**
     * Reads the version recorded in the local cache.
     */
    public String getLocalVersion() throws IOException {
    	return manager.cache.readVersion();
    }

    /**
     * Writes the given version string into the cache.
     */
    public void resetToVersion(String version) throws IOException {
    	VersionUpdateTask.writeVersion(manager.cache, version);
    }
    
    final DownloadContext manager;
}
