package prirotor;

import java.util.Random;
import java.util.Vector;

import prirotor.config.DataListener;
import prirotor.config.DataLoader;
import prirotor.placeholder.Placeholder;

/**
 * Opens a dataset source, either a local path or an address starting
 * with "http", and gives access to the dataset entries it contains.
 */
public final class ResourceLoader {

    /** Marker object shared with {@link Source}. */
    public static final Object sentinel = Source.SENTINEL;
    
    /**
     * One random value per process, handed to every remote source.
     */
    private static final int nonce = new Random().nextInt();
    private static int openCount;
    private static boolean initialized = false;

    private final ClusterCache registry;
    private final Source source;
    private final Vector resources;
    private final String name;
    private final Placeholder provider;
    
    /**
     * Opens a source.
     * @param sourceProvider provider to use, or <code>null</code> for the DataLoader's one
     * @param source         local path, optionally followed by '[' and a size limit
     *                       in kilobytes, or an address starting with "http"
     * @param password       password for the source
     * @param listener       listener handed to a remote source
     * @param singleTile     flag handed to a remote source
     * @see            Source
     */
    private ResourceLoader( final Placeholder sourceProvider
                          , final String      source
                          , final String      password
                          , final DataListener listener
                          , final boolean     singleTile
                          ) throws RouteException {
        resources = new Vector();
        registry = new ClusterCache();

        // The open count is raised before anything can fail, so each failure path below must call
        // release to balance it.
        acquire();
        try {
            if (sourceProvider == null) {
                provider = DataLoader.getInstance().getDefaults();
            } else {
                provider = sourceProvider;
            }
            final Source newSource;
            if (!source.startsWith("http")) {
                final int index = source.indexOf('[');
                // A '[' at position 0 is not treated as a size limit; the whole string is then
                // used as the path.
                if (index > 0) {
                    // the path is followed by a size limit
                    final long sizeLimit = parseSizeLimit(source, index);
                    final String target = source.substring(0, index);
                    newSource = new TileLoader(target, password, sizeLimit);
                } else {
                    newSource = new TileLoader(source, password);
                }
            } else {
                // remote source
                newSource = new TileLoaderRemote(source, password, nonce, listener, provider, singleTile);
            }
            // open it
            this.source = newSource;
            // source is a final field and must be assigned before open() is called, in case open
            // throws.
            name = newSource.open();
        } catch (final RouteException e) {
            release(true);
            throw e;
        } catch (final RuntimeException e) {
            release(true);
            throw e;
        }
    } // ResourceLoader

    /**
     * Increments the number of open instances, starts the DataLoader
     * if it is not active and initializes the dataset modules once.
     */
    public static synchronized void acquire() {
        openCount++;
        if (!DataLoader.isActive()) {
            DataLoader.ensureInstance();
        }
        if (!initialized) {
            FieldTypes.initialize();
            GeoDataset.initialize();
            initialized = true;
        }
    } // acquire

    /**
     * Decrements the count for open instance of the ResourceLoader object
     * and if it is the last, closes the DataLoader.
     * @param  lifecycleOnly       flag passed to the DataLoader on shutdown
     */
    public static synchronized void release(final boolean lifecycleOnly) {
        openCount--;
        // This uses <= so that any extra releases still shut the loader down instead of leaving
        // the count negative.
        if (openCount <= 0) {
            DataLoader.shutdown(lifecycleOnly);
        }
    }

    /**
     * Open a file database.
     * @param path         path to a dataset or tile database
     * @param password     password for database
     * @return the opened resource */
    public static ResourceLoader open(final String path
                                  , final String password
                                  ) throws RouteException {
        return new ResourceLoader(null, path, password, null, false);
    }

    /* parses the digits after the '[' as kilobytes */
    private static long parseSizeLimit(final String path, final int index) {
        int lim = index+1;
        final String numbers = "0123456789";
        // This scans digits after '[' and stops at the first non-digit or the end of the string.
        // No digits at all, as in "x[]", makes parseLong
        // throw.
        while (lim < path.length() && numbers.indexOf(path.charAt(lim)) >= 0) {
            lim++;
        }
        // The limit is given in kilobytes, so for example "[64" gives 65536 bytes.
        return Long.parseLong(path.substring(index+1, lim)) * 1024;
    }

    /** top level closing */
    public final void close() {
        // close all open dataset objects
        while (resources.size() != 0) {
            ((GeoDataset) resources.elementAt(0)).close();
        }
        // State 1 returns without closing the source or releasing. State 0 closes and releases the
        // shared count. Any other state closes without releasing.
        final int status = source.getState();
        if (status == 1) {
            return;
        }
        source.close();
        if (status == 0) {
            release(true);
        }
    }
 
    /** Returns the path of this resource. */
    public final String getPath() {
        return source.getPath();
    }

    /** Returns number of entries in this dataset. */
    public final int getEntryCount() {
        return source.datasetNames.size();
    }

    /**
     * Opens the named entry and registers it with this resource.
     * 
     * @param  entryName name of entry
     * @return instance of GeoDataset, or <code>null</code> if the source's state is not 0
     */
    public final GeoDataset openEntry(final String entryName) {
        GeoDataset result;
        // Entries can only be opened while the source is in state 0.
        if (source.getState() != 0) {
            result = null;
        } else {
            final String qrbTarget       = source.getEntryPath(entryName);
            final String timestampName = source.getEntryPath(entryName + "_timestamp");
            GeoDataset.checkCharset(
                provider, qrbTarget, timestampName, name);
            result = new GeoDataset(entryName, source, registry);
            result.setOwner(this);
	        // The dataset is added to resources only after finishOpen completes, so close() can
	        // close it later.
	        result.finishOpen();
            resources.addElement(result);
        }
        return result;
    }

    /**
     * Unregisters a dataset from the resource.
     * Removes the GeoDataset from the internal tracking.
     */
    final void unregister(final GeoDataset dataset) {
        resources.removeElement(dataset);
    }

    
} // class ResourceLoader
