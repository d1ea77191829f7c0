/*
 * Keeps partition index files under "partitions/" in a FileCache and compares each index with what
 * is stored. An index lists file names with expected sizes. For every entry, updateEntry removes
 * stored files larger than expected, records smaller or equal stored sizes as synced, and marks
 * any mismatch as modified. loadIndex builds an index from a download entry, readIndexes builds
 * them from saved index files, and writeIndex saves the serialized form. deletePartitions removes
 * files referenced only by the given partitions, then their index files.
 */
package unnamed;

import com.app.encoding.StringUtils;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PartitionManager
{
    private final FileCache cache;

    public PartitionManager(FileCache cache)
    {
        this.cache = cache;
    }

    private PartitionIndex parseIndex(StringPair pair, String index, Hashtable cached) throws IOException
    {
        PartitionIndex partition = new PartitionIndex(pair);
        String[] entries = StringUtils.split(index, PartitionIndex.entrySeparator);
        for (int i = 0; i < entries.length; i++)
        {
            // Blank entries, such as one after a trailing ';', are skipped. A non-numeric size
            // makes Long.parseLong throw NumberFormatException.
            if (entries[i].trim().length() == 0)
            {
                continue;
            }
            String[] fields = StringUtils.split(entries[i], PartitionIndex.fieldSeparator);
            String name = fields[0].trim();
            long predictedSize = Long.parseLong(fields[1].trim());
            updateEntry(partition, name, predictedSize, cached);
        }
        return partition;
    }

    private void updateEntry(PartitionIndex result, String name, long predictedSize, Hashtable readSizeCache) throws IOException
    {
        result.addSize(name, predictedSize);
        long existingSize = -1;
        // Without a table, each call asks the cache. With the table shared across a readIndexes
        // call, getSize runs once per name across all partitions.
        if (readSizeCache == null)
        {
            existingSize = cache.getSize(name);
        }
        else
        {
            Long cachedSize = (Long) readSizeCache.get(name);
            if (cachedSize == null)
            {
                cachedSize = new Long(cache.getSize(name));
                readSizeCache.put(name, cachedSize);
            }
            existingSize = cachedSize.longValue();
        }
        // With an expected size of 100: stored 150 removes the file and records modified 100;
        // stored 40 records synced 40 and modified 100; stored 100 records synced only; absent
        // (-1) records modified only.
        if (existingSize > predictedSize)
        {
            if (readSizeCache != null)
            {
                // The cached size is dropped after removal, so a later partition naming the same
                // file reads its size again.
                readSizeCache.remove(name);
            }
            cache.removeAll(name);
        }
        else if (existingSize >= 0)
        {
            result.addSynced(name, existingSize);
        }
        if (predictedSize != existingSize)
        {
            result.addModified(name, predictedSize);
        }
    }

    private synchronized void deletePartitionInfo(String partitionName) throws IOException
    {
        // Both the temp and the real index file are removed.
        cache.remove("partitions/" + partitionName, true);
        cache.remove("partitions/" + partitionName, false);
    }

    public final PartitionIndex loadIndex(com.app.download.PartitionEntry entry) throws IOException
    {
        StringPair pair = StringPair.from(entry.getPartition());
        PartitionIndex candidate = new PartitionIndex(pair);
        com.app.download.PartitionTable index = entry.getInfo();
        for (int i = 0; i < index.getCount(); i++)
        {
            String fileName = index.getNameAt(i);
            long predictedSize = index.getSizeOf(fileName);
            updateEntry(candidate, fileName, predictedSize, null);
        }
        return candidate;
    }

    public final synchronized Hashtable readIndexes(StringPair[] pairs) throws IOException
    {
        Hashtable indexes = new Hashtable();
        Hashtable cached = new Hashtable();
        for (int i = 0; i < pairs.length; i++)
        {
            StringPair pair = pairs[i];
            // The saved index text is read from the real name, or in rename mode from its .tmp if
            // the real file is absent.
            String index = cache.readString("partitions/" + pair.getId());
            PartitionIndex partition = parseIndex(pair, index, cached);
            indexes.put(pair, partition);
        }
        return indexes;
    }

    public final synchronized void writeIndex(StringPair pair, String serializedIndex) throws IOException
    {
        String partition = pair.getId();
        // openOutput creates a marker in marker mode or writes the .tmp in rename mode. The index
        // is finished only when removePartition calls commit.
        FileCache.writeString(cache.openOutput("partitions/" + partition), serializedIndex);
    }

    public final synchronized boolean exists(StringPair partition)
    {
        String baseName = partition.getId();
        // In marker mode this is false while the index's marker exists.
        return cache.exists("partitions/" + baseName, false);
    }

    public final synchronized StringPair[] listPartitions(boolean includeTemp) throws IOException
    {
        Vector resultVec = new Vector();
        Vector files = cache.listEntries("partitions/");
        // Every listed partition gets the same version string, "" when no version file exists.
        String defaultVersion = cache.readVersion();
        for (int i = 0; i < files.size(); i++)
        {
            String shortPath = files.elementAt(i).toString();
            boolean tmp = shortPath.endsWith(".tmp");
            if (!tmp || includeTemp)
            {
                if (tmp)
                {
                    // "p1.tmp" becomes "p1"; the cut is made at the first ".tmp".
                    shortPath = shortPath.substring(0, shortPath.indexOf(".tmp"));
                }
                resultVec.addElement(new StringPair(shortPath, defaultVersion));
            }
        }
        StringPair[] result = new StringPair[resultVec.size()];
        resultVec.copyInto(result);
        return result;
    }

    public final synchronized void removePartition(StringPair partition) throws IOException
    {
        String baseName = partition.getId();
        // Commits the index file: the marker is deleted in marker mode, or the .tmp is renamed in
        // rename mode.
        cache.commit("partitions/" + baseName);
    }

    public final synchronized void deletePartitions(StringPair[] partitions) throws IOException
    {
        // Temp partitions are included, so files of unfinished partitions are also kept.
        StringPair[] existing = listPartitions(true);
        Hashtable allIndexes = readIndexes(existing);
        FileSizeMap obsoleteFiles = new FileSizeMap();
        for (int i = 0; i < partitions.length; i++)
        {
            // Each requested partition must match a listed pair by id and version, because the
            // looked-up index is dereferenced directly.
            obsoleteFiles.addAll(((PartitionIndex) allIndexes.get(partitions[i])).sizes);
        }
        for (Enumeration e = allIndexes.keys(); e.hasMoreElements();)
        {
            StringPair key = (StringPair) e.nextElement();
            boolean isObsolete = false;
            for (int i = 0; i < partitions.length; i++)
            {
                if (key.equals(partitions[i]))
                {
                    isObsolete = true;
                    break;
                }
            }
            if (!isObsolete)
            {
                // obsoleteFiles is narrowed by the files of each partition that stays. If A lists
                // x and y and B lists y, deleting A removes only x.
                obsoleteFiles = obsoleteFiles.difference(((PartitionIndex) allIndexes.get(key)).sizes);
            }
        }

        DownloadSession.logInfo("deleting " + obsoleteFiles.getCount() + " files");
        for (int i = 0; i < obsoleteFiles.getCount(); i++)
        {
            String fileName = obsoleteFiles.getNameAt(i);
            // remove(name, true) deletes the .tmp, and in marker mode the real file as well; the
            // second call covers the real file in rename mode.
            cache.remove(fileName, true);
            cache.remove(fileName, false);
        }

        DownloadSession.logInfo("deleting partition info");
        for (int i = 0; i < partitions.length; i++)
        {
            // Index files are deleted only after their files.
            deletePartitionInfo(partitions[i].getId());
        }
    }
}
