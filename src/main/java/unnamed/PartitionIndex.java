/*
 * Per-partition bookkeeping of file names. sizes holds the expected size of each file, synced the
 * sizes found already stored, and modified the expected sizes of files whose stored size differs.
 * serialize writes sizes as "name,size;name,size", for example "a,10;b,20", which
 * PartitionManager.parseIndex reads back.
 */
package unnamed;

public final class PartitionIndex
{
    /**
     * These separators are shared with PartitionManager.parseIndex, so serialize and parse must
     * use the same pair.
     */
    static char entrySeparator = ';';
    static char fieldSeparator = ',';
    public final FileSizeMap sizes = new FileSizeMap();
    public final FileSizeMap modified = new FileSizeMap();
    public final FileSizeMap synced = new FileSizeMap();
    public final StringPair partition;

    public PartitionIndex(StringPair partition)
    {
        this.partition = partition;
    }

    public final String serialize()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sizes.getCount(); i++)
        {
            if (i > 0)
            {
                sb.append(entrySeparator);
            }
            String key = sizes.getNameAt(i);
            long value = sizes.getSizeOf(key);
            sb.append(key);
            sb.append(fieldSeparator);
            sb.append(Long.toString(value));
        }
        return sb.toString();
    }

    final void addSize(String key, long value)
    {
        sizes.add(key, value);
    }

    public final long getTotal()
    {
        // This is the sum of expected sizes of files whose stored size differs, not of all listed
        // files.
        return modified.totalBytes();
    }

    final void addModified(String key, long value)
    {
        modified.add(key, value);
    }

    final void addSynced(String key, long value)
    {
        synced.add(key, value);
    }
}
