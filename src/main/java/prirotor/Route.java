package prirotor;

import com.app.encoding.ImmutableArray;
import com.app.logging.Logger;
import prirotor.config.DataListener;
import prirotor.a.BitReader;

public final class Route {
    private static final Logger LOG = Logger.forTag("prirotor.Route");
    public static final Object DATA_LOADED_EVENT = "Route Data Loaded Event";
    private ImmutableArray listener = ImmutableArray.empty();
    private volatile boolean closed = false;

    private static TypeDescriptor ROUTE_INFO_TYPE = null;

    /**
     * Also acquires a ResourceLoader reference on each call, including each Route construction.
     */
    private static synchronized void initRouteInfoType() { // deferred initialization
        ResourceLoader.acquire();
        if (ROUTE_INFO_TYPE == null) {
            TypeDescriptor type = new TypeDescriptor("RouteInfo", (short)1);
            type.addNamedMember("xmin", FieldTypes.of(0));
            type.addNamedMember("ymin", FieldTypes.of(0));
            type.addNamedMember("xmax", FieldTypes.of(0));
            type.addNamedMember("ymax", FieldTypes.of(0));
            type.addNamedMember("level", FieldTypes.of(2));
            type.addNamedMember("acc_length", FieldTypes.of(0));
            type.addNamedMember("acc_time", FieldTypes.of(0));
            ROUTE_INFO_TYPE = type;
        }
    }

    public final void setListener(DataListener l) {
        synchronized (this) {
            listener = getListener().add(l);
        }
    }

    /**
     * Reads the listener array once under the lock and calls listeners outside it, so a listener
     * can register without deadlock.
     */
    private void notifyPartListeners() {
        ImmutableArray localListener = getListener();
        for (int i = 0; i < localListener.size(); ++i) {
            ((DataListener)localListener.get(i)).onEvent(DATA_LOADED_EVENT, null, null, null);
        }
    }

    private ImmutableArray getListener () {
        synchronized (this) {
            return listener;
        }
    }

    private final ValueStore header;
    private final String routeId;
    private final double originX, originY;
    private final int totalLength, totalTime;
    private final int levelZeroCount, levelOneCount;
    private final RoutePart parts[];

    private final MapReportItem partQueue;

    /**
     * Header record 0 holds totals; records 1..n describe parts, hence the 1 + index offset in the
     * header getters.
     */
    private Route(String routeId, double originX, double originY, byte[] data, MapReportItem partQueue) {
        initRouteInfoType();
        header = new ValueStore();
        header.initWithSchema(ROUTE_INFO_TYPE);
        this.routeId = routeId;
        this.originX = originX;
        this.originY = originY;
        BitReader rd = new BitReader();
        rd.load(data, 0, data.length);
        try {
            header.read(rd);
        } catch (RouteException x) {
            // A corrupt header is an unrecoverable Error here, unlike a corrupt part, which only
            // closes the route.
            throw new Error(x.getMessage());
        }
        totalLength = getHeaderValue(header.countFirst() - 1, 5);
        totalTime = getHeaderValue(header.countFirst() - 1, 6);
        int count = 0;
        boolean haveLevelOne = false;
        // Level zero parts come first: the count stops at the first part whose level is nonzero.
        for (int i = 0; i < header.countFirst(); ++i) {
            short level = getStartDir(i);
            if (level != 0) {
                haveLevelOne = true;
                break;
            }
            count += 1;
        }
        levelZeroCount = count;
        // The rows after the level zero block are level one parts, but for the last row, which
        // holds the totals.
        levelOneCount = haveLevelOne ? header.countFirst() - 1 - count : 0;
        parts = new RoutePart[header.countFirst()];
        this.partQueue = partQueue;
    }

    Route(String seqPathname, String routeId, double originX, double originY, byte[] data) {
        this(routeId, originX, originY, data, new MapReportItem(seqPathname.endsWith("/") ? seqPathname : seqPathname + "/", routeId));
    }

    public final int getLevelCount(int level) {
        return level < 0 || level > 1 ? -1 : (level == 0 ? levelZeroCount : levelOneCount);
    }

  // marks parts that intersect with the specified rectangle as "loading" and places them in the partQueue for downloading
    public final synchronized void loadPartsInBox(int level, int x0, int y0, int x1, int y1) {
        if (!closed)
            for (int i = 0; i < header.countFirst(); ++i) {
                if (parts[i] == null) {
                    boolean b0, b1, b2, b3;
                    b0 = getHeaderValue(i, 0/*xmin*/) <= x1;
                    b1 = getHeaderValue(i, 1/*ymin*/) <= y1;
                    b2 = getHeaderValue(i, 2/*xmax*/) >= x0;
                    b3 = getHeaderValue(i, 3/*ymax*/) >= y0;
                    boolean intersects = b0 && b1 && b2 && b3;
                    if (intersects && getStartDir(i) == level)
                        loadPart(i);
                }
            }
    }

    // Called by RoutePart with the data loaded for it
    final void onPartLoaded(RoutePart part, byte[] data) {
        if (!closed) {
            BitReader rd = new BitReader();
            rd.load(data, 0, data.length);
            try {
                part.readFrom(rd);
            } catch (RouteException x) {
                LOG.error(x.getMessage() + " Route closed.");
                close();
            }
            notifyPartListeners();
        }
    }

    private short getStartDir(int index) {
        return header.getShort(1 + index, (short)4);
    }

    private int getHeaderValue(int index, int coord) {
        return header.getInt(1 + index, (short)coord);
    }

    final int getAccumulatedTime(int index) {
        return getHeaderValue(index, 6);
    }

    // gets a route part by index, starting from 0 for level 0 or from 0 for level 1; returns null if part is not loaded
    // if preload is false, will not load the part if it hasn't been fetched yet; if true, will start fetching the part
    // in such case it'll return null but subsequent request for the same object will succeed after the part has been loaded
    public final synchronized RoutePart getPart(int level, int index, boolean preload) {
        // Level one indexes follow the level zero block in parts.
        int partIndex = index + (level == 0 ? 0 : levelZeroCount);
        RoutePart part = parts[partIndex];
        if (part == null || !part.isLoaded()) {
            if (part == null && preload) {
                loadPart(partIndex);
                part = parts[partIndex];
                // Returns the part only if loading completed synchronously during enqueue.
                if (part != null && part.isLoaded()) return part;
            }
            part = null;
        }
        return part;
    }

  // creates RoutePart object and enqueues it for downloading if not yet loaded
    private synchronized void loadPart(int index) {
        if (!closed)
            if (parts[index] == null) {
                parts[index] = new RoutePart(this, index);
                partQueue.enqueue(parts[index]);
            }
    }

    /**
     * Releases the loader reference once; later calls do nothing.
     */
    private synchronized void close() {
        if (!closed) {
            closed = true;
            ResourceLoader.release(true);
        }
    }

    static String buildUrl(String seqPathname, String routeId, int seqno) {
        return seqPathname + "GetRoute?id=" + routeId + "&seqno=" + seqno;
    }
}
