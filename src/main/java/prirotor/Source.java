package prirotor;

import com.app.logging.Logger;
import java.io.IOException;
import java.util.Vector;
import prirotor.a.BlockReader;
import prirotor.config.DataListener;
import prirotor.config.ObjectList;

/**
 * A database of datasets, local or remote, and the loader of their tiles. Tile requests become
 * jobs (NodeKey) that one worker thread hands to processJob; a job's depthTag is 0 while only
 * wanted, 2 while to be loaded, 3 while a reply waits to be read, 4 once loaded and 5 on failure.
 * Loaded tiles are attached to their parents and the jobs' iteration states are reset, which tells
 * their owners to look again.
 */
public abstract class Source {
    private static final Logger log = Logger.forTag("prirotor.Source");

    /** Event source of the callbacks a source makes. */
    static final Object SENTINEL = "prirotor.Source";

    /** Sent by iteration states when tiles they asked for have arrived. */
    public static final Object UPDATE_EVENT = "Source.UPDATE_EVENT";

    /** Names of the datasets, filled by open. */
    protected final Vector datasetNames = new Vector();
    /** Path of the database inside its file system or server. */
    protected final String databasePath;
    /** 0 open, 1 not open, 2 failed, 3 access denied. */
    protected int state = 1;
    protected final StringBuffer errorMessage = new StringBuffer();
    /** Jobs of type NodeKey, guarded by this source. */
    protected final ObjectList jobs = new ObjectList();

    private final String path;
    private Thread worker;
    private boolean closed = false;

    protected Source(final String path, final String databasePath) {
        this.path = path;
        this.databasePath = databasePath;
    }

    public abstract boolean isRemote();

    /**
     * Opens the database and fills datasetNames.
     *
     * @return the database version text
     */
    public abstract String open() throws RouteException;

    /** Reads the root of the dataset, or arranges for it to be read, through dataset.open. */
    public abstract void loadRoot(GeoDataset dataset);

    public abstract void loadDynamicData(GeoDataset dataset, String[] fields, String[] values, Object ref,
                                         DataListener listener) throws RouteException;

    /** Does the work a job's depthTag asks for. */
    protected abstract void processJob(NodeKey job) throws IOException;

    /** Called for each tile that has just been loaded. */
    protected void processTileRequest(final RegionNode tile) {
    }

    protected void close() {
        synchronized (this) {
            closed = true;
            state = 1;
            notifyAll();
        }
    }

    public final int getState() {
        return state;
    }

    public final String getName() {
        return databasePath;
    }

    public final String getPath() {
        return path;
    }

    public final String getEntryPath(final String entryName) {
        return databasePath + '/' + entryName;
    }

    final boolean supportsDynamicData() {
        return isRemote();
    }

    final void requestRoot(final GeoDataset dataset) {
        loadRoot(dataset);
    }

    final void requestDynamicData(final GeoDataset dataset, final String[] fields, final String[] values,
                                  final Object ref, final DataListener listener) throws RouteException {
        loadDynamicData(dataset, fields, values, ref, listener);
    }

    /**
     * Makes sure the worker that loads the dataset's tiles runs.
     */
    final synchronized void attach(final GeoDataset dataset) {
        if (worker == null && !closed) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "prirotor tile loader " + path);
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Queues the tiles in list at the given level for loading. A job equal to a queued one replaces
     * it, so each tile is asked for once; the state learns the level and bounds asked for.
     */
    final synchronized void requestTiles(final ObjectList list, final int level, final int[] min, final int[] max,
                                         final IterationState state) {
        state.startIndex = (short) level;
        state.lowerBounds = min;
        state.upperBounds = max;
        for (int i = 0; i < list.size(); i++) {
            final NodeKey job = (NodeKey) list.get(i);
            job.sinkA = state;
            job.depthTag = 2;
            int j;
            for (j = 0; j < jobs.size() && !((NodeKey) jobs.get(j)).sameAs(job); j++) {
            }
            if (j == jobs.size()) {
                jobs.add(job);
            } else if (((NodeKey) jobs.get(j)).depthTag < 2) {
                jobs.set(j, job);
            } else {
                ((NodeKey) jobs.get(j)).sinkA = state;
            }
        }
        notifyAll();
    }

    /**
     * The job at index, or null past the last one.
     */
    protected NodeKey jobAt(final int index) {
        synchronized (this) {
            return index < jobs.size() ? (NodeKey) jobs.get(index) : null;
        }
    }

    /**
     * Builds the tile of a job from reader and marks the job loaded; a null reader (a tile that
     * can't be read) gives an empty tile, so the tile counts as loaded with nothing there.
     */
    protected final void finishJob(final NodeKey job, final BlockReader reader) throws RouteException {
        try {
            job.tile = (RegionNode) job.parent.getChild(job.index, reader);
            job.depthTag = 4;
        } catch (final RouteException e) {
            job.depthTag = 5;
            throw e;
        } finally {
            signalChange();
        }
    }

    /**
     * Attaches the tiles of loaded jobs, drops finished jobs and resets the iteration states that
     * asked for them.
     */
    protected final void signalChange() {
        final ObjectList done = new ObjectList();
        synchronized (this) {
            for (int i = jobs.size() - 1; i >= 0; i--) {
                final NodeKey job = (NodeKey) jobs.get(i);
                if (job.depthTag >= 4) {
                    done.add(job);
                    jobs.removeAt(i);
                }
            }
            notifyAll();
        }
        // attached outside this lock: tree visits hold the dataset's lock while asking for tiles
        final ObjectList states = new ObjectList();
        for (int i = done.size() - 1; i >= 0; i--) {
            final NodeKey job = (NodeKey) done.get(i);
            if (job.depthTag == 4 && job.tile != null) {
                final GeoDataset dataset = job.parent.getLoader();
                synchronized (dataset) {
                    job.parent.attachChild(job.tile, job.index, dataset.getBudget());
                }
                processTileRequest(job.tile);
            }
            if (job.sinkA != null && !contains(states, job.sinkA)) {
                states.add(job.sinkA);
            }
        }
        for (int i = 0; i < states.size(); i++) {
            ((IterationState) states.get(i)).reset();
        }
    }

    private static boolean contains(final ObjectList list, final Object item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * The level the jobs of a state still wait for: one below the finest tile they hang from, or
     * the state's own level when none waits.
     */
    protected final synchronized int computeLevel(final IterationState state) {
        int level = state.startIndex;
        boolean waiting = false;
        for (int i = 0; i < jobs.size(); i++) {
            final NodeKey job = (NodeKey) jobs.get(i);
            if (job.sinkA == state && job.depthTag < 4) {
                final int jobLevel = job.parent.getTileLevel() - 1;
                level = waiting ? Math.min(level, jobLevel) : jobLevel;
                waiting = true;
            }
        }
        return waiting ? Math.max(0, level) : state.startIndex;
    }

    /** The key a tile is known by: dataset, row (its class level) and column (its offset). */
    protected final String tileKey(final String dataset, final int row, final int col) {
        return dataset + '/' + row + '/' + col;
    }

    /**
     * Hands jobs that are to be loaded (2 with no request out) or whose reply has come (3) to
     * processJob, one at a time, and waits when there are none.
     */
    private void work() {
        while (true) {
            NodeKey next = null;
            synchronized (this) {
                if (closed) {
                    return;
                }
                for (int i = 0; ; i++) {
                    final NodeKey job = jobAt(i);
                    if (job == null) {
                        break;
                    }
                    if (job.depthTag == 3 || (job.depthTag == 2 && job.sinkB == null)) {
                        next = job;
                        break;
                    }
                }
                if (next == null) {
                    try {
                        wait(1000);
                    } catch (final InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            try {
                processJob(next);
            } catch (final Throwable e) {
                next.depthTag = 5;
                log.errorWithCause("tile job failed", e);
            }
            if (next.depthTag >= 4) {
                signalChange();
            }
        }
    }
}
