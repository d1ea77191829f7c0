/*
 * Runs one client-to-server request per thread. Each static factory builds a query string, and
 * sometimes a binary body, for one request type and servlet, and the constructor assembles the
 * base path and starts the thread at once. The thread's run goes through submit, which for a few
 * types first waits until map tile traffic has been quiet for three seconds and then passes the
 * request to AppServices.config.setSorter. parseResponse reads the stream given to setReader,
 * switching on the type code and reading fields strictly in the order the server writes them;
 * results and errors go to the listener, often across several callbacks. Static state shared by
 * all requests tracks active requests and idle time, the last tile activity, the pending server
 * messages and their version, and which server host is in use, while buildUrl and getServerUrl
 * compose the address a request goes to.
 */
package se.pridatra.core.request;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.SoundOutput;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.palette.api.Codec;
import se.pridatra.palette.api.Config;
import se.pridatra.model.Address;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.Catalog;
import se.pridatra.core.model.DownloadItem;
import se.pridatra.model.Entry;
import se.pridatra.model.Envelope;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.MapItem;
import se.pridatra.model.MapTile;
import se.pridatra.model.MapType;
import se.pridatra.model.MenuPage;
import se.pridatra.model.Options;
import se.pridatra.model.Payload;
import se.pridatra.model.NameAndCode;
import se.pridatra.model.Page;
import se.pridatra.model.Place;
import se.pridatra.model.PlaceImage;
import se.pridatra.model.DirectoryRecord;
import se.pridatra.model.RecordList;
import se.pridatra.model.Report;
import se.pridatra.model.ReviewList;
import se.pridatra.model.TripReport;
import se.pridatra.model.PlaceList;
import se.pridatra.model.RouteTrack;
import se.pridatra.model.SearchQuery;
import se.pridatra.model.Segment;
import se.pridatra.model.ServiceInfo;
import se.pridatra.model.TileRef;
import se.pridatra.model.Trip;
import se.pridatra.model.Venue;
import se.pridatra.model.RecentDestinations;
import se.pridatra.map.cache.element.ElementTile;
import se.pridatra.map.cache.element.TileContent;
import se.pridatra.route.guide.Junction;
import se.pridatra.route.guide.Route;
import se.pridatra.route.guide.Speech;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.util.ByteStore;
import se.pridatra.util.GridPoint;
import se.pridatra.util.ImageData;
import se.pridatra.util.Utils;

public final class ServerRequest extends Thread implements ResponseListener, Cancellable {

    /**
     * Caller object carried through to parsing and cast there without a check, for example the
     * Route of route requests, the GeoPoint of a position lookup or the Float zoom of a tile
     * request. A mismatched payload throws ClassCastException, which the IOException handler in
     * parseResponse does not catch.
     */
    public Object payload;
    /**
     * Request code set by the factory that built this request. It picks both the waiting rule in
     * submit and the branch of parseResponse, so a factory and its parse branch must agree on the
     * same number.
     */
    public int type;
    /**
     * Second caller object used by some parse branches, such as the TileData of route requests,
     * the Vector of map types of a tile request or the Route of a traffic request.
     */
    public Object extra;
    /**
     * Shared by every request: true means getActiveServerHost and getServerUrl use the fallback
     * host. Only switchHostOnError flips it.
     */
    public static boolean useFallbackHost;
    /**
     * Whether the current host name has already been resolved to an address by getServerUrl.
     * Cleared on every host switch so the next getServerUrl resolves the new host.
     */
    public static boolean hostResolved;
    /**
     * Set by cancel and markCancelled and cleared again when a registration result makes the
     * request retry. Parsing loops check it between items and stop delivering or reading once it
     * is set.
     */
    private boolean cancelled;
    /**
     * Complete request address built by buildUrl; it stays null until buildUrl has run.
     */
    private String fullUrl;
    /**
     * Servlet path plus query, shaped "/" + context + "/" + servlet + "?" + query by both
     * constructors; setBaseUrl can replace it, after which buildUrl must run again.
     */
    private String baseUrl;
    /**
     * Creation time in milliseconds, taken first in each constructor and exposed through
     * getCreatedAt.
     */
    private long createdAt;
    /**
     * Retry counter kept only for outside callers through getRetryCount and setRetryCount; nothing
     * in this class changes it.
     */
    private int retryCount;
    private int connectionType;
    /**
     * When true, buildUrl adds the language, message version and user parameters. The public
     * constructor sets it, the private constructor clears it, and disableUserParams clears it
     * later.
     */
    private boolean appendUserParams;
    /**
     * Chooses configAltServerPort over configServerPort in getServerUrl; the public constructor
     * copies it from preferences.nightColors.
     */
    private boolean useAltPort;
    /**
     * Chooses the error code cancel reports: -10 when true, -13 otherwise.
     */
    private boolean timedOut;
    /**
     * Set by switchHostOnError when this request caused a host switch, and read back through
     * isHostChanged.
     */
    private boolean hostChanged;
    /**
     * Binary request body built by the factory, or null when the request carries only its query;
     * getBodyLength reports -1 for null.
     */
    private byte[] body;
    /**
     * Only read through isPaused.
     */
    private boolean paused;
    /**
     * Response stream for parseResponse, supplied by setReader. Several branches replace it with
     * AppServices.config.transform of itself, so later reads in that branch come from the
     * transformed stream.
     */
    private CountingDataInputStream reader;
    /**
     * Receiver of every result and error. The constructors never leave it null, because a null
     * argument makes the request its own listener, but detachListener can clear it later.
     */
    private ResponseListener listener;
    /**
     * Records the shared fallback flag at the moment getServerUrl built an address for this
     * request.
     */
    private boolean usingFallback;
    /**
     * ServerMessages of kinds 1, 4 and 5 kept between runs. Every change happens while
     * synchronized on the vector itself and is followed by saveMessages, so the stored copy
     * matches the list.
     */
    public static Vector pendingMessages;
    /**
     * Version of the last message list read by parseMessages. buildUrl sends it as the mid
     * parameter, and a registration reply resets it to 0.
     */
    public static int messageVersion;
    /**
     * Largest number of route maps requested at a time, 100 by default; it bounds the lmid range
     * in createMapCompletionRequest and is sent as mcs by the route factories.
     */
    public static int mapCountLimit;
    /**
     * Maps each request in progress to a short state label. The table is also the lock for every
     * read and write of it; trackRequest adds and removes entries, and submit and getIdleTime
     * inspect it.
     */
    public static Hashtable activeRequests;
    /**
     * Time the last request removed itself through trackRequest(null); 0 means none has done so
     * yet, and getIdleTime then reports -1.
     */
    private static long idleSince;
    /**
     * Time of the latest tile activity, refreshed by createTilesRequest, parseTiles and the
     * waiting loop in submit; submit holds some request types back while this is less than three
     * seconds old.
     */
    public static long lastActivityTime;

    static {
        useFallbackHost = false;
        hostResolved = false;
        pendingMessages = new Vector();
        messageVersion = 0;
        mapCountLimit = 100;
        ServerRequest.activeRequests = new Hashtable();
        ServerRequest.idleSince = 0L;
        // Starting at class load means requests of the delayed types wait up to three seconds
        // after the class is first used, even before any tile request exists.
        ServerRequest.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Public constructor used by almost every factory. It copies connection settings from the
     * preferences and keeps body, payload and extra as given. For example, a context setting of
     * "ctx", servlet "User" and query "cmd=eula" give the base URL "/ctx/User?cmd=eula".
     */
    public ServerRequest(final int requestType, final String servlet, final StringBuffer query, final byte[] body, final Object payload, final Object extra, final ResponseListener listener) {
        this.createdAt = System.currentTimeMillis();
        this.reader = null;
        this.payload = null;
        this.extra = null;
        this.baseUrl = null;
        this.fullUrl = null;
        this.connectionType = Core.getInstance().preferences.fontSize;
        this.useAltPort = Core.getInstance().preferences.nightColors;
        this.timedOut = false;
        this.hostChanged = false;
        this.paused = false;
        this.type = requestType;
        this.baseUrl = "/" + Core.getInstance().settings.getString("configServerContext") + "/" + servlet + "?" + query;
        this.appendUserParams = true;
        this.body = body;
        this.payload = payload;
        this.extra = extra;
        // A null listener makes this object its own listener; its onResultReceived then only
        // reacts to a registration result (type 12) and its onRequestError does nothing, so other
        // results and all errors are dropped.
        this.listener = ((listener == null) ? this : listener);
        // start comes last so every field is assigned before run can read it; a field changed
        // after construction, for example through setListener, may be read by the running thread
        // before or after the change.
        this.start();
    }

    /**
     * Constructor for the compatibility check, registration and test account requests. It takes
     * the connection type and port choice from the caller, leaves user parameters off, and sets
     * body, payload and extra to null; the three callers pass null for them anyway.
     */
    private ServerRequest(final int requestType, final String servlet, final StringBuffer query, final byte[] body, final Object payload, final Object extra, final ResponseListener listener, final boolean flag, final int connectionType, final boolean useAltPort) {
        this.createdAt = System.currentTimeMillis();
        this.reader = null;
        this.payload = null;
        this.extra = null;
        this.baseUrl = null;
        this.fullUrl = null;
        this.timedOut = false;
        this.hostChanged = false;
        this.paused = false;
        this.type = requestType;
        this.baseUrl = "/" + Core.getInstance().settings.getString("configServerContext") + "/" + servlet + "?" + query;
        this.body = null;
        this.payload = null;
        this.extra = null;
        this.listener = ((listener == null) ? this : listener);
        this.appendUserParams = false;
        this.connectionType = connectionType;
        this.useAltPort = useAltPort;
        this.start();
    }

    @Override
    public final void run() {
        this.submit();
    }

    /**
     * Runs on the request's own thread through run, and again on the caller's thread when a
     * registration result makes the request retry. The types held back are those of local search
     * (15), position lookup (22), ads (49), image ads (50) and message upload (52), going by the
     * factories in this class.
     */
    public final void submit() {
        switch (this.type) {
            case 15:
            case 22:
            case 49:
            case 50:
            case 52: {
                // Hold these requests back until no map tile request has been seen for three seconds
                while (System.currentTimeMillis() - ServerRequest.lastActivityTime < 3000L) {
                    // Waits in 100 ms steps; an interrupt is swallowed and the loop simply checks
                    // the clock again.
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {}
                    // Each pass scans the active requests; if a tile request (type 32) is still
                    // registered the deadline moves forward again. A long tile download therefore
                    // keeps these requests waiting until it removes itself with trackRequest(null)
                    // and three further seconds pass.
                    synchronized (ServerRequest.activeRequests) {
                        final Enumeration keys = ServerRequest.activeRequests.keys();
                        while (keys.hasMoreElements()) {
                            if (((ServerRequest) keys.nextElement()).type == 32) {
                                ServerRequest.lastActivityTime = System.currentTimeMillis();
                                break;
                            }
                        }
                    }
                }
                // Both branches end with the same hand-off; the delayed types differ only by the
                // wait before it.
                AppServices.config.setSorter(this);
                break;
            }
            default: {
                AppServices.config.setSorter(this);
                break;
            }
        }
    }

    /**
     * Must run after setReader has supplied the response stream. Branches that check cancelled
     * before delivering stay silent for a cancelled request, while the others deliver regardless.
     * An IOException in any branch becomes a single onRequestError with code -10; a type with no
     * branch reads nothing and reports nothing.
     */
    public final void parseResponse() {
        try {
            switch (this.type) {
                case 1: {
                    // The payload given to createAddressLookup is sent back beside the place list
                    // so the listener can match the answer to its request.
                    final Object[] result = { new PlaceList(this.reader), this.payload };
                    if (!this.cancelled) {
                        this.listener.onResultReceived(this, this.type, result);
                    }
                    break;
                }
                case 2: {
                    // Both coordinates are passed to GeoPoint exactly as read, in latitude then
                    // longitude order.
                    final int latitude = this.reader.readInt();
                    final int longitude = this.reader.readInt();
                    this.listener.onResultReceived(this, this.type, new GeoPoint(latitude, longitude));
                    break;
                }
                case 3: {
                    final PlaceList crossing = new PlaceList(this.reader);
                    if (!this.cancelled) {
                        this.listener.onResultReceived(this, this.type, crossing);
                    }
                    break;
                }
                case 4: {
                    this.listener.onResultReceived(this, this.type, this.reader.readShortString());
                    break;
                }
                case 5: {
                    // Type 5 is the destination sync built by createDestSyncRequest.
                    this.parseConfig();
                    break;
                }
                case 6: {
                    // Types 6 and 7 come from createRouteRequest and createRerouteRequest and
                    // share one reader, since both carry a Route payload and an optional TileData
                    // extra.
                    this.parseRouteResult();
                    break;
                }
                case 7: {
                    this.parseRouteResult();
                    break;
                }
                case 8: {
                    this.parseCoverage();
                    break;
                }
                case 9: {
                    // Continuation of route maps from createMapCompletionRequest: continuation is
                    // true, so onRouteLoad is not called again and no traffic block is read. The
                    // listener must be a RouteCallback or the cast fails.
                    this.receiveMaps(this.reader, (Route) this.payload, true, null, (RouteCallback) this.listener);
                    break;
                }
                case 10: {
                    // The TileData passed to createTrafficRequest is filled in place and returned
                    // together with the route it belongs to.
                    final TileData tileData = (TileData) this.payload;
                    final Route route = (Route) this.extra;
                    tileData.readFrom(this.reader, true);
                    this.listener.onResultReceived(this, this.type, new Object[] { route, tileData });
                    break;
                }
                case 11: {
                    this.parseTrafficDetails();
                    break;
                }
                case 12: {
                    // Registration reply from createRegisterRequest: nine slots filled in stream
                    // order, the second being the map type byte that is also stored in the
                    // preferences below.
                    final Object[] result = new Object[9];
                    final byte status = this.reader.readByte();
                    result[0] = new Byte(status);
                    final byte mapType = this.reader.readByte();
                    result[1] = new Byte(mapType);
                    result[2] = this.reader.readString();
                    result[3] = this.reader.readString();
                    result[4] = this.reader.readString();
                    result[5] = this.reader.readShortString();
                    result[6] = this.reader.readString();
                    result[7] = this.reader.readShortString();
                    final Codec codec = AppServices.codec;
                    result[8] = this.reader.readLongString();
                    // Resetting the message version makes the next buildUrl send mid=0.
                    ServerRequest.messageVersion = 0;
                    // profileChanged is raised only when the server URL differs from the stored
                    // profile name; the name is then overwritten and saved, so the flag is raised
                    // once per change.
                    if (!UserManager.getServerUrl().equals(Core.getInstance().preferences.profileName)) {
                        Core.getInstance().preferences.profileChanged = true;
                    }
                    Core.getInstance().preferences.profileName = UserManager.getServerUrl();
                    Core.getInstance().preferences.mapType = mapType;
                    Core.getInstance().preferences.scheduleSave();
                    this.listener.onResultReceived(this, this.type, result);
                    break;
                }
                case 13: {
                    this.parseMessages();
                    break;
                }
                case 14: {
                    if (!UserManager.getServerUrl().equals(Core.getInstance().preferences.profileName)) {
                        Core.getInstance().preferences.profileChanged = true;
                    }
                    Core.getInstance().preferences.profileName = UserManager.getServerUrl();
                    Core.getInstance().preferences.scheduleSave();
                    this.listener.onResultReceived(this, this.type, null);
                    break;
                }
                case 15: {
                    // The transformed stream itself is handed to the listener, which reads the
                    // rest of the response; nothing more is parsed here.
                    this.reader = AppServices.config.transform(this.reader);
                    if (!this.cancelled) {
                        this.listener.onResultReceived(this, this.type, this.reader);
                    }
                    break;
                }
                case 16: {
                    this.parseSubscriptionInfo();
                    break;
                }
                case 17: {
                    this.reader = AppServices.config.transform(this.reader);
                    // The MenuPage passed to createPoiLookup is filled in place from the
                    // transformed stream and returned.
                    final MenuPage menuPage = (MenuPage) this.payload;
                    menuPage.readAll(this.reader);
                    if (!this.cancelled) {
                        this.listener.onResultReceived(this, this.type, menuPage);
                    }
                    break;
                }
                case 19: {
                    // The map type byte must be read before the three strings. The strings are
                    // read left to right as the array initializer is evaluated, which matches
                    // their order in the stream.
                    Core.getInstance().preferences.mapType = this.reader.readByte();
                    Core.getInstance().preferences.scheduleSave();
                    this.listener.onResultReceived(this, this.type, new Object[] { this.reader.readShortString(), this.reader.readString(), this.reader.readString() });
                    break;
                }
                case 20: {
                    // The compatibility check answer is one byte stored in UserManager.counter;
                    // the listener only receives null as a completion signal.
                    UserManager.counter = this.reader.read();
                    this.listener.onResultReceived(this, this.type, null);
                    break;
                }
                case 21: {
                    this.listener.onResultReceived(this, this.type, this.reader.readString());
                    break;
                }
                case 22: {
                    // The GeoPoint given to createPositionUpdate travels back with the address so
                    // the listener knows which position was resolved.
                    final GeoPoint position = (GeoPoint) this.payload;
                    this.listener.onResultReceived(this, this.type, new Object[] { new Address(this.reader), position });
                    break;
                }
                case 23: {
                    // Destination info from createDestInfoRequest arrives as tagged records: a
                    // kind byte, an int length and a body. Each known record updates the place and
                    // triggers its own callback at once, so the listener gets several calls and
                    // finally a null when kind 0 ends the stream.
                    final Place place = (Place) this.payload;
                    while (true) {
                        final byte kind = this.reader.readByte();
                        if (kind == 0) {
                            this.listener.onResultReceived(this, this.type, null);
                            return;
                        }
                        // The length is only used to read kind 7 and to skip unknown kinds; other
                        // kinds are parsed by their own structure.
                        final int length = this.reader.readInt();
                        AppServices.logger.log("destInfo " + kind + " " + length);
                        Object[] array = null;
                        switch (kind) {
                            case 1: {
                                Address contactInfo = null;
                                if (this.reader.readBoolean()) {
                                    final String name = this.reader.readString();
                                    // The contact name replaces the place name only while the
                                    // place still carries the localized string 38 as its name.
                                    if (AppServices.strings.lookupString(38).equals(place.getName())) {
                                        place.setName(name);
                                    }
                                    contactInfo = new Address(this.reader);
                                    place.contactInfo = contactInfo;
                                }
                                array = new Object[] { place, new Integer(1), contactInfo };
                                break;
                            }
                            case 2: {
                                final String street = this.reader.readString();
                                final String zip = this.reader.readString();
                                final String description = this.reader.readShortString();
                                // A null string from the stream keeps the old value, so the server
                                // can update street, zip and description separately; the type is
                                // reset to 0 in all cases.
                                place.street = ((street == null) ? place.street : street);
                                place.zip = ((zip == null) ? place.zip : zip);
                                place.description = ((description == null) ? place.description : description);
                                place.type = 0;
                                array = new Object[] { place, new Integer(2) };
                                break;
                            }
                            case 3: {
                                place.description = this.reader.readShortString();
                                array = new Object[] { place, new Integer(3) };
                                break;
                            }
                            case 4: {
                                final int distance = this.reader.readInt();
                                // A distance or time of -1 means none and yields null text. Case 4
                                // formats time plus offset, case 5 the time alone: with time 600
                                // and offset 120, case 4 formats 720 and case 5 formats 600.
                                final String distanceText = (distance == -1) ? null : Utils.formatDistance(distance, false, false, false);
                                final int time = this.reader.readInt();
                                final String text = this.reader.readString();
                                final int offset = this.reader.readInt();
                                final String timeText = (time == -1) ? null : Utils.formatElapsed(time + offset);
                                array = new Object[] { place, new Integer(4), distanceText, timeText, text, new Integer(offset) };
                                break;
                            }
                            case 5: {
                                final int distance = this.reader.readInt();
                                final String distanceText = (distance == -1) ? null : Utils.formatDistance(distance, false, false, false);
                                final int time = this.reader.readInt();
                                final String timeText = (time == -1) ? null : Utils.formatElapsed(time);
                                final String text = this.reader.readString();
                                final int offset = this.reader.readInt();
                                array = new Object[] { place, new Integer(5), distanceText, timeText, text, new Integer(offset) };
                                break;
                            }
                            case 6: {
                                final int duration = this.reader.readInt();
                                final String durationText = (duration == -1) ? null : Utils.formatDuration(duration, false, 1);
                                array = new Object[] { place, new Integer(6), durationText };
                                break;
                            }
                            case 7: {
                                // Raw bytes of exactly the record length; if the request is
                                // cancelled during the read the array may be only partly filled.
                                final byte[] data = this.readBytesOfLength(this.reader, length);
                                array = new Object[] { place, new Integer(7), data };
                                break;
                            }
                            case 8: {
                                place.image = new PlaceImage(this.reader);
                                array = new Object[] { place, new Integer(8) };
                                break;
                            }
                            case 9: {
                                // A sub-kind byte follows; for 2, 3, 4 and 6 an optional image
                                // comes next and a callback follows. Any other sub-kind reads
                                // nothing more and leaves array null.
                                switch (this.reader.readByte()) {
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 6: {
                                        place.addImage(this.reader.readBoolean() ? new PlaceImage(this.reader) : null);
                                        array = new Object[] { place, new Integer(9) };
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            case 10: {
                                place.readEntries(this.reader);
                                array = new Object[] { place, new Integer(10) };
                                break;
                            }
                            default: {
                                // Skip the payload of unknown kinds
                                for (int remaining = length; remaining > 0; remaining -= (int) this.reader.skip(remaining)) {}
                                break;
                            }
                        }
                        // array stays null for skipped kinds and unmatched image sub-kinds, and
                        // then no callback is made for that record.
                        if (array != null) {
                            this.listener.onResultReceived(this, this.type, array);
                        }
                    }
                }
                case 24: {
                    // Reply to createTransferDestSend and createSendDestination: seven values read
                    // in the order written, the first and last boxed as Integer.
                    this.listener.onResultReceived(this, this.type, new Object[] { new Integer(this.reader.readByte()), this.reader.readShortString(), this.reader.readShortString(), this.reader.readShortString(), this.reader.readString(), this.reader.readShortString(), new Integer(this.reader.readShort()) });
                    break;
                }
                case 25: {
                    // Destinations sent to this user by others, read by readReceivedItems.
                    final Vector received = readReceivedItems(this.reader);
                    this.listener.onResultReceived(this, this.type, received);
                    break;
                }
                case 26: {
                    // Trip report upload and similar commands carry no reply body; the null result
                    // only signals success.
                    this.listener.onResultReceived(this, this.type, null);
                    break;
                }
                case 27: {
                    this.listener.onResultReceived(this, this.type, this.reader.readShortString());
                    break;
                }
                case 29: {
                    this.listener.onResultReceived(this, this.type, this.reader.readLongString());
                    break;
                }
                case 30: {
                    // Service reply from createServiceRequest: seven strings alternating between
                    // the long and short string formats.
                    this.listener.onResultReceived(this, this.type, new String[] { this.reader.readString(), this.reader.readShortString(), this.reader.readString(), this.reader.readShortString(), this.reader.readString(), this.reader.readShortString(), this.reader.readString() });
                    break;
                }
                case 31: {
                    this.parseWeather();
                    break;
                }
                case 32: {
                    this.parseTiles();
                    break;
                }
                case 33: {
                    this.listener.onResultReceived(this, this.type, this.reader.readShortString());
                    break;
                }
                case 34: {
                    this.listener.onResultReceived(this, this.type, null);
                    break;
                }
                case 35: {
                    // Purchase polling reply, read in order: flag, short string, short, string,
                    // short string, short widened to Integer.
                    this.listener.onResultReceived(this, this.type, new Object[] { new Boolean(this.reader.readBoolean()), this.reader.readShortString(), new Short(this.reader.readShort()), this.reader.readString(), this.reader.readShortString(), new Integer(this.reader.readShort()) });
                    break;
                }
                case 36: {
                    this.reader = AppServices.config.transform(this.reader);
                    if (!this.cancelled) {
                        this.listener.onResultReceived(this, this.type, this.reader);
                    }
                    break;
                }
                case 38: {
                    // Avoid info from createAvoidInfoRequest; the avoid string sent as payload
                    // becomes the name of the traffic header, which is present only when the flag
                    // before it is true.
                    final String routeText = this.reader.readString();
                    final String shortString = this.reader.readShortString();
                    TrafficHeader trafficHeader;
                    if (this.reader.readBoolean()) {
                        trafficHeader = new TrafficHeader(this.reader);
                        trafficHeader.name = (String) this.payload;
                    }
                    else {
                        trafficHeader = null;
                    }
                    // A short count followed by that many ints; a count of 0 gives an empty array
                    // rather than null.
                    final int[] values = new int[this.reader.readShort()];
                    for (int i = 0; i < values.length; ++i) {
                        values[i] = this.reader.readInt();
                    }
                    this.listener.onResultReceived(this, this.type, new Object[] { routeText, shortString, trafficHeader, values });
                    break;
                }
                case 45: {
                    this.parseStopInfo();
                    break;
                }
                case 47: {
                    this.parseMapList();
                    break;
                }
                case 48: {
                    this.listener.onResultReceived(this, this.type, this.reader.readShortString());
                    break;
                }
                case 49: {
                    // Ads from createAdRequest: a short count followed by that many pages.
                    final short count = this.reader.readShort();
                    final Page[] pages = new Page[count];
                    for (int i = 0; i < count; ++i) {
                        pages[i] = new Page(this.reader, 0, 9, true, true);
                    }
                    this.listener.onResultReceived(this, this.type, pages);
                    break;
                }
                case 50: {
                    // Image ad: an int length, then that many bytes; a length of 0 or less gives a
                    // null image.
                    final int length = this.reader.readInt();
                    ImageData image = null;
                    if (length > 0) {
                        final byte[] data = readFullPayload(this.reader, length);
                        image = AppServices.codec.wrapBytes(data);
                    }
                    this.listener.onResultReceived(this, this.type, image);
                    break;
                }
                case 51: {
                    this.parseFaq();
                    break;
                }
                case 52: {
                    // Message upload reply: nothing is read and the record count given as payload
                    // by createMessageUpload is returned.
                    this.listener.onResultReceived(this, this.type, this.payload);
                    break;
                }
                case 53: {
                    this.parseDownloadList();
                    break;
                }
                case 54: {
                    this.listener.onResultReceived(this, this.type, new Object[] { new Integer(this.reader.readByte()), this.reader.readShortString(), this.reader.readShortString() });
                    break;
                }
                case 56: {
                    this.listener.onResultReceived(this, this.type, new Object[] { new Integer(this.reader.readByte()), this.reader.readShortString(), this.reader.readShortString(), this.reader.readShortString(), this.reader.readString(), this.reader.readShortString(), new Integer(this.reader.readShort()) });
                    break;
                }
                case 58: {
                    this.listener.onResultReceived(this, this.type, this.reader.readShortString());
                    break;
                }
                case 59: {
                    this.parseMediaData();
                    break;
                }
                case 60: {
                    // Only the first two of the three slots are filled; the third stays null.
                    final Object[] result = new Object[3];
                    result[0] = new Integer(this.reader.readByte());
                    result[1] = this.reader.readShortString();
                    this.listener.onResultReceived(this, this.type, result);
                    break;
                }
                case 61: {
                    this.listener.onResultReceived(this, this.type, new RecordList(this.reader));
                    break;
                }
                case 62: {
                    this.listener.onResultReceived(this, this.type, new TripReport(this.reader, false));
                    break;
                }
                case 63: {
                    this.listener.onResultReceived(this, this.type, null);
                    break;
                }
                case 64: {
                    this.listener.onResultReceived(this, this.type, null);
                    break;
                }
                case 65: {
                    this.parseRouteUpdate();
                    break;
                }
                case 66: {
                    // Reviews from createReviewsRequest are stored as the payload of the place's
                    // route button, and the place itself is returned.
                    final Place place = (Place) this.payload;
                    final ReviewList list = new ReviewList(this.reader);
                    place.findRouteButton().setPayload(list);
                    this.listener.onResultReceived(this, this.type, place);
                    break;
                }
                case 68: {
                    // Purchase verification reply: the content string sent as payload by the
                    // verification factory is echoed in slot 2 between the server's message and
                    // price; the number values are autoboxed.
                    final Object[] result = new Object[8];
                    final String status = this.reader.readShortString();
                    final String message = this.reader.readShortString();
                    final float price = this.reader.readFloat();
                    final String currency = this.reader.readString();
                    final int value = this.reader.readInt();
                    final String text = this.reader.readString();
                    final int code = this.reader.readInt();
                    result[0] = status;
                    result[1] = message;
                    result[2] = this.payload;
                    result[3] = price;
                    result[4] = currency;
                    result[5] = value;
                    result[6] = text;
                    result[7] = code;
                    this.listener.onResultReceived(this, this.type, result);
                    break;
                }
                case 69: {
                    this.listener.onResultReceived(this, this.type, null);
                    break;
                }
                case 70: {
                    this.listener.onResultReceived(this, this.type, new Object[] { this.reader.readShortString() });
                    break;
                }
                case 71: {
                    this.listener.onResultReceived(this, this.type, new Object[] { new Boolean(this.reader.readBoolean()), this.reader.readString(), this.reader.readShortString() });
                    break;
                }
                case 72: {
                    final ElementTile elementTile = (ElementTile) this.payload;
                    elementTile.readHeader(this.reader);
                    elementTile.decodeElements();
                    this.listener.onResultReceived(this, this.type, elementTile);
                    break;
                }
                case 73: {
                    Object[] popup = null;
                    // When the leading flag is false there is no popup and null is delivered;
                    // otherwise eight values follow in stream order.
                    if (this.reader.readBoolean()) {
                        popup = new Object[] { this.reader.readShortString(), this.reader.readBoolean(), this.reader.readString(), this.reader.readString(), this.reader.readString(), this.reader.readString(), this.reader.readString(), this.reader.readString() };
                    }
                    this.listener.onResultReceived(this, this.type, popup);
                    break;
                }
                case 74: {
                    final Object[] result = new Object[2];
                    final boolean ok = this.reader.readBoolean();
                    final String message = this.reader.readShortString();
                    result[0] = ok;
                    result[1] = message;
                    this.listener.onResultReceived(this, this.type, result);
                    break;
                }
                case 75: {
                    final Object[] result = new Object[5];
                    final boolean ok = this.reader.readBoolean();
                    final String message = this.reader.readShortString();
                    final float price = this.reader.readFloat();
                    final String currency = this.reader.readString();
                    final int value = this.reader.readInt();
                    result[0] = ok;
                    result[1] = message;
                    result[2] = price;
                    result[3] = currency;
                    result[4] = value;
                    this.listener.onResultReceived(this, this.type, result);
                    break;
                }
                case 90: {
                    this.parseReportReply();
                    break;
                }
                case 91: {
                    // The name-and-code details follow only when the status byte is 0; for any
                    // other status they are null and nothing more is read.
                    final byte status = this.reader.readByte();
                    final String name = this.reader.readShortString();
                    final String email = this.reader.readShortString();
                    final NameAndCode details = (status == 0) ? new NameAndCode(this.reader) : null;
                    this.listener.onResultReceived(this, this.type, new Object[] { new Integer(status), name, email, details });
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (IOException ex) {
            // -10 is also the code cancel reports for a timed-out request, so the listener sees
            // one code for both failures.
            this.listener.onRequestError(this, this.type, (byte) (-10), null);
            AppServices.logger.logError("IOException: ", ex);
        }
    }

    /**
     * Reply to createMapIssueReport. Statuses 1 and 2 carry no list; any other status is followed
     * by a short count and that many pairs of short kind and int id, so status 0 with count 2
     * gives two-element kinds and ids arrays. The Report array sent as payload is returned in the
     * last slot.
     */
    private void parseReportReply() {
        int[] ids = null;
        int[] kinds = null;
        final byte status = this.reader.readByte();
        final String shortString = this.reader.readShortString();
        final String shortString2 = this.reader.readShortString();
        if (status != 1 && status != 2) {
            kinds = new int[this.reader.readShort()];
            ids = new int[kinds.length];
            for (int i = 0; i < kinds.length; ++i) {
                kinds[i] = this.reader.readShort();
                ids[i] = this.reader.readInt();
            }
        }
        this.listener.onResultReceived(this, this.type, new Object[] { new Integer(status), shortString, shortString2, kinds, ids, this.payload });
    }

    /**
     * Destination sync reply, read from the transformed stream in a fixed order: services,
     * optional category data, optional catalog, locale names, optional cell position, string
     * table, a header, places, received items, feature bits, session values, map versions and sync
     * info. Preferences change as it goes, and the listener is called only after everything has
     * been read and a save scheduled.
     */
    private void parseConfig() throws IOException {
        this.reader = AppServices.config.transform(this.reader);
        final UserSettings preferences = Core.getInstance().preferences;
        final int serviceCount = this.reader.read();
        if (serviceCount > 0) {
            final Vector vector = new Vector();
            for (int i = 0; i < serviceCount; ++i) {
                final ServiceInfo service = new ServiceInfo(this.reader);
                boolean supported;
                // Services of kinds 7, 8, 12 and 14, and any kind outside 1 to 15, are dropped.
                if (service.kind == 8 || service.kind == 7 || service.kind == 12 || service.kind == 14) {
                    supported = false;
                }
                else {
                    supported = true;
                }
                if (service.kind <= 0 || service.kind > 15) {
                    supported = false;
                }
                if (supported) {
                    // Kind 6 is not kept itself but expands into two local entries of kinds 20 and
                    // 21 with localized names.
                    if (service.kind == 6) {
                        vector.addElement(new ServiceInfo((short) 20, AppServices.strings.lookupString(568)));
                        vector.addElement(new ServiceInfo((short) 21, AppServices.strings.lookupString(544)));
                    }
                    else {
                        vector.addElement(service);
                    }
                }
            }
            // The service list is replaced only when the count is above 0, so a count of 0 keeps
            // the previous list.
            AppServices.config.setItems(vector);
        }
        // Optional category data: pinned recent destinations are removed first, then the data is
        // loaded and stored under key 6 for the next start.
        if (this.reader.readBoolean()) {
            final byte[] data = readFullPayload(this.reader, this.reader.readInt());
            RecentDestinations.INSTANCE.removePinned();
            PoiCategory.load(data);
            ByteStore.store(6, data, false);
        }
        if (this.reader.readBoolean()) {
            Catalog.load(this.reader, 1000);
        }
        preferences.setLocaleNames(this.reader.readString(), this.reader.readString(), this.reader.readString());
        if (this.reader.readBoolean()) {
            // Coordinates arrive as integers scaled by 100000, so 5933000 becomes 59.33.
            final float latitude = this.reader.readInt() / 100000.0f;
            final float longitude = this.reader.readInt() / 100000.0f;
            final GpsFix gpsFix = new GpsFix(latitude, longitude, -1);
            gpsFix.age = this.reader.readShort();
            Core.getInstance().events.setCellPosition(gpsFix);
        }
        final short stringCount = this.reader.readShort();
        // The string table is replaced only when the count is positive; a count of 0 keeps the old
        // table.
        if (stringCount > 0) {
            preferences.stringTable = new String[stringCount][2];
            for (int j = 0; j < stringCount; ++j) {
                preferences.stringTable[j][0] = this.reader.readString();
                preferences.stringTable[j][1] = this.reader.readString();
            }
        }
        final boolean flag = this.reader.readBoolean();
        final String text = this.reader.readString();
        // Two bytes are kept and the byte between them is read and discarded to stay aligned with
        // the stream.
        final int firstValue = this.reader.read();
        this.reader.read();
        final int secondValue = this.reader.read();
        final int placeCount = this.reader.read();
        final int now = (int) (System.currentTimeMillis() / 1000L);
        final Place[] places = new Place[placeCount];
        for (int k = 0; k < placeCount; ++k) {
            places[k] = new Place(this.reader, now, 9);
        }
        final Vector received = readReceivedItems(this.reader);
        // The Boolean given as payload by createDestSyncRequest comes back as the first field of
        // the result.
        final boolean booleanValue = (Boolean) this.payload;
        final ParseResult parseResult = new ParseResult(booleanValue, flag, text, firstValue, secondValue, places, received);
        final long features = this.reader.readLong();
        // Bit 0x8000 of the feature set is cleared unless a visible locator exists; for example
        // 0x18001 becomes 0x10001 without one.
        preferences.setFeatures((AppServices.locator == null || !AppServices.locator.isVisible()) ? (features & ~0x8000L) : features);
        // Demo mode is turned off when the new feature set leaves hasTbt false.
        if (preferences.isDemoMode() && !preferences.hasTbt) {
            preferences.setDemoMode(false);
        }
        // The first and third session values are multiplied by 1000 while the second and fourth
        // are stored as read; for example 30 becomes 30000.
        preferences.sessionStart = this.reader.readShort() * 1000;
        preferences.sessionTimeout = this.reader.readShort();
        preferences.sessionEnd = this.reader.readShort() * 1000;
        preferences.sessionLimit = this.reader.readShort();
        final int mapVersionCount = this.reader.readInt();
        AppServices.logger.log("Loader.parse_DESTINATIONSYNC, mapversions: " + mapVersionCount);
        final Vector versionRows = new Vector();
        for (int l = 0; l < mapVersionCount; ++l) {
            final int[] row = new int[3];
            // Each row is read as three ints, but the second lands in row[2] and the third in
            // row[1], so row[1] holds the value the log line reports as the map version.
            row[0] = this.reader.readInt();
            row[2] = this.reader.readInt();
            row[1] = this.reader.readInt();
            versionRows.addElement(row);
            AppServices.logger.log("Loader.parse_DESTINATIONSYNC, mapType: " + row[0] + ", mapVersion: " + row[1]);
        }
        final int[][] mapVersions = new int[versionRows.size()][];
        versionRows.copyInto(mapVersions);
        // copyInto fills a plain array sized to the rows read, so a count of 0 stores an empty
        // region table.
        preferences.setRegionTable(mapVersions);
        preferences.syncInfo = this.reader.readString();
        preferences.scheduleSave();
        this.listener.onResultReceived(this, this.type, parseResult);
    }

    /**
     * FAQ reply: a short count followed by that many entries, delivered together as one array.
     */
    private void parseFaq() {
        final short count = this.reader.readShort();
        final Options[] entries = new Options[count];
        for (int i = 0; i < count; ++i) {
            entries[i] = new Options(this.reader);
        }
        this.listener.onResultReceived(this, this.type, entries);
    }

    /**
     * Map list: a base name shared by every layer, then per layer two strings and a short file
     * count followed by name and long pairs.
     */
    private void parseMapList() {
        final String baseName = this.reader.readString();
        final short count = this.reader.readShort();
        final Trip[] layers = new Trip[count];
        for (int i = 0; i < count; ++i) {
            final String first = this.reader.readString();
            final String second = this.reader.readString();
            // The two strings are passed to the Trip constructor in the reverse of their stream
            // order.
            final Trip layer = new Trip(second, first, baseName);
            final short fileCount = this.reader.readShort();
            for (int j = 0; j < fileCount; ++j) {
                layer.addLeg(this.reader.readString(), this.reader.readLong());
            }
            layers[i] = layer;
        }
        this.listener.onResultReceived(this, this.type, layers);
    }

    /**
     * Fills images into one entry group of a place. extra holds the group and the index of the
     * last entry already filled, so with extra [2, 4] the first image goes to entry 5 of group 2.
     * Each step reads a continue flag and then an image-present flag; the index advances even when
     * no image is present, and every stored image triggers its own callback.
     */
    private void parseRouteUpdate() {
        final Place place = (Place) this.payload;
        final Object[] position = (Object[]) this.extra;
        final int group = (Integer) position[0];
        int index = ((Integer) position[1]).intValue() + 1;
        final Vector entries = place.getEntryGroup(group);
        while (this.reader.readBoolean()) {
            if (this.reader.readBoolean()) {
                ((Envelope) entries.elementAt(index)).setPayload(new PlaceImage(this.reader));
                this.listener.onResultReceived(this, this.type, place);
            }
            index++;
        }
    }

    /**
     * Media reply to createMediaRequest: one length-prefixed block for each sound in payload, then
     * one for each image in extra, in the same order the factory listed their ids. Results go
     * straight into the objects through setMedia and no callback is made; a negative length raises
     * an IOException that parseResponse reports.
     */
    private void parseMediaData() throws IOException {
        int j = 0;
        final Vector clips = (Vector) this.payload;
        final Vector images = (Vector) this.extra;
        for (int i = 0; i < clips.size(); ++i) {
            final byte[] data = readFullPayload(this.reader, this.reader.readInt());
            ((Speech) clips.elementAt(i)).setMedia(data);
        }
        // Images are read only after every sound block has been consumed, which matches the
        // server's order.
        for (; j < images.size(); j++) {
            final byte[] data = readFullPayload(this.reader, this.reader.readInt());
            ((Junction) images.elementAt(j)).setMedia(data);
        }
    }

    /**
     * Server messages: an int version, a short count and that many messages. Kinds 1, 4 and 5 join
     * the persisted pending list, kind 3 is collected separately, kind 2 becomes upgrade
     * information in UserSettings, and other kinds are dropped.
     */
    private void parseMessages() throws IOException {
        final int version = this.reader.readInt();
        final short count = this.reader.readShort();
        final Vector messages = new Vector();
        for (int i = 0; i < count; ++i) {
            messages.addElement(new ServerMessage(this.reader));
        }
        Core.getInstance().preferences.scheduleSave();
        final Vector others = new Vector();
        int index;
        // The version update and the save happen under the same lock as the list change, so the
        // stored copy never pairs a new list with an old version.
        synchronized (ServerRequest.pendingMessages) {
            for (int i = 0; i < messages.size(); ++i) {
                final ServerMessage message = (ServerMessage) messages.elementAt(i);
                final byte kind = message.type;
                if (kind != 1 && kind != 4 && kind != 5) {
                    if (kind == 3) {
                        others.addElement(message);
                    }
                    else if (kind == 2) {
                        // Upgrade details from the message replace the stored ones, and the
                        // notification time is reset to 0.
                        final UserSettings settings = UserSettings.getInstance();
                        settings.upgradeUrl = message.url;
                        settings.upgradeBuildNr = message.upgradeBuildNr;
                        settings.upgradeNotifiedAt = 0L;
                        settings.upgradeAvailable = true;
                        settings.upgradeText = message.text;
                        settings.upgradeTitle = message.title;
                        AppServices.logger.log("Upgrade message received upgradeToBuildNr=" + message.upgradeBuildNr);
                    }
                }
                else {
                    ServerRequest.pendingMessages.addElement(message);
                }
            }
            ServerRequest.messageVersion = version;
            saveMessages();
            index = 0;
        }
        for (; index < others.size(); index++) {
            final Config config = AppServices.config;
            others.elementAt(index);
        }
        AppServices.codec.reset();
    }

    /**
     * Public transport search reply: a byte count of routes, each with a byte count of legs read
     * as Segments; delivered as one array unless cancelled while reading.
     */
    private void parseStopInfo() {
        final int routeCount = this.reader.read();
        final se.pridatra.model.Route[] routes = new se.pridatra.model.Route[routeCount];
        for (int i = 0; i < routeCount; ++i) {
            final int legCount = this.reader.read();
            final Segment[] legs = new Segment[legCount];
            for (int j = 0; j < legCount; ++j) {
                legs[j] = new Segment(this.reader);
            }
            routes[i] = new se.pridatra.model.Route(legs);
        }
        if (!this.cancelled) {
            this.listener.onResultReceived(this, this.type, routes);
        }
    }

    /**
     * Route reply for types 6 and 7. The route reads itself and is delivered at once; then a byte
     * count of long ids goes to onRouteIds, a boolean is consumed, and the route maps follow
     * through receiveMaps. The listener must be a RouteCallback or the cast fails before anything
     * is read.
     */
    private void parseRouteResult() throws IOException {
        final Route route = (Route) this.payload;
        final RouteCallback callback = (RouteCallback) this.listener;
        route.read(this.reader);
        this.listener.onResultReceived(this, this.type, route);
        final long[] ids = new long[this.reader.read()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = this.reader.readLong();
        }
        callback.onRouteIds(route, ids);
        // The boolean is read only to stay aligned with the stream; its value is not used.
        this.reader.readBoolean();
        // continuation is false so receiveMaps announces the load with onRouteLoad, and the
        // TileData from extra, when present, receives the traffic block.
        this.receiveMaps(this.reader, route, false, (TileData) this.extra, callback);
    }

    /**
     * Coverage reply: slot 0 returns the payload and each following slot holds two ints and an
     * optional Address; a count of 0 gives a one-element array.
     */
    private void parseCoverage() {
        final int count = this.reader.read();
        final Object[] result = new Object[count + 1];
        result[0] = this.payload;
        for (int i = 0; i < count; ++i) {
            // A leading byte of each entry is read and discarded.
            this.reader.read();
            final int first = this.reader.readInt();
            final int second = this.reader.readInt();
            Address address = null;
            if (this.reader.readBoolean()) {
                address = new Address(this.reader);
            }
            result[i + 1] = new Object[] { new Integer(first), new Integer(second), address };
        }
        this.listener.onResultReceived(this, this.type, result);
    }

    /**
     * A signed byte count followed by that many download items, delivered as one array.
     */
    private void parseDownloadList() {
        final Codec codec = AppServices.codec;
        final byte count = this.reader.readByte();
        final DownloadItem[] items = new DownloadItem[count];
        for (int i = 0; i < count; ++i) {
            items[i] = new DownloadItem(this.reader);
        }
        this.listener.onResultReceived(this, this.type, items);
    }

    /**
     * Subscription info from the transformed stream. Images are read first, each with a compact
     * length; items then refer to the image list, and entries to the item list, so this order must
     * be kept. The strings that follow are passed to Venue in a different order from the stream,
     * with the third string placed after the fifth and sixth.
     */
    private void parseSubscriptionInfo() throws IOException {
        int index = 0;
        this.reader = AppServices.config.transform(this.reader);
        final String first = this.reader.readShortString();
        final String second = this.reader.readShortString();
        final String third = this.reader.readString();
        // Counts here are signed bytes, so each list holds at most 127 elements.
        final byte imageCount = this.reader.readByte();
        final Vector images = new Vector(imageCount);
        for (int i = 0; i < imageCount; ++i) {
            final byte[] data = readFullPayload(this.reader, this.reader.readCompactInt());
            images.addElement(AppServices.codec.wrapBytes(data));
        }
        final byte itemCount = this.reader.readByte();
        final Vector items = new Vector(itemCount);
        for (int i = 0; i < itemCount; ++i) {
            items.addElement(new MapItem(this.reader, images));
        }
        final byte entryCount = this.reader.readByte();
        final Vector entries = new Vector(entryCount);
        for (; index < entryCount; index++) {
            entries.addElement(new Entry(this.reader, items));
        }
        final String s3 = this.reader.readShortString();
        final String s4 = this.reader.readShortString();
        final String s5 = this.reader.readString();
        final String s6 = this.reader.readString();
        final String s7 = this.reader.readShortString();
        final String s8 = this.reader.readString();
        final boolean flag = this.reader.readBoolean();
        // The third string read from the stream becomes the eighth Venue argument.
        final Venue venue = new Venue(first, second, entries, s3, s4, s5, s6, third, s7, s8, flag);
        AppServices.logger.log("[Loader. parseResponse()] delivering sub info");
        if (!this.cancelled) {
            this.listener.onResultReceived(this, this.type, venue);
        }
    }

    /**
     * Tile reply: a header delivered in one callback, then one callback per tile with a TileRef,
     * then a null end marker. Once cancelled, every remaining tile is still read so the stream
     * stays consistent, but each is reported as error -13, and the end marker is skipped.
     */
    private void parseTiles() {
        final long currentTimeMillis = System.currentTimeMillis();
        // Marking tile activity here keeps the delayed request types in submit waiting while tiles
        // arrive.
        ServerRequest.lastActivityTime = currentTimeMillis;
        final short tileCount = this.reader.readShort();
        // The scale is sent multiplied by 100, so 150 becomes 1.5.
        final float tileScale = this.reader.readInt() / 100.0f;
        final byte first = this.reader.readByte();
        final boolean flag = this.reader.readBoolean();
        final String text = this.reader.readString();
        final byte second = this.reader.readByte();
        final String text2 = this.reader.readString();
        final String shortString = this.reader.readShortString();
        final String text3 = this.reader.readString();
        final String text4 = this.reader.readString();
        final String text5 = this.reader.readString();
        final float zoom = (Float) this.payload;
        final int typeCount = this.reader.read();
        final MapType[] mapTypes = new MapType[typeCount];
        for (int i = 0; i < typeCount; ++i) {
            mapTypes[i] = new MapType(this.reader);
        }
        // The header goes out before any tile so the listener has the map types ready when the
        // first tile callback arrives.
        this.listener.onResultReceived(this, this.type, new Object[] { new Integer(first), new Boolean(flag), text, new Integer(second), text2, shortString, text3, text4, text5, mapTypes });
        for (int j = 0; j < tileCount; ++j) {
            final short tileType = this.reader.readShort();
            final int tileX = this.reader.readInt();
            final int tileY = this.reader.readInt();
            final int lonOrigin = this.reader.readInt();
            final int latOrigin = this.reader.readInt();
            final boolean tileFlag = this.reader.readBoolean();
            long timestamp = -1L;
            // A timestamp and image bytes are present only for tiles of type 1; other types carry
            // neither.
            if (tileType == 1) {
                timestamp = this.reader.readLong();
            }
            long expires = this.reader.readLong();
            // Expiry times in the past are replaced by one day from now
            if (expires < currentTimeMillis) {
                // For example an expiry already passed at time T becomes T + 86400000 ms.
                expires = 86400000L + currentTimeMillis;
            }
            byte[] data = null;
            if (tileType == 1) {
                data = this.readBytes(this.reader, false);
            }
            // The origins are passed before the grid position, unlike their order in the stream.
            final MapTile mapTile = AppServices.codec.encodeFrame(tileType, lonOrigin, latOrigin, tileX, tileY, tileScale, tileFlag, timestamp, expires, data);
            if (this.cancelled) {
                this.listener.onRequestError(this, this.type, (byte) (-13), null);
            }
            else {
                this.listener.onResultReceived(this, this.type, new TileRef(mapTile, zoom));
            }
        }
        if (!this.cancelled) {
            this.listener.onResultReceived(this, this.type, null);
        }
    }

    /**
     * Traffic details: one callback per message with its id, two strings and a Boolean that is
     * true only for the last one. A count of 0 gives no callback at all.
     */
    private void parseTrafficDetails() {
        final int count = this.reader.read();
        for (int i = 0; i < count; ++i) {
            final int id = this.reader.readInt();
            final String shortString = this.reader.readShortString();
            final String shortString2 = this.reader.readShortString();
            this.listener.onResultReceived(this, this.type, new Object[] { new Integer(id), shortString, shortString2, new Boolean(i == count - 1) });
        }
    }

    private void parseWeather() {
        final String text = this.reader.readString();
        final int count = this.reader.read();
        // The same array is reused and overwritten for every image, so a listener that keeps the
        // name or image must copy slots 2 and 3 during its callback; a final null marks the end.
        // Slot 1 returns the GeoPoint given to createWeatherRequest.
        final Object[] array = { text, this.payload, null, null };
        for (int i = 0; i < count; ++i) {
            final String name = this.reader.readString();
            final byte[] data = this.readBytes(this.reader, true);
            final ImageData image = AppServices.codec.wrapBytes(data);
            array[2] = name;
            array[3] = image;
            this.listener.onResultReceived(this, this.type, array);
        }
        this.listener.onResultReceived(this, this.type, null);
    }

    /**
     * Message list request. No listener is passed, so the request is its own listener and the
     * parsed messages reach the rest of the app only through pendingMessages and the stored copy.
     */
    public static ServerRequest createMessagesRequest() {
        final StringBuffer sb = new StringBuffer(200);
        sb.append("cmd=message2&bnr=");
        sb.append(Core.getInstance().settings.getString("configRevision"));
        sb.append("&u=");
        sb.append(Core.getInstance().settings.getString("configDeviceType"));
        final String location = Core.getInstance().settings.getString("configDownloadLocation");
        if (location != null) {
            sb.append("&dl=");
            sb.append(Utils.urlEncode(location));
        }
        return new ServerRequest(13, "User", sb, null, null, null, null);
    }

    /**
     * Address lookup: each address part is added only when not null and is URL-encoded;
     * coordinates are sent as integer micro-degrees. The payload returns with the result in slot
     * 1.
     */
    public static ServerRequest createAddressLookup(final Address address, final GeoPoint geoPoint, final boolean forceOneHit, final Object payload, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=adr4");
        if (address.getCountryCode() != null) {
            sb.append("&country=");
            sb.append(Utils.urlEncode(address.getCountryCode()));
        }
        if (address.getRegion() != null) {
            sb.append("&region=");
            sb.append(Utils.urlEncode(address.getRegion()));
        }
        if (address.getCity() != null) {
            sb.append("&city=");
            sb.append(Utils.urlEncode(address.getCity()));
        }
        if (address.getDistrict() != null) {
            sb.append("&citypart=");
            sb.append(Utils.urlEncode(address.getDistrict()));
        }
        if (address.getPostalCode() != null) {
            sb.append("&postal=");
            sb.append(Utils.urlEncode(address.getPostalCode()));
        }
        if (address.getStreet() != null) {
            sb.append("&street=");
            sb.append(Utils.urlEncode(address.getStreet()));
        }
        if (address.getHouseNumber() != null) {
            sb.append("&number=");
            sb.append(Utils.urlEncode(address.getHouseNumber()));
        }
        if (forceOneHit) {
            sb.append("&forceOneHit=1");
        }
        // The position only biases the lookup when given; without it the query names the address
        // alone.
        if (geoPoint != null) {
            sb.append("&la=");
            sb.append(geoPoint.getLatitudeMicro());
            sb.append("&lo=");
            sb.append(geoPoint.getLongitudeMicro());
        }
        return new ServerRequest(1, "Lookup", sb, null, payload, null, responseListener);
    }

    /**
     * Image ad request; the ad type is passed as payload.
     */
    public static ServerRequest createImageAd(final String id, final int adType, final int width, final ResponseListener responseListener) {
        return new ServerRequest(50, "Ad", new StringBuffer().append("cmd=getImgAd").append("&id=" + id).append("&type=" + adType).append("&bw=" + width), null, new Integer(adType), null, responseListener);
    }

    /**
     * Ad request for one ad (max=1) near a position, with the box size written as width x height,
     * for example bs=240x320. cad=4 is added only when extended is true.
     */
    public static ServerRequest createAdRequest(final int adType, final GeoPoint geoPoint, final int slot, final String previous, final int width, final int height, final boolean flag, final boolean extended, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=getAd3");
        sb.append("&la=" + geoPoint.getLatitudeMicro());
        sb.append("&lo=" + geoPoint.getLongitudeMicro());
        sb.append("&bs=" + width + "x" + height);
        sb.append("&type=");
        sb.append(adType);
        sb.append("&max=" + 1);
        if (previous != null) {
            sb.append("&prev=");
            sb.append(Utils.urlEncode(previous));
        }
        sb.append("&hybrid=1");
        if (Core.getInstance().preferences.isDemoMode()) {
            sb.append("&am=1");
        }
        int adFlags = 0;
        if (extended) {
            adFlags = 4;
        }
        if (adFlags != 0) {
            sb.append("&cad=" + 4);
        }
        return new ServerRequest(49, "Ad", sb, null, null, null, responseListener);
    }

    /**
     * Avoid info request for the destinations from firstIndex on. The numbered parameters restart
     * at 0, so with five destinations and firstIndex 2 it sends ndest=3 and la0 to la2 for
     * elements 2 to 4.
     */
    public static ServerRequest createAvoidInfoRequest(final String avoid, final GpsFix gpsFix, final Vector destinations, final int firstIndex, final int routeMode, final ResponseListener responseListener) {
        final int size = destinations.size();
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=avoidInfo");
        sb.append("&compr=g");
        sb.append("&fla=");
        sb.append(gpsFix.getLatitudeMicro());
        sb.append("&flo=");
        sb.append(gpsFix.getLongitudeMicro());
        sb.append("&dir=");
        sb.append(gpsFix.angleDelta);
        sb.append("&spd=");
        sb.append(AppServices.fastMath.toIntRounded(gpsFix.speed));
        sb.append("&prcsn=");
        sb.append(gpsFix.age);
        sb.append("&rm=");
        sb.append(routeMode);
        sb.append("&ndest=" + (size - firstIndex));
        int paramIndex = 0;
        int index = firstIndex;
        while (index < size) {
            final Place place = (Place) destinations.elementAt(index);
            final GeoPoint position = place.position;
            sb.append("&la" + paramIndex + "=");
            sb.append(position.getLatitudeMicro());
            sb.append("&lo" + paramIndex + "=");
            sb.append(position.getLongitudeMicro());
            final Address contactInfo = place.contactInfo;
            if (contactInfo != null && contactInfo.getStreet() != null) {
                sb.append("&sn" + paramIndex + "=");
                sb.append(Utils.urlEncode(contactInfo.getStreet()));
            }
            ++index;
            ++paramIndex;
        }
        // The avoid string is appended without URL encoding and also passed as payload, where case
        // 38 uses it as the traffic header name.
        sb.append("&avoid=" + avoid);
        return new ServerRequest(38, "Route", sb, null, avoid, null, responseListener);
    }

    /**
     * Compatibility check through the private constructor, so no user parameters are added; the
     * caller chooses connection type and port.
     */
    public static ServerRequest createCompatCheck(final ResponseListener responseListener, final int connectionType, final boolean useAltPort) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=comcheck2");
        sb.append("&lang=");
        sb.append(Core.getInstance().preferences.getLanguageCode());
        sb.append("&version=");
        sb.append(Core.getInstance().settings.getString("configDeviceType"));
        sb.append("_");
        sb.append(Utils.urlEncode(Core.getInstance().getVersionString()));
        if (AppServices.config.getVersion() != null) {
            sb.append("&pm=");
            sb.append(Utils.urlEncode(AppServices.config.getVersion()));
        }
        sb.append("&bt=");
        sb.append(Core.getInstance().settings.getString("configBuildType"));
        if (Core.getInstance().settings.getString("configBuildSuffix") != null) {
            sb.append("&bs=");
            sb.append(Utils.urlEncode(Core.getInstance().settings.getString("configBuildSuffix")));
        }
        final String subtitle = AppServices.config.getSubtitle();
        if (subtitle != null) {
            sb.append("&imei=");
            sb.append(Utils.urlEncode(subtitle));
        }
        final String locale = AppServices.config.getLocale();
        if (locale != null) {
            sb.append("&dmsisdn=");
            sb.append(Utils.urlEncode(locale));
        }
        return new ServerRequest(20, "User", sb, null, null, null, responseListener, false, connectionType, useAltPort);
    }

    /**
     * Coordinate lookup: both strings are URL-encoded and the reply is a GeoPoint.
     */
    public static ServerRequest createCoordLookup(final String x, final String y, final ResponseListener responseListener) {
        return new ServerRequest(2, "Lookup", new StringBuffer().append("cmd=coord").append("&x=").append(Utils.urlEncode(x)).append("&y=").append(Utils.urlEncode(y)), null, null, null, responseListener);
    }

    /**
     * Crossing lookup: only the country is optional; city and both streets are always encoded into
     * the query.
     */
    public static ServerRequest createCrossingLookup(final String country, final String city, final String street1, final String street2, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=crossing4");
        if (country != null) {
            sb.append("&country=").append(Utils.urlEncode(country));
        }
        sb.append("&city=").append(Utils.urlEncode(city));
        sb.append("&street1=").append(Utils.urlEncode(street1));
        sb.append("&street2=").append(Utils.urlEncode(street2));
        return new ServerRequest(3, "Lookup", sb, null, null, null, responseListener);
    }

    /**
     * Uploads stored records in the body: an int of the current time in seconds, a short count,
     * then per record a short length, an int age in seconds and the bytes. The length includes the
     * four-byte age, so a 10-byte record is written with length 14. The count is the payload and
     * comes back in case 52.
     */
    public static ServerRequest createMessageUpload(final Vector records, final ResponseListener responseListener) throws IOException {
        final StringBuffer append = new StringBuffer().append("cmd=dmd");
        final int size = records.size();
        final int now = (int) (System.currentTimeMillis() / 1000L);
        final ProtocolWriter protocolWriter = new ProtocolWriter();
        protocolWriter.writeInt(now);
        protocolWriter.writeShort(size);
        for (int i = 0; i < size; ++i) {
            final Payload record = (Payload) records.elementAt(i);
            final byte[] payload = record.bytes;
            protocolWriter.writeShort(payload.length + 4);
            protocolWriter.writeInt(now - record.timestamp);
            protocolWriter.write(payload);
        }
        final byte[] byteArray = protocolWriter.toByteArray();
        protocolWriter.close();
        return new ServerRequest(52, "User", append, byteArray, new Integer(size), null, responseListener);
    }

    public static ServerRequest createDestInfoRequest(final Place place, final int imageWidth, final GeoPoint from, final int routeMode, final boolean withType, final boolean withProvider, final boolean withAddress, boolean withWeather, final int weatherWidth, final int weatherHeight, final int weatherColor, final int borderColor, final boolean trafficSafety, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        byte[] array = null;
        final GeoPoint position = place.position;
        sb.append("cmd=destInfo4&iw=");
        sb.append(imageWidth);
        // Route mode, direction and the from position are sent only when a starting point is
        // known; direction is added only when that point is a GpsFix.
        if (from != null) {
            sb.append("&rm=");
            sb.append(routeMode);
            if (trafficSafety) {
                sb.append("&ts=1");
            }
            sb.append("&nms=" + (AppServices.codec.isOpen() ? "0" : "1"));
            sb.append("&fla=");
            sb.append(from.getLatitudeMicro());
            sb.append("&flo=");
            sb.append(from.getLongitudeMicro());
            if (from instanceof GpsFix) {
                sb.append("&dir=");
                sb.append(((GpsFix) from).angleDelta);
            }
            final Address contactInfo = place.contactInfo;
            if (contactInfo != null && contactInfo.getStreet() != null) {
                sb.append("&sn=");
                sb.append(Utils.urlEncode(contactInfo.getStreet()));
            }
        }
        // The place position is sent only when present and valid.
        if (position != null && position.isValid()) {
            sb.append("&la=");
            sb.append(position.getLatitudeMicro());
            sb.append("&lo=");
            sb.append(position.getLongitudeMicro());
        }
        // Provider fields are sent only when requested, the place is a DirectoryRecord and its
        // type is not 0.
        if (withProvider && place instanceof DirectoryRecord) {
            final DirectoryRecord record = (DirectoryRecord) place;
            if (record.type != 0) {
                if (record.contactInfo != null) {
                    sb.append("&country=");
                    sb.append(record.contactInfo.getCountryCode());
                }
                sb.append("&type=");
                sb.append(record.category);
                sb.append("&ywpId=");
                sb.append(Utils.urlEncode(record.label));
                sb.append("&provider=");
                sb.append(record.sortKey());
            }
        }
        if (withType && place.type != 0) {
            sb.append("&type=");
            sb.append(place.category);
            if (place.label != null) {
                sb.append("&ywpId=");
                sb.append(Utils.urlEncode(place.label));
            }
        }
        // An image id is requested only when the place has a non-zero score, has no image yet and
        // demo mode is off.
        if (place.score != 0) {
            boolean requestImage = false;
            if (place.image == null && !Core.getInstance().preferences.isDemoMode()) {
                requestImage = true;
            }
            if (requestImage) {
                sb.append("&iid=");
                sb.append(place.score);
            }
        }
        sb.append("&borderCol=");
        sb.append(Integer.toHexString(borderColor));
        if (withAddress) {
            sb.append("&ga=1");
        }
        if (withWeather) {
            sb.append("&gw=1&ww=");
            sb.append(weatherWidth);
            sb.append("&wth=");
            sb.append(weatherHeight);
            sb.append("&wfg=");
            sb.append(Integer.toHexString(weatherColor));
            if (Core.getInstance().preferences.isImperialUnits()) {
                sb.append("&ukn=1");
            }
            if (Core.getInstance().settings.getString("configDefaultCountry").equals("usa")) {
                sb.append("&uf=1");
            }
        }
        if (place.entries != null) {
            final ProtocolWriter protocolWriter = new ProtocolWriter();
            try {
                // The first byte is replaced by the number of entries written
                protocolWriter.write(0);
                int count = 0;
                for (int j = 0; j < place.entries.length; ++j) {
                    final Envelope envelope = place.entries[j];
                    switch (envelope.kind) {
                        case 2:
                        case 3:
                        case 4:
                        case 6: {
                            protocolWriter.writeByte(envelope.kind);
                            protocolWriter.writeShortString(envelope.note);
                            // The counter is cast to byte, so it wraps above 127; for example 200
                            // entries would be written as -56.
                            count = (byte) (count + 1);
                            break;
                        }
                        case 11: {
                            protocolWriter.writeByte(envelope.kind);
                            protocolWriter.writeShortString(envelope.text);
                            count = (byte) (count + 1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // With no matching entries the body is null rather than a lone count byte.
                if (count > 0) {
                    array = protocolWriter.toByteArray();
                    array[0] = (byte) count;
                }
                else {
                    array = null;
                }
            }
            catch (IOException ex) {
                AppServices.logger.logError("Error writing meta info data...", ex);
            }
        }
        // The place goes as payload so case 23 can update it record by record.
        return new ServerRequest(23, "Lookup", sb, array, place, new Boolean(withProvider), responseListener);
    }

    /**
     * Deletes a trip report by id; the reply carries no body and the listener gets null.
     */
    public static ServerRequest createDeleteTripReport(final int tripId, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=deleteTripReport");
        sb.append("&tripId=").append(tripId);
        return new ServerRequest(64, "User", sb, null, null, null, responseListener);
    }

    public static ServerRequest createEulaRequest(final ResponseListener responseListener) {
        return new ServerRequest(29, "User", new StringBuffer().append("cmd=eula"), null, null, null, responseListener);
    }

    public static ServerRequest createFaqRequest(final ResponseListener responseListener) {
        return new ServerRequest(51, "User", new StringBuffer().append("cmd=faq"), null, null, null, responseListener);
    }

    /**
     * Map issue reports go in the body as a short count followed by each report's own encoding. If
     * writing fails the body is null but the request is still built; the reports array is the
     * payload returned by parseReportReply.
     */
    public static ServerRequest createMapIssueReport(final Report[] reports, final ResponseListener responseListener) {
        final StringBuffer append = new StringBuffer().append("cmd=reportMapIssue");
        final ProtocolWriter protocolWriter = new ProtocolWriter();
        byte[] array;
        try {
            final int length = reports.length;
            protocolWriter.writeShort(length);
            for (int i = 0; i < length; ++i) {
                reports[i].write(protocolWriter);
            }
            array = protocolWriter.toByteArray();
        }
        catch (Exception ex) {
            AppServices.logger.logError("Failed to write reports to stream", ex);
            array = null;
        }
        // Type 90 is answered by parseReportReply.
        return new ServerRequest(90, "Report", append, array, reports, null, responseListener);
    }

    public static ServerRequest createUserDetailsRequest(final ResponseListener responseListener) {
        return new ServerRequest(91, "Report", new StringBuffer().append("cmd=getUserDetails"), null, null, null, responseListener);
    }

    /**
     * Requests one numbered file of a layer; the reply is a single short string.
     */
    public static ServerRequest createDownloadRequest(final int downloadType, final String layer, final int fileNumber, final ResponseListener responseListener) {
        return new ServerRequest(48, "Hybrid", new StringBuffer().append("cmd=download&type=").append(0).append("&layer=").append(layer).append("&fnum=").append(fileNumber), null, null, null, responseListener);
    }

    public static ServerRequest createListRequest(final ResponseListener responseListener) {
        return new ServerRequest(47, "Hybrid", new StringBuffer().append("cmd=list"), null, null, null, responseListener);
    }

    /**
     * Review request: the body is built like the destination info body but holds only kind-11
     * entries, prefixed by their count byte; no matching entries means no body.
     */
    public static ServerRequest createReviewsRequest(final Place place, final ResponseListener responseListener, final int width, final int height) {
        int count = 0;
        final StringBuffer sb = new StringBuffer().append("cmd=getReviews2").append("&w=").append(width).append("&h=").append(height);
        byte[] array = null;
        if (place.entries != null) {
            final ProtocolWriter protocolWriter = new ProtocolWriter();
            try {
                // The first byte is replaced by the number of entries written
                protocolWriter.write(0);
                for (int i = 0; i < place.entries.length; ++i) {
                    final Envelope envelope = place.entries[i];
                    switch (envelope.kind) {
                        case 11: {
                            protocolWriter.writeByte(envelope.kind);
                            protocolWriter.writeShortString(envelope.text);
                            System.out.println(envelope.text);
                            count = (byte) (count + 1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (count > 0) {
                    array = protocolWriter.toByteArray();
                    array[0] = (byte) count;
                }
                else {
                    array = null;
                }
            }
            catch (IOException ex) {
                AppServices.logger.logError("Error writing meta review data...", ex);
            }
        }
        return new ServerRequest(66, "Lookup", sb, array, place, null, responseListener);
    }

    public static ServerRequest createTripReportDetailsRequest(final ResponseListener responseListener, final int id) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=getTripReportDetails6");
        sb.append("&id=").append(id);
        return new ServerRequest(62, "User", sb, null, null, null, responseListener);
    }

    /**
     * Trip report list from an offset; the page size in the query is 15.
     */
    public static ServerRequest createTripReportsRequest(final int offset, final int limit, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=getTripReports6");
        sb.append("&offset=").append(offset);
        sb.append("&limit=15");
        return new ServerRequest(61, "User", sb, null, null, null, responseListener);
    }

    /**
     * Invitation: recipient and message are always encoded, the sender only when given.
     */
    public static ServerRequest createInviteRequest(final ResponseListener responseListener, final String to, final String message, final String sender) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=inviteRecommend&to=");
        sb.append(Utils.urlEncode(to));
        sb.append("&msg=");
        sb.append(Utils.urlEncode(message));
        if (sender != null) {
            sb.append("&snd=");
            sb.append(Utils.urlEncode(sender));
        }
        return new ServerRequest(56, "User", sb, null, null, null, responseListener);
    }

    /**
     * Splits the key into a user part (the first 10 characters after separators are removed) and
     * the remaining key part; a key shorter than 10 characters throws
     * StringIndexOutOfBoundsException. Unless this is a key update, both parts are stored under
     * keys 258 and 8 while holding ByteStore.lock.
     */
    public static ServerRequest createRegisterRequest(final String key, final ResponseListener responseListener, final boolean keyUpdate) throws IOException {
        final String stripSeparators = Utils.stripSeparators(key);
        final String user = stripSeparators.substring(0, 10);
        final String userKey = stripSeparators.substring(10);
        if (!keyUpdate) {
            synchronized (ByteStore.lock) {
                final ProtocolWriter protocolWriter = new ProtocolWriter();
                protocolWriter.writeUTF(user);
                protocolWriter.writeUTF(userKey);
                final byte[] byteArray = protocolWriter.toByteArray();
                ByteStore.store(258, byteArray, true);
                ByteStore.store(8, byteArray, true);
                protocolWriter.close();
            }
        }
        final UserManager instance = Core.getInstance().network;
        // Favourites are renumbered only when a different user replaces an existing one outside a
        // key update.
        if (instance.licenseKey != null && !keyUpdate && !instance.licenseKey.equals(user)) {
            FavouritesManager.getInstance().renumberDestinations();
        }
        // The key version is reset and the new user becomes the license key before the request
        // goes out, so buildUrl for later requests uses it.
        instance.keyVersion = 0;
        instance.licenseKey = user;
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=register4&eula=1&version=");
        sb.append(Core.getInstance().settings.getString("configDeviceType"));
        sb.append("_");
        sb.append(Utils.urlEncode(Core.getInstance().getVersionString()));
        sb.append("&lang=");
        sb.append(Core.getInstance().preferences.getLanguageCode());
        sb.append("&key=");
        sb.append(userKey);
        sb.append("&user=");
        sb.append(user);
        if (AppServices.config.getVersion() != null) {
            sb.append("&pm=");
            sb.append(Utils.urlEncode(AppServices.config.getVersion()));
        }
        sb.append("&bt=");
        sb.append(Core.getInstance().settings.getString("configBuildType"));
        if (Core.getInstance().settings.getString("configBuildSuffix") != null) {
            sb.append("&bs=");
            sb.append(Utils.urlEncode(Core.getInstance().settings.getString("configBuildSuffix")));
        }
        final String subtitle = AppServices.config.getSubtitle();
        if (subtitle != null) {
            sb.append("&imei=");
            sb.append(Utils.urlEncode(subtitle));
        }
        sb.append("&sf=");
        final UserSettings preferences = Core.getInstance().preferences;
        sb.append(UserSettings.getFeatureMask());
        final String locale = AppServices.config.getLocale();
        if (locale != null) {
            sb.append("&dmsisdn=");
            sb.append(Utils.urlEncode(locale));
        }
        // Uses the private constructor: no user parameters, with the current connection settings
        // from the preferences.
        return new ServerRequest(12, "User", sb, null, null, null, responseListener, false, Core.getInstance().preferences.fontSize, Core.getInstance().preferences.nightColors);
    }

    /**
     * Local search: priority 2 searches relative to a route timestamp, priority 4 within a named
     * country and city, and any other priority around a position. Priority 3 additionally requires
     * the position to be a GpsFix for direction and speed.
     */
    public static ServerRequest createLocalSearch(final SearchQuery searchQuery, final int iconSize, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=localSearch11&iif=png&isz=");
        sb.append(iconSize);
        sb.append("&compr=g");
        if (searchQuery.priority == 2) {
            sb.append("&sp=");
            sb.append(searchQuery.mode);
            sb.append("&routeTimestamp=");
            sb.append(searchQuery.timestamp);
        }
        else if (searchQuery.priority == 4) {
            if (searchQuery.queryName != null) {
                sb.append("&country=");
                sb.append(Utils.urlEncode(searchQuery.queryName));
            }
            if (searchQuery.owner != null) {
                sb.append("&city=");
                sb.append(Utils.urlEncode(searchQuery.owner));
            }
        }
        else {
            final GeoPoint geoPoint = searchQuery.extra;
            if (searchQuery.priority == 3) {
                final GpsFix gpsFix = (GpsFix) geoPoint;
                sb.append("&dir=");
                sb.append(gpsFix.angleDelta);
                sb.append("&spd=");
                sb.append(AppServices.fastMath.toIntRounded(gpsFix.speed));
            }
            sb.append("&la=");
            sb.append(geoPoint.getLatitudeMicro());
            sb.append("&lo=");
            sb.append(geoPoint.getLongitudeMicro());
        }
        sb.append("&cn=");
        sb.append(searchQuery.flags);
        final String pattern = searchQuery.pattern;
        // An empty pattern is treated like a missing one and no bn parameter is sent.
        if (pattern != null && !"".equals(pattern)) {
            sb.append("&bn=");
            sb.append(Utils.urlEncode(pattern));
        }
        if (searchQuery.tag != null) {
            sb.append("&ed=");
            sb.append(Utils.urlEncode(searchQuery.tag));
            sb.append("&edi=");
            sb.append(searchQuery.rank);
        }
        if (searchQuery.filter != null && searchQuery.filter.label != null) {
            sb.append("&ywpId=");
            sb.append(Utils.urlEncode(searchQuery.filter.label));
        }
        if (Core.getInstance().preferences.hasAbAccess) {
            sb.append("&ab=1");
        }
        return new ServerRequest(15, "Lookup", sb, null, searchQuery, null, responseListener);
    }

    /**
     * Asks for the next block of route maps. lmid is the last id of the block: with firstMapId 101
     * and the default limit 100 it is 200. The route is the payload, and case 9 casts the listener
     * to RouteCallback.
     */
    public static ServerRequest createMapCompletionRequest(final Route route, final int firstMapId, final boolean withMaps, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=mapcompl7&fmid=");
        sb.append(firstMapId);
        sb.append("&lmid=");
        sb.append(ServerRequest.mapCountLimit + firstMapId - 1);
        sb.append("&routeTimestamp=");
        sb.append(route.timestamp);
        sb.append("&compr=g");
        if (!withMaps) {
            sb.append("&nms=1");
        }
        if (UserSettings.getInstance().isDemoMode()) {
            sb.append("&am=1");
        }
        sb.append("&mpv=3");
        return new ServerRequest(9, "Route", sb, null, route, null, responseListener);
    }

    public static ServerRequest createMediaRequest(final Vector sounds, final Vector images, final int width, final int height, final ResponseListener responseListener) {
        int j = 0;
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=media");
        // Size and night-colour parameters go out only when images are wanted, format and voice
        // only when sounds are.
        if (images.size() > 0) {
            sb.append("&w=");
            sb.append(width);
            sb.append("&h=");
            sb.append(height);
            sb.append("&ngt=");
            sb.append(Core.getInstance().preferences.nightColors ? "1" : "0");
        }
        if (sounds.size() > 0) {
            sb.append("&fmt=");
            sb.append(Core.getInstance().settings.getString("configSoundFormatType"));
            sb.append("&voice=");
            sb.append(Core.getInstance().preferences.getLanguage().code);
        }
        // The numbered ids follow the order of both vectors, which parseMediaData relies on when
        // it reads the replies back in that order.
        for (int i = 0; i < sounds.size(); ++i) {
            sb.append("&text").append(i).append("=");
            sb.append(Utils.urlEncode(((Junction) sounds.elementAt(i)).getId()));
        }
        for (; j < images.size(); j++) {
            sb.append("&jvid").append(j).append("=");
            sb.append(Utils.urlEncode(((Junction) images.elementAt(j)).getId()));
        }
        sb.append("&enc=utf8");
        return new ServerRequest(59, "Route", sb, null, sounds, images, responseListener);
    }

    /**
     * Online search by name near a position; the name is passed as payload.
     */
    public static ServerRequest createOnlineSearch(final String name, final GeoPoint geoPoint, final int iconSize, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=ols11&iif=png&isz=");
        sb.append(iconSize);
        sb.append("&compr=g");
        sb.append("&la=");
        sb.append(geoPoint.getLatitudeMicro());
        sb.append("&lo=");
        sb.append(geoPoint.getLongitudeMicro());
        sb.append("&name=");
        sb.append(Utils.urlEncode(name));
        if (Core.getInstance().preferences.hasAbAccess) {
            sb.append("&ab=1");
        }
        return new ServerRequest(36, "Lookup", sb, null, name, null, responseListener);
    }

    /**
     * Popup message: type 1 asks for news and type 2 for the eula; any other value sends no type
     * parameter.
     */
    public static ServerRequest createPopupMessageRequest(final ResponseListener responseListener, final int popupType) {
        AppServices.logger.log("Loader.sendPopupMessage");
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=popupMessage");
        sb.append("&version=");
        sb.append(Core.getInstance().settings.getString("configDeviceType"));
        sb.append("_");
        sb.append(Utils.urlEncode(Core.getInstance().getVersionString()));
        if (popupType == 1) {
            sb.append("&type=news");
        }
        else if (popupType == 2) {
            sb.append("&type=eula");
        }
        return new ServerRequest(73, "User", sb, null, Integer.valueOf(popupType), null, responseListener);
    }

    /**
     * Returns null when the locator is dirty, because the lookup is then handed to the locator;
     * callers must handle a null result.
     */
    public static ServerRequest createPositionUpdate(final GeoPoint geoPoint, final ResponseListener responseListener) {
        ServerRequest serverRequest = null;
        if (AppServices.locator.isDirty()) {
            AppServices.locator.drawItem(geoPoint, responseListener);
        }
        else {
            serverRequest = new ServerRequest(22, "Lookup", new StringBuffer().append("cmd=pos&la=").append(geoPoint.getLatitudeMicro()).append("&lo=").append(geoPoint.getLongitudeMicro()), null, geoPoint, null, responseListener);
        }
        return serverRequest;
    }

    public static ServerRequest createProfileUpdate(final String name, final String email, final ResponseListener responseListener) {
        return new ServerRequest(58, "User", new StringBuffer().append("cmd=profileUpdate1").append("&email=" + Utils.urlEncode(email)), null, null, null, responseListener);
    }

    /**
     * Public transport search between two named points; the optional dates are sent as Unix
     * seconds.
     */
    public static ServerRequest createSearchRequest(final String fromName, final String toName, final GeoPoint from, final GeoPoint to, final CacheItem startDate, final CacheItem endDate, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=search");
        sb.append("&sFromN=" + Utils.urlEncode(fromName));
        sb.append("&sToN=" + Utils.urlEncode(toName));
        sb.append("&fLat=" + from.getLatitudeMicro());
        sb.append("&fLon=" + from.getLongitudeMicro());
        sb.append("&tLat=" + to.getLatitudeMicro());
        sb.append("&tLon=" + to.getLongitudeMicro());
        if (startDate != null) {
            sb.append("&sDate=" + startDate.getUnixSeconds());
        }
        if (endDate != null) {
            sb.append("&eDate=" + endDate.getUnixSeconds());
        }
        return new ServerRequest(45, "PublicTransport", sb, null, null, null, responseListener);
    }

    public static ServerRequest createPurchaseInit(final String keyword, final ResponseListener responseListener) {
        return new ServerRequest(60, "User", new StringBuffer().append("cmd=initPurchase2").append("&keyword=").append(Utils.urlEncode(keyword)), null, null, null, responseListener);
    }

    /**
     * starttime is the elapsed milliseconds since startedAt, not an absolute time.
     */
    public static ServerRequest createPurchasePolling(final ResponseListener responseListener, final String keyword, final long startedAt) {
        final long elapsed = System.currentTimeMillis() - startedAt;
        return new ServerRequest(35, "User", new StringBuffer().append("cmd=purchasePolling2").append("&keyword=").append(Utils.urlEncode(keyword)).append("&starttime=" + elapsed), null, null, null, responseListener);
    }

    /**
     * Sends pairs of strings from two vectors in the body: an int count, then each pair as two
     * short strings. Vectors of different sizes throw IllegalArgumentException before any request
     * is created; a writing failure leaves the body null.
     */
    public static ServerRequest createConsumptionVerification(final ResponseListener responseListener, final Vector first, final Vector second) {
        final StringBuffer sb = new StringBuffer().append("cmd=consumptionVerification");
        if (first.size() != second.size()) {
            throw new IllegalArgumentException("Different sizes of argument vectors");
        }
        byte[] array = null;
        try {
            final ProtocolWriter protocolWriter = new ProtocolWriter();
            final int size = first.size();
            second.size();
            protocolWriter.writeInt(size);
            for (int i = 0; i < size; ++i) {
                protocolWriter.writeShortString((String) first.elementAt(i));
                protocolWriter.writeShortString((String) second.elementAt(i));
            }
            array = protocolWriter.toByteArray();
            protocolWriter.close();
        }
        catch (Exception ex) {
            AppServices.logger.logError("sendGooglePlayComsumptionVerificationRequests", ex);
        }
        return new ServerRequest(75, "Google", sb, array, null, null, responseListener);
    }

    /**
     * The content is both sent and kept as payload, so case 68 can return it in its result.
     */
    public static ServerRequest createAndroidPurchaseVerification(final ResponseListener responseListener, final String content, final String signature) {
        return new ServerRequest(68, "User", new StringBuffer().append("cmd=androidPurchaseVerification3").append("&signature=").append(Utils.urlEncode(signature)).append("&content=").append(Utils.urlEncode(content)), null, content, null, responseListener);
    }

    public static ServerRequest createAmazonPurchaseVerification(final ResponseListener responseListener, final String amazonUser, final String requestId, final String sku, final String purchaseToken) {
        return new ServerRequest(70, "User", new StringBuffer().append("cmd=amazonPurchaseVerification").append("&amazonUser=").append(Utils.urlEncode(amazonUser)).append("&requestId=").append(Utils.urlEncode(requestId)).append("&sku=").append(Utils.urlEncode(sku)).append("&purchaseToken=").append(Utils.urlEncode(purchaseToken)), null, null, null, responseListener);
    }

    public static ServerRequest createPushRegistration(final ResponseListener responseListener, final String registrationId, final boolean enabled) {
        return new ServerRequest(69, "User", new StringBuffer().append("cmd=pushRegistration").append("&erg=" + (enabled ? "1" : "0")).append("&regId=").append(Utils.urlEncode(registrationId)), null, null, null, responseListener);
    }

    /**
     * Reroute from the current fix to the destinations from firstIndex on, with numbered
     * parameters restarting at 0. When withTraffic is set, an empty TileData goes as extra and
     * receives the traffic block during map loading. A previous route, when given, lends its
     * attributes and extras to the new Route payload.
     */
    public static ServerRequest createRerouteRequest(final Place place, final GpsFix gpsFix, final Vector destinations, final int firstIndex, final int routeMode, final int mapMode, final boolean withMaps, final boolean withTraffic, final String avoid, final boolean trafficSafety, final int smallMapCount, final int mainMapCount, final RouteCallback routeCallback, final boolean routeOption, final Route route) {
        final int size = destinations.size();
        final StringBuffer sb = new StringBuffer();
        final UserSettings preferences = Core.getInstance().preferences;
        sb.append("cmd=reroute12");
        sb.append("&compr=g");
        if (!withMaps) {
            sb.append("&nms=1");
        }
        if (preferences.isDemoMode()) {
            sb.append("&am=1");
        }
        sb.append("&mm=" + mapMode + "&fla=");
        sb.append(gpsFix.getLatitudeMicro());
        sb.append("&flo=");
        sb.append(gpsFix.getLongitudeMicro());
        sb.append("&dir=");
        sb.append(gpsFix.angleDelta);
        sb.append("&spd=");
        sb.append(AppServices.fastMath.toIntRounded(gpsFix.speed));
        sb.append("&prcsn=");
        sb.append(gpsFix.age);
        sb.append("&rm=");
        sb.append(routeMode);
        sb.append("&ndest=" + (size - firstIndex));
        TileData tileData;
        if (withTraffic) {
            sb.append("&tpv=10");
            sb.append("&tf=");
            sb.append(65535);
            tileData = new TileData(0L, 0, 65535, 0);
        }
        else {
            tileData = null;
        }
        int paramIndex = 0;
        for (int i = firstIndex; i < size; ++i) {
            final Place destination = (Place) destinations.elementAt(i);
            final GeoPoint position = destination.position;
            sb.append("&la" + paramIndex + "=");
            sb.append(position.getLatitudeMicro());
            sb.append("&lo" + paramIndex + "=");
            sb.append(position.getLongitudeMicro());
            final Address contactInfo = destination.contactInfo;
            if (contactInfo != null && contactInfo.getStreet() != null) {
                sb.append("&sn" + paramIndex + "=");
                sb.append(Utils.urlEncode(contactInfo.getStreet()));
            }
            ++paramIndex;
        }
        sb.append("&mcs=");
        sb.append(ServerRequest.mapCountLimit);
        sb.append("&nosm=");
        sb.append(smallMapCount);
        // The main map count is sent only when not 0, while the small map count is always sent.
        if (mainMapCount != 0) {
            sb.append("&nomm=");
            sb.append(mainMapCount);
        }
        if (avoid != null) {
            sb.append("&avoid=" + avoid);
        }
        if (trafficSafety) {
            sb.append("&ts=1");
        }
        if (preferences.isRightToLeft()) {
            sb.append("&fmt=");
            sb.append(Core.getInstance().settings.getString("configSoundFormatType"));
            sb.append("&voice=");
            sb.append(preferences.getLanguageTag());
        }
        sb.append("&mpv=3");
        return new ServerRequest(7, "Route", sb, null, new Route(place, destinations, routeMode, mapMode, firstIndex, avoid, trafficSafety, (route != null) ? route.attributes : null, (route != null) ? route.extras : null, routeOption, 0), tileData, routeCallback);
    }

    /**
     * Route request. A non -1 alternativeId makes it an alternative route request with no maps
     * (mcs=0), which needs a previous route for its timestamp unless altRoute is set. getAlt takes
     * precedence: with altRoute true the altId and timestamp are not sent.
     */
    public static ServerRequest createRouteRequest(final Place place, final GpsFix gpsFix, final Vector destinations, final int routeMode, final int mapMode, boolean withMaps, final boolean withTraffic, final boolean trafficSafety, boolean altRoute, final Route route, final long alternativeId, final RouteCallback routeCallback, final boolean routeOption, final int routeKind) {
        final int size = destinations.size();
        boolean alternative;
        if (alternativeId != -1L) {
            alternative = true;
        }
        else {
            alternative = false;
        }
        final UserSettings preferences = Core.getInstance().preferences;
        final StringBuffer sb = new StringBuffer();
        if (alternative) {
            sb.append("cmd=altroute");
        }
        else {
            sb.append("cmd=route");
        }
        // The version number completes the command name, giving cmd=route12 or cmd=altroute12.
        sb.append(12);
        sb.append("&compr=g");
        if (!withMaps) {
            sb.append("&nms=1");
        }
        if (preferences.isDemoMode()) {
            sb.append("&am=1");
        }
        if (altRoute) {
            sb.append("&getAlt=1");
        }
        else if (alternative) {
            sb.append("&altId=" + alternativeId);
            sb.append("&routeTimestamp=" + route.timestamp);
        }
        sb.append("&mm=" + mapMode + "&fla=");
        sb.append(gpsFix.getLatitudeMicro());
        sb.append("&flo=");
        sb.append(gpsFix.getLongitudeMicro());
        sb.append("&dir=");
        sb.append(gpsFix.angleDelta);
        sb.append("&spd=");
        sb.append(AppServices.fastMath.toIntRounded(gpsFix.speed));
        sb.append("&prcsn=");
        sb.append(gpsFix.age);
        sb.append("&rm=");
        sb.append(routeMode);
        sb.append("&ndest=" + size);
        if (trafficSafety) {
            sb.append("&ts=1");
        }
        TileData tileData;
        // Traffic is requested only when wanted and either the route kind is not 1 or the map mode
        // is 16.
        if (withTraffic && (routeKind != 1 || mapMode == 16)) {
            sb.append("&tpv=10");
            sb.append("&tf=");
            sb.append(65535);
            tileData = new TileData(0L, 0, 65535, 0);
        }
        else {
            tileData = null;
        }
        for (int i = 0; i < size; ++i) {
            final Place destination = (Place) destinations.elementAt(i);
            final GeoPoint position = destination.position;
            sb.append("&la" + i + "=");
            sb.append(position.getLatitudeMicro());
            sb.append("&lo" + i + "=");
            sb.append(position.getLongitudeMicro());
            if (destination.label != null) {
                sb.append("&ywpId" + i + "=");
                sb.append(Utils.urlEncode(destination.label));
            }
            final Address contactInfo = destination.contactInfo;
            if (contactInfo != null && contactInfo.getStreet() != null) {
                sb.append("&sn" + i + "=");
                sb.append(Utils.urlEncode(contactInfo.getStreet()));
            }
        }
        sb.append("&mcs=");
        sb.append(alternative ? 0 : ServerRequest.mapCountLimit);
        if (preferences.isRightToLeft()) {
            sb.append("&fmt=");
            sb.append(Core.getInstance().settings.getString("configSoundFormatType"));
            sb.append("&voice=");
            sb.append(preferences.getLanguageTag());
        }
        sb.append("&mpv=3");
        return new ServerRequest(6, "Route", sb, null, new Route(place, destinations, routeMode, mapMode, 0, null, trafficSafety, null, null, routeOption, routeKind), tileData, routeCallback);
    }

    /**
     * Service request with the current fix and the service's id and optional data.
     */
    public static ServerRequest createServiceRequest(final ServiceInfo serviceInfo, final GpsFix gpsFix, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=service2");
        sb.append("&id=" + Utils.urlEncode(serviceInfo.serviceId));
        if (serviceInfo.data != null) {
            sb.append("&data=" + Utils.urlEncode(serviceInfo.data));
        }
        // The direction is turned as (90 - angle) mod 360: 30 becomes 60, 100 becomes 350 and 180
        // becomes 270.
        sb.append("&la=" + gpsFix.getLatitudeMicro()).append("&lo=" + gpsFix.getLongitudeMicro()).append("&spd=" + AppServices.fastMath.toIntRounded(gpsFix.speed)).append("&dir=" + (gpsFix.angleDelta > 90 ? 450 - gpsFix.angleDelta : 90 - gpsFix.angleDelta)).append("&status=" + (int) gpsFix.status);
        return new ServerRequest(30, "User", sb, null, null, null, responseListener);
    }

    public static ServerRequest createSocialResetRequest(final ResponseListener responseListener, final int recipient) {
        return new ServerRequest(54, "User", new StringBuffer().append("cmd=socNetResetReq").append("&rec=" + 4), null, null, null, responseListener);
    }

    /**
     * Upgrade with a key; the payload string is kept on the request.
     */
    public static ServerRequest createUpgradeRequest(final String key, final ResponseListener responseListener, final String payload) {
        return new ServerRequest(19, "User", new StringBuffer().append("cmd=upgrade4&key=").append(Utils.urlEncode(key)), null, payload, null, responseListener);
    }

    /**
     * Subscription info: a product type of -1 omits the ppt parameter, and each store flag adds
     * its own parameter.
     */
    public static ServerRequest createSubscriptionInfoRequest(final int productType, final int iconSize, final boolean hybrid, final boolean androidMarket, final boolean appWorld, final boolean amazon, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=subscriptioninfo11");
        sb.append("&compr=g");
        sb.append("&is=");
        sb.append(iconSize);
        if (productType != -1) {
            sb.append("&ppt=");
            sb.append(productType);
        }
        final String subtitle = AppServices.config.getSubtitle();
        if (subtitle != null) {
            sb.append("&imei=");
            sb.append(Utils.urlEncode(subtitle));
        }
        final String locale = AppServices.config.getLocale();
        if (locale != null) {
            sb.append("&dmsisdn=");
            sb.append(Utils.urlEncode(locale));
        }
        if (hybrid) {
            sb.append("&hybrid=1");
        }
        if (androidMarket) {
            sb.append("&androidMarket=1");
        }
        if (appWorld) {
            sb.append("&bbAppWorld=1");
        }
        if (amazon) {
            sb.append("&amazon=1");
        }
        return new ServerRequest(16, "User", sb, null, null, null, responseListener);
    }

    /**
     * Destination sync. The body holds the category version, the catalog stamp, a null short
     * string, a null string, the text, the flag, a short count and each place in compact form. The
     * ywpId query parameters are appended inside the same loop, so query and body stay in step. A
     * writing failure leaves the body null; the Boolean payload comes back through parseConfig.
     */
    public static ServerRequest createDestSyncRequest(final boolean flag, final String text, final boolean payloadFlag, final Vector places, final int listHeight, final int iconSize, final int searchIconSize, final String serial, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        final int size = places.size();
        final int now = (int) (System.currentTimeMillis() / 1000L);
        sb.append("cmd=destSync23");
        sb.append("&compr=g");
        if (Core.getInstance().settings.getString("configBuildSuffix") != null && Core.getInstance().settings.getString("configBuildSuffix").length() > 0) {
            sb.append("&bs=");
            sb.append(Utils.urlEncode(Core.getInstance().settings.getString("configBuildSuffix")));
        }
        sb.append("&catH=" + PoiCategory.version);
        sb.append("&couH=" + Catalog.stamp);
        sb.append("&lh=").append(listHeight);
        sb.append("&is=").append(iconSize);
        sb.append("&lsIsz=").append(searchIconSize);
        final String author = AppServices.config.getAuthor();
        final String path = AppServices.config.getPath();
        if (author != null) {
            sb.append("&hmcc=" + Utils.urlEncode(author));
        }
        if (path != null) {
            sb.append("&hmnc=" + Utils.urlEncode(path));
        }
        final GpsFix lastFix = Core.getInstance().events.lastPosition;
        if (lastFix != null) {
            sb.append("&la=" + lastFix.getLatitudeMicro());
            sb.append("&lo=" + lastFix.getLongitudeMicro());
        }
        if (serial != null) {
            sb.append("&bb10Serial=" + serial);
            final String subtitle = AppServices.config.getSubtitle();
            if (subtitle != null) {
                sb.append("&imei=");
                sb.append(Utils.urlEncode(subtitle));
            }
        }
        byte[] array = null;
        try {
            final ProtocolWriter protocolWriter = new ProtocolWriter();
            protocolWriter.writeInt(PoiCategory.version);
            protocolWriter.writeInt(Catalog.stamp);
            protocolWriter.writeShortString(null);
            protocolWriter.writeString((String) null);
            protocolWriter.writeString(text);
            protocolWriter.writeBoolean(flag);
            protocolWriter.writeShort(size);
            for (int i = 0; i < size; ++i) {
                final Place place = (Place) places.elementAt(i);
                if (place.label != null) {
                    sb.append("&ywpId" + i + "=");
                    sb.append(Utils.urlEncode(place.label));
                }
                place.writeCompact(protocolWriter, now, false);
            }
            array = protocolWriter.toByteArray();
            protocolWriter.close();
        }
        catch (Exception ex) {
            AppServices.logger.logError("sendSynchronizationRequest", ex);
        }
        AppServices.logger.log("Sending SynchReq");
        // Type 5 is answered by parseConfig.
        return new ServerRequest(5, "User", sb, array, new Boolean(payloadFlag), null, responseListener);
    }

    /**
     * Test account request through the private constructor with the current connection settings,
     * so no user parameters are added.
     */
    public static ServerRequest createTestAccountRequest(final boolean flag, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=testaccount");
        sb.append("&version=");
        sb.append(Core.getInstance().settings.getString("configDeviceType"));
        sb.append("_");
        sb.append(Utils.urlEncode(Core.getInstance().getVersionString()));
        if (AppServices.config.getVersion() != null) {
            sb.append("&pm=");
            sb.append(Utils.urlEncode(AppServices.config.getVersion()));
        }
        sb.append("&bt=");
        sb.append(Core.getInstance().settings.getString("configBuildType"));
        if (Core.getInstance().settings.getString("configBuildSuffix") != null) {
            sb.append("&bs=");
            sb.append(Utils.urlEncode(Core.getInstance().settings.getString("configBuildSuffix")));
        }
        final String subtitle = AppServices.config.getSubtitle();
        if (subtitle != null) {
            sb.append("&imei=");
            sb.append(Utils.urlEncode(subtitle));
        }
        final String locale = AppServices.config.getLocale();
        if (locale != null) {
            sb.append("&dmsisdn=");
            sb.append(Utils.urlEncode(locale));
        }
        sb.append("&lang=");
        sb.append(Core.getInstance().preferences.getLanguageCode());
        if (Core.getInstance().preferences.isImperialUnits()) {
            sb.append("&impu=true");
        }
        return new ServerRequest(21, "User", sb, null, null, null, responseListener, false, Core.getInstance().preferences.fontSize, Core.getInstance().preferences.nightColors);
    }

    /**
     * Returns a locator task instead of a server request when Utils.canUseService allows it.
     * Otherwise it builds a type 32 request whose payload is the zoom read back by parseTiles.
     */
    public static Cancellable createTilesRequest(final GeoPoint geoPoint, final float zoom, final int width, final int height, final boolean hires, final Vector mapTypes, final Vector cachedTiles, final boolean followMode, final float speed, final String ywpId, final ResponseListener responseListener) {
        Cancellable cancellable;
        if (Utils.canUseService()) {
            cancellable = AppServices.locator.layoutItem(geoPoint, zoom, width, height, mapTypes, responseListener);
        }
        else {
            // The activity time is refreshed before and after building the query so delayed
            // requests in submit see tile activity at once.
            ServerRequest.lastActivityTime = System.currentTimeMillis();
            final StringBuffer sb = new StringBuffer(200);
            sb.append("cmd=tiles3&if=png");
            sb.append("&la=");
            sb.append(geoPoint.getLatitudeMicro());
            sb.append("&lo=");
            sb.append(geoPoint.getLongitudeMicro());
            sb.append("&z=");
            // Zoom is sent multiplied by 100 and truncated, so 12.345 becomes 1234.
            sb.append((int) (100.0f * zoom));
            if (hires) {
                sb.append("&hires=1");
            }
            sb.append("&w=");
            sb.append(width);
            sb.append("&h=");
            sb.append(height);
            if (followMode) {
                sb.append("&cfm=1&spd=");
                sb.append(AppServices.fastMath.toIntRounded(speed));
            }
            sb.append("&type=" + Core.getInstance().preferences.recentLimit);
            if (mapTypes != null) {
                sb.append("&mt=");
                for (int i = 0; i < mapTypes.size(); ++i) {
                    if (i != 0) {
                        sb.append("_");
                    }
                    sb.append(mapTypes.elementAt(i));
                }
            }
            // Cached tiles are joined as x,y,stamp with underscores; an element that is not a
            // GridPoint leaves an empty slot, as in 1,2,5__3,4,6.
            if (cachedTiles != null) {
                sb.append("&ct=");
                for (int j = 0; j < cachedTiles.size(); ++j) {
                    if (j != 0) {
                        sb.append("_");
                    }
                    final Object element = cachedTiles.elementAt(j);
                    if (element instanceof GridPoint) {
                        final GridPoint gridPoint = (GridPoint) element;
                        sb.append(gridPoint.getX() + "," + gridPoint.getY() + "," + gridPoint.getStamp());
                    }
                }
            }
            if (ywpId != null) {
                sb.append("&ywpId=");
                sb.append(Utils.urlEncode(ywpId));
            }
            ServerRequest.lastActivityTime = System.currentTimeMillis();
            cancellable = new ServerRequest(32, "Map", sb, null, new Float(zoom), mapTypes, responseListener);
        }
        return cancellable;
    }

    /**
     * Asks details only for messages still missing a long description. The count is written before
     * the ids, each prefixed with a comma, so two such messages with ids 17 and 42 give
     * ids=2,17,42.
     */
    public static ServerRequest createDetailsRequest(final Vector messages, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer().append("type=details2").append("&ids=");
        final StringBuffer ids = new StringBuffer();
        int count = 0;
        for (int i = 0; i < messages.size(); ++i) {
            final Object element = messages.elementAt(i);
            if (element instanceof TrafficMessage) {
                final TrafficMessage trafficMessage = (TrafficMessage) element;
                if (trafficMessage.longDescription == null) {
                    ids.append(",");
                    ids.append(trafficMessage.messageId);
                    ++count;
                }
            }
        }
        sb.append(count).append(ids.toString());
        return new ServerRequest(11, "Traffic", sb, null, null, null, responseListener);
    }

    /**
     * Traffic request either for a bounding box with zoom or for a route position with its
     * timestamp. tileData is needed in both cases for the flags and mode, and it is the payload
     * filled by case 10, with the route as extra.
     */
    public static ServerRequest createTrafficRequest(final TileData tileData, final BoundingBox boundingBox, final Route route, final float zoom, final String avoid, final int routeUpdate, final int iconSize, final boolean hires, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("type=traffic10");
        sb.append("&compr=g");
        if (boundingBox != null) {
            sb.append("&mila=");
            sb.append(GeoPoint.toMicro(boundingBox.minLongitude));
            sb.append("&milo=");
            sb.append(GeoPoint.toMicro(boundingBox.minLatitude));
            sb.append("&mala=");
            sb.append(GeoPoint.toMicro(boundingBox.maxLongitude));
            sb.append("&malo=");
            sb.append(GeoPoint.toMicro(boundingBox.maxLatitude));
            sb.append("&z=");
            sb.append((int) (100.0f * zoom));
        }
        else {
            sb.append("&sp=");
            sb.append(tileData.index);
            sb.append("&routeTimestamp=");
            sb.append(tileData.routeId);
            if (routeUpdate != -1) {
                sb.append("&ntru=");
                sb.append(routeUpdate);
            }
            if (avoid != null) {
                sb.append("&avoid=");
                sb.append(avoid);
            }
        }
        // These parameters come from tileData in both branches.
        sb.append("&tf=");
        sb.append(tileData.getFlags());
        sb.append("&stf=");
        sb.append(tileData.getMode());
        sb.append("&is=");
        sb.append(iconSize);
        if (hires) {
            sb.append("&hires=1");
        }
        return new ServerRequest(10, "Traffic", sb, null, tileData, route, responseListener);
    }

    /**
     * Sends a place to a recipient. Vehicle fields, distance and follow flag are sent only when a
     * fix is given; the body is a short count of 1 followed by the place in compact form.
     */
    public static ServerRequest createTransferDestSend(final ResponseListener responseListener, final Place place, final GpsFix gpsFix, final String eta, final String to, final String message, final int distance, final int nspi, final boolean follow, final String sender) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=transferDestSend4&to=");
        sb.append(Utils.urlEncode(to));
        sb.append("&msg=");
        sb.append(Utils.urlEncode(message));
        if (place.label != null) {
            sb.append("&ywpId=");
            sb.append(Utils.urlEncode(place.label));
        }
        if (gpsFix != null) {
            sb.append("&vla=" + gpsFix.getLatitudeMicro());
            sb.append("&vlo=" + gpsFix.getLongitudeMicro());
            sb.append("&dir=" + gpsFix.angleFromEast());
            sb.append("&spd=" + AppServices.fastMath.toIntRounded(gpsFix.speed));
            sb.append("&eta=" + Utils.urlEncode(eta));
            sb.append("&dist=" + distance);
            sb.append("&nspi=" + nspi);
            if (follow) {
                sb.append("&flw=1");
            }
        }
        if (sender != null) {
            sb.append("&snd=");
            sb.append(Utils.urlEncode(sender));
        }
        byte[] array = null;
        try {
            final ProtocolWriter protocolWriter = new ProtocolWriter();
            protocolWriter.writeShort(1);
            place.writeCompact(protocolWriter, 0, false);
            array = protocolWriter.toByteArray();
            protocolWriter.close();
        }
        catch (Exception ex) {
            AppServices.logger.logError("sendTransferDestSend", ex);
        }
        return new ServerRequest(24, "User", sb, array, null, null, responseListener);
    }

    /**
     * The same request without a vehicle position, which drops all vehicle fields.
     */
    public static ServerRequest createSendDestination(final ResponseListener responseListener, final Place place, final String to, final String message) {
        return createTransferDestSend(responseListener, place, null, null, to, message, 0, 0, false, null);
    }

    /**
     * Trip report upload. The body carries times in seconds, distance, status, comment, speeds,
     * start and end positions, an optional destination and the track; a writing failure leaves the
     * body null. The query is set only after the body.
     */
    public static ServerRequest createTripReportUpload(final RouteTrack routeTrack, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        byte[] array = null;
        try {
            final ProtocolWriter protocolWriter = new ProtocolWriter();
            protocolWriter.writeInt(Utils.currentTimeSeconds());
            protocolWriter.writeInt(0);
            protocolWriter.writeInt(routeTrack.tripType);
            protocolWriter.writeInt((int) routeTrack.getDistance());
            protocolWriter.writeInt((int) (routeTrack.startTime / 1000L));
            protocolWriter.writeInt(routeTrack.duration);
            protocolWriter.writeByte((byte) routeTrack.status);
            protocolWriter.writeShortString(routeTrack.comment);
            protocolWriter.writeShort(0);
            // Maximum speed is sent in tenths, rounded, so 23.46 becomes 235.
            protocolWriter.writeShort(AppServices.fastMath.toIntRounded(routeTrack.maxSpeed * 10.0f));
            protocolWriter.writeInt(AppServices.fastMath.toIntRounded(routeTrack.getAverageSpeed()));
            protocolWriter.writeInt(routeTrack.startX);
            protocolWriter.writeInt(routeTrack.startY);
            protocolWriter.writeInt(routeTrack.endPosition.getLatitudeMicro());
            protocolWriter.writeInt(routeTrack.endPosition.getLongitudeMicro());
            protocolWriter.writeInt((int) (routeTrack.endTime / 1000L));
            final Place destination = routeTrack.destination;
            protocolWriter.writeBoolean(destination != null);
            if (destination != null) {
                final Address contactInfo = destination.contactInfo;
                final GeoPoint position = destination.position;
                protocolWriter.writeString(destination.getName());
                protocolWriter.writeBoolean(contactInfo != null);
                if (contactInfo != null) {
                    contactInfo.writeStrings(protocolWriter);
                }
                protocolWriter.writeInt(position == null ? 0 : position.getLatitudeMicro());
                protocolWriter.writeInt(position != null ? position.getLongitudeMicro() : 0);
            }
            routeTrack.writeTrack(protocolWriter);
            array = protocolWriter.toByteArray();
            protocolWriter.close();
        }
        catch (Exception ex) {
            AppServices.logger.logError("sendSynchronizationRequest", ex);
        }
        sb.append("cmd=tripReport6");
        return new ServerRequest(26, "User", sb, array, null, null, responseListener);
    }

    public static ServerRequest createUpdateTripReport(final int tripId, final int tripType, final String comment, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=updateTripReport6");
        sb.append("&tripId=").append(tripId);
        sb.append("&tripType=").append(tripType);
        sb.append("&comment=").append(Utils.urlEncode(comment));
        return new ServerRequest(63, "User", sb, null, null, null, responseListener);
    }

    /**
     * Weather request at a position; the position is the payload returned in slot 1 of
     * parseWeather's callbacks.
     */
    public static ServerRequest createWeatherRequest(final GeoPoint geoPoint, final int unused, final int width, final int height, final int color, final boolean flag, final boolean flag2, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("type=weather&la=");
        sb.append(geoPoint.getLatitudeMicro());
        sb.append("&lo=");
        sb.append(geoPoint.getLongitudeMicro());
        sb.append("&pt=");
        sb.append(5);
        sb.append("&iw=");
        sb.append(width);
        sb.append("&th=");
        sb.append(height);
        sb.append("&if=png");
        sb.append("&fg=");
        sb.append(Integer.toHexString(color));
        if (Core.getInstance().preferences.isImperialUnits()) {
            sb.append("&ukn=1");
        }
        if (Core.getInstance().settings.getString("configDefaultCountry").equals("usa")) {
            sb.append("&uf=1");
        }
        sb.append("&is=2");
        return new ServerRequest(31, "Traffic", sb, null, geoPoint, null, responseListener);
    }

    /**
     * POI lookup: each non-null MenuPage field becomes its own parameter, and the page is the
     * payload filled in place by case 17.
     */
    public static ServerRequest createPoiLookup(final MenuPage menuPage, final int unused, final int iconSize, final ResponseListener responseListener) {
        final StringBuffer sb = new StringBuffer();
        sb.append("cmd=ywp11&iif=png&isz=");
        sb.append(iconSize);
        sb.append("&compr=g");
        sb.append("&type=");
        sb.append(menuPage.type);
        sb.append("&provider=");
        sb.append(menuPage.provider);
        if (menuPage.id != null) {
            sb.append("&country=");
            sb.append(Utils.urlEncode(menuPage.id));
        }
        if (menuPage.logo != null) {
            sb.append("&activity=");
            sb.append(Utils.urlEncode(menuPage.logo));
        }
        if (menuPage.name != null) {
            sb.append("&name=");
            sb.append(Utils.urlEncode(menuPage.name));
        }
        if (menuPage.category != null) {
            sb.append("&name2=");
            sb.append(Utils.urlEncode(menuPage.category));
        }
        if (menuPage.url != null) {
            sb.append("&city=");
            sb.append(Utils.urlEncode(menuPage.url));
        }
        if (menuPage.iconUrl != null) {
            sb.append("&postalCode=");
            sb.append(Utils.urlEncode(menuPage.iconUrl));
        }
        if (menuPage.color != null) {
            sb.append("&street=");
            sb.append(Utils.urlEncode(menuPage.color));
        }
        if (menuPage.themeColor != null) {
            sb.append("&number=");
            sb.append(Utils.urlEncode(menuPage.themeColor));
        }
        if (menuPage.location != null) {
            sb.append("&la=");
            sb.append(menuPage.location.getLatitudeMicro());
            sb.append("&lo=");
            sb.append(menuPage.location.getLongitudeMicro());
        }
        if (menuPage.parentId != null) {
            sb.append("&qualifier=");
            sb.append(Utils.urlEncode(menuPage.parentId));
        }
        if (menuPage.owner != null) {
            sb.append("&es=");
            sb.append(Utils.urlEncode(menuPage.owner));
        }
        return new ServerRequest(17, "Lookup", sb, null, menuPage, null, responseListener);
    }

    /**
     * Errors sent to a request that is its own listener are dropped.
     */
    @Override
    public final void onRequestError(final ServerRequest serverRequest, final int requestType, final byte code, final Object data) {
    }

    /**
     * Reports an error code for this request to its listener.
     */
    public final void notifyError(final byte code) {
        this.listener.onRequestError(this, this.type, code, null);
    }

    @Override
    public final void onResultReceived(final ServerRequest serverRequest, final int requestType, final Object data) {
        // A completed registration retries this request
        if (requestType == 12) {
            // The pending registration handle is cleared and the cancelled flag reset before the
            // retry; submit then runs on the calling thread, not on a new one.
            Core.getInstance().network.setPendingHandle((ServerRequest) null);
            AppServices.logger.log("[Loader. deliverData()] New deliver data retrying request " + this.type);
            this.cancelled = false;
            this.submit();
        }
    }

    private static Vector readReceivedItems(final CountingDataInputStream in) {
        final short count = in.readShort();
        final Vector vector = new Vector();
        for (int i = 0; i < count; ++i) {
            final String sender = in.readString();
            final String message = in.readShortString();
            final Place place = new Place(in, 0, 6);
            place.editable = false;
            place.category = 6;
            place.area = "@@received";
            place.senderName = sender;
            place.senderMessage = message;
            vector.addElement(place);
        }
        return vector;
    }

    /**
     * Reads an int length and then that many bytes; a length of 0 or less returns null without
     * reading further.
     */
    private byte[] readBytes(final CountingDataInputStream in, final boolean track) {
        final int length = in.readInt();
        byte[] array;
        if (length > 0) {
            array = this.readBytesOfLength(in, length);
            if (track) {
                final Codec codec = AppServices.codec;
            }
        }
        else {
            array = null;
        }
        return array;
    }

    /**
     * Reads up to length bytes, growing the buffer from at most 1024 bytes as data arrives and
     * reading at most 1024 per call. For length 3000 the buffer grows 1024, 2048, 3000.
     * Cancellation or end of stream stops early without an error, so the returned array may be
     * only partly filled.
     */
    private byte[] readBytesOfLength(final CountingDataInputStream in, final int length) {
        byte[] array = null;
        if (length > 0) {
            array = new byte[Math.min(length, 1024)];
            int offset = 0;
            while (offset < length && !this.cancelled) {
                if (offset == array.length) {
                    array = growBuffer(array, length);
                }
                final int count = in.read(array, offset, Math.min(1024, array.length - offset));
                if (count < 0) {
                    break;
                }
                offset += count;
            }
        }
        return array;
    }

    /**
     * Unlike readBytesOfLength this either returns exactly length bytes or throws: a negative
     * length gives IOException and an early end gives EOFException. A length of 0 returns an empty
     * array.
     */
    private static byte[] readFullPayload(final CountingDataInputStream in, final int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        byte[] array = new byte[Math.min(length, 1024)];
        int offset = 0;
        while (offset < length) {
            if (offset == array.length) {
                array = growBuffer(array, length);
            }
            final int count = in.read(array, offset, array.length - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
        }
        return array;
    }

    /**
     * Doubles the buffer up to the limit, computed in long so a large array cannot overflow int;
     * 1024 with limit 1500 becomes 1500.
     */
    private static byte[] growBuffer(final byte[] array, final int limit) {
        final byte[] grown = new byte[(int) Math.min((long) limit, array.length * 2L)];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /**
     * Reads the route maps after a route or map completion reply. Six shorts describe the range;
     * nothing follows when every map is reused and none is missing. Maps from firstMapIndex up to
     * min(total - reused - 1, last) are read first, then missing maps from total - missing up to
     * last. With total 20, reused 5, missing 3, first 0 and last 19, maps 0 to 14 come first, then
     * 17 to 19.
     */
    private void receiveMaps(final CountingDataInputStream in, final Route route, final boolean continuation, final TileData tileData, final RouteCallback routeCallback) throws IOException {
        final SoundOutput buffer = AppServices.buffer;
        int firstMapIndex = in.readShort();
        final short lastMapIndex = in.readShort();
        final short totalNumberOfMaps = in.readShort();
        final short numberOfReusedMaps = in.readShort();
        final short numberOfMissingMaps = in.readShort();
        final short mapsPerBlock = in.readShort();
        int received = 0;
        this.trackRequest("loadMaps 1");
        // Only a first reply announces the load; a continuation has already done so.
        if (!continuation) {
            routeCallback.onRouteLoad(route, totalNumberOfMaps, numberOfReusedMaps, numberOfMissingMaps);
        }
        AppServices.logger.log("Start receiving maps: firstMapIndex=" + firstMapIndex + " lastMapIndex=" + lastMapIndex + " totalNumberOfMaps=" + totalNumberOfMaps + " numberOfReusedMaps=" + numberOfReusedMaps + " numberOfMissingMaps=" + numberOfMissingMaps);
        if (totalNumberOfMaps != numberOfReusedMaps || numberOfMissingMaps != 0) {
            // When no map range is sent and none is missing, only the optional traffic block
            // follows.
            if (lastMapIndex != -1 || numberOfMissingMaps != 0) {
                boolean firstMap = !continuation;
                CountingDataInputStream stream = in;
                for (; firstMapIndex < totalNumberOfMaps - numberOfReusedMaps && firstMapIndex <= lastMapIndex; firstMapIndex++) {
                    final Config config = AppServices.config;
                    // After the first block of maps the rest of the stream is transformed
                    if (received == mapsPerBlock) {
                        stream = AppServices.config.transform(stream);
                    }
                    final TileContent vectorMap = new TileContent(stream);
                    // A cancelled request stops after reading a map but before delivering it.
                    if (this.cancelled) {
                        return;
                    }
                    received++;
                    boolean interested;
                    // The traffic block sits right after the first map of the first loop, so
                    // tileData must be read there before the next map. With mapsPerBlock 3, maps
                    // one to three come from the raw stream and the rest through the transformed
                    // one.
                    if (firstMap) {
                        interested = routeCallback.onMapReceived(route, vectorMap, firstMapIndex, numberOfReusedMaps, numberOfMissingMaps);
                        if (tileData != null) {
                            tileData.readFrom(stream, false);
                            routeCallback.onResultReceived(this, 10, new Object[] { route, tileData });
                        }
                        // After the first map the thread priority is lowered so the remaining maps
                        // load in the background.
                        this.setThreadPriority(2);
                        firstMap = false;
                    }
                    else {
                        interested = routeCallback.onMapReceived(route, vectorMap, firstMapIndex, numberOfReusedMaps, numberOfMissingMaps);
                    }
                    // A false answer from the callback ends the read at once and the rest of the
                    // stream is left unread.
                    if (!interested) {
                        AppServices.logger.logWarning("Route guider no longer interested in vector maps.");
                        return;
                    }
                    final Config configAfter = AppServices.config;
                }
                this.trackRequest("loadMaps 2");
                for (int index = totalNumberOfMaps - numberOfMissingMaps; index <= lastMapIndex; index++) {
                    final Config config = AppServices.config;
                    if (received == mapsPerBlock) {
                        stream = AppServices.config.transform(stream);
                    }
                    final TileContent vectorMap = new TileContent(stream);
                    if (this.cancelled) {
                        return;
                    }
                    received++;
                    boolean interested;
                    if (firstMap) {
                        interested = routeCallback.onMapReceived(route, vectorMap, index, numberOfReusedMaps, numberOfMissingMaps);
                        this.setThreadPriority(2);
                        firstMap = false;
                    }
                    else {
                        interested = routeCallback.onMapReceived(route, vectorMap, index, numberOfReusedMaps, numberOfMissingMaps);
                    }
                    if (!interested) {
                        AppServices.logger.logWarning("Route guider no longer interested in vector maps.");
                        return;
                    }
                    final Config configAfter = AppServices.config;
                }
                return;
            }
            if (tileData != null) {
                tileData.readFrom(in, false);
                routeCallback.onResultReceived(this, 10, new Object[] { route, tileData });
            }
        }
    }

    /**
     * Milliseconds since the last request finished, or -1 while any request is active or before
     * any has finished.
     */
    public static long getIdleTime() {
        long idleTime;
        synchronized (ServerRequest.activeRequests) {
            if (ServerRequest.idleSince != 0L && ServerRequest.activeRequests.size() == 0) {
                idleTime = System.currentTimeMillis() - ServerRequest.idleSince;
            }
            else {
                idleTime = -1L;
            }
        }
        return idleTime;
    }

    /**
     * A null state marks this request finished: it stamps the idle time and leaves the active
     * table. Any other state registers or relabels it, which also makes submit treat a type 32
     * request as tile activity.
     */
    public final void trackRequest(final String state) {
        if (state == null) {
            ServerRequest.idleSince = System.currentTimeMillis();
            synchronized (ServerRequest.activeRequests) {
                ServerRequest.activeRequests.remove(this);
            }
        }
        else {
            synchronized (ServerRequest.activeRequests) {
                ServerRequest.activeRequests.put(this, state);
            }
        }
    }

    /**
     * Null until buildUrl has run.
     */
    public final String getFullUrl() {
        return this.fullUrl;
    }

    public final void markCancelled(final boolean flag) {
        this.cancelled = true;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Opposite of isCancelled.
     */
    public final boolean isActive() {
        return !this.cancelled;
    }

    public final boolean isTimedOut() {
        return this.timedOut;
    }

    /**
     * Builds the final address from baseUrl. With user parameters it adds language, message
     * version and the user, formed from the license key without its first two characters followed
     * by the user code. Then "?" or "&" is chosen by whether a "?" (code 63) is already present,
     * and enc=utf8&uh=1 is appended; base URLs from the constructors always hold "?", so "&" is
     * used unless setBaseUrl changed it.
     */
    public final void buildUrl() {
        if (this.appendUserParams) {
            this.fullUrl = new StringBuffer(this.baseUrl).append("&lang=").append(Core.getInstance().preferences.getLanguageCode()).append("&mid=").append(ServerRequest.messageVersion).append("&user=").append(Core.getInstance().network.licenseKey.substring(2)).append(Core.getInstance().network.userCode).toString();
        }
        else {
            this.fullUrl = this.baseUrl;
        }
        this.fullUrl += ((this.fullUrl.indexOf(63) == -1) ? "?" : "&");
        this.fullUrl += "enc=utf8&uh=1";
    }

    public final void disableUserParams(final boolean flag) {
        this.appendUserParams = false;
    }

    /**
     * A new base URL only takes effect in fullUrl after buildUrl runs again.
     */
    public final void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Must be set before parseResponse, which reads only from this stream.
     */
    public final void setReader(final CountingDataInputStream reader) {
        this.reader = reader;
    }

    public final ResponseListener getListener() {
        return this.listener;
    }

    public final void setListener(final ResponseListener responseListener) {
        this.listener = responseListener;
    }

    /**
     * Clears the listener; cancel checks for null before notifying.
     */
    public final void detachListener(final ResponseListener responseListener) {
        this.listener = null;
    }

    /**
     * Marks the request cancelled, passes it to AppServices.config.setFilter and tells the
     * listener with -10 when timed out or -13 otherwise.
     */
    @Override
    public final void cancel() {
        AppServices.logger.log("Loader.cancelRequest");
        this.cancelled = true;
        AppServices.config.setFilter(this);
        if (this.listener != null) {
            this.listener.onRequestError(this, this.type, this.timedOut ? ((byte) (-10)) : ((byte) (-13)), null);
        }
    }

    public final boolean isHostChanged() {
        return this.hostChanged;
    }

    public final boolean isPaused() {
        return this.paused;
    }

    /**
     * Switches host only for codes 0, -10 or -3 caused by an IOException, and only when the
     * primary and fallback hosts differ. It toggles the shared fallback flag in either direction,
     * forces a new name lookup and marks this request; the result tells whether a switch happened.
     */
    public final boolean switchHostOnError(final Throwable t, final byte code) {
        boolean hostChanged = true;
        final String serverHost = getServerHost();
        final String fallbackServerHost = getFallbackServerHost();
        if ((code != 0 && code != -10 && code != -3) || !(t instanceof IOException) || serverHost.equals(fallbackServerHost)) {
            hostChanged = false;
        }
        else {
            if (ServerRequest.useFallbackHost) {
                AppServices.logger.log("Host URL changed to normal: " + serverHost);
                ServerRequest.useFallbackHost = false;
            }
            else {
                AppServices.logger.log("Host URL changed to fallback: " + fallbackServerHost);
                ServerRequest.useFallbackHost = true;
            }
            ServerRequest.hostResolved = false;
            this.hostChanged = true;
        }
        return hostChanged;
    }

    public final int getConnectionType() {
        return this.connectionType;
    }

    /**
     * The alternative server preference picks the alternative host keys for both the primary and
     * fallback hosts.
     */
    private static String getServerHost() {
        final boolean altServer = Core.getInstance().preferences.hasAltServer;
        return Core.getInstance().settings.getString(altServer ? "configAlternativeServerHost" : "configServerHost");
    }

    private static String getFallbackServerHost() {
        final boolean altServer = Core.getInstance().preferences.hasAltServer;
        return Core.getInstance().settings.getString(altServer ? "configAlternativeFallbackServerHost" : "configFallbackServerHost");
    }

    /**
     * A stored resolved address in preferences.serverUrl takes precedence over the host names
     * whenever it is non-empty.
     */
    public static String getActiveServerHost() {
        return (Core.getInstance().preferences.serverUrl != null && !Core.getInstance().preferences.serverUrl.isEmpty()) ? Core.getInstance().preferences.serverUrl : (ServerRequest.useFallbackHost ? getFallbackServerHost() : getServerHost());
    }

    /**
     * Resolves the current host name once and stores its address string in the preferences; a
     * failed lookup is ignored and leaves hostResolved false so the next call tries again.
     */
    public final String getServerUrl() {
        if (!ServerRequest.hostResolved) {
            try {
                final InetAddress byName = InetAddress.getByName(ServerRequest.useFallbackHost ? getFallbackServerHost() : getServerHost());
                if (byName != null) {
                    Core.getInstance().preferences.serverUrl = byName.getHostAddress();
                    Core.getInstance().preferences.scheduleSave();
                    ServerRequest.hostResolved = true;
                }
            }
            catch (Exception ex) {}
        }
        final int type = this.type;
        final String activeServerHost = getActiveServerHost();
        this.usingFallback = ServerRequest.useFallbackHost;
        final int port;
        if (this.useAltPort) {
            port = Core.getInstance().settings.getInt("configAltServerPort");
        }
        else {
            port = Core.getInstance().settings.getInt("configServerPort");
        }
        return (this.connectionType == 1) ? ("socket://" + activeServerHost + ":" + port) : ("http://" + activeServerHost + ((port == 80) ? "" : (":" + port)));
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final void setRetryCount(final int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Removes the element at position 0 under the list lock and rewrites the stored copy; a save
     * failure is only logged.
     */
    public static void deleteMessage(final int index) {
        synchronized (ServerRequest.pendingMessages) {
            for (int i = 0; i <= 0; ++i) {
                ServerRequest.pendingMessages.removeElementAt(0);
            }
            try {
                saveMessages();
            }
            catch (Exception ex) {
                AppServices.logger.logError("deleteMessages", ex);
            }
        }
    }

    /**
     * Writes the pending messages under key 7: an int version, a short count, then per message its
     * type byte, a zero byte, title and text. Both callers hold the pendingMessages lock while it
     * runs.
     */
    private static void saveMessages() throws IOException {
        final ProtocolWriter protocolWriter = new ProtocolWriter();
        final int size = ServerRequest.pendingMessages.size();
        protocolWriter.writeInt(ServerRequest.messageVersion);
        protocolWriter.writeShort(size);
        for (int i = 0; i < size; ++i) {
            final ServerMessage serverMessage = (ServerMessage) ServerRequest.pendingMessages.elementAt(i);
            protocolWriter.write(serverMessage.type);
            protocolWriter.write(0);
            protocolWriter.writeShortString(serverMessage.title);
            protocolWriter.writeShortString(serverMessage.text);
            // Only type 4 messages store their two buttons, each as a pair of strings or a single
            // null string when absent.
            if (serverMessage.type == 4) {
                if (serverMessage.primaryButton != null) {
                    protocolWriter.writeString(serverMessage.primaryButton[0]);
                    protocolWriter.writeString(serverMessage.primaryButton[1]);
                }
                else {
                    protocolWriter.writeString((String) null);
                }
                if (serverMessage.secondaryButton != null) {
                    protocolWriter.writeString(serverMessage.secondaryButton[0]);
                    protocolWriter.writeString(serverMessage.secondaryButton[1]);
                }
                else {
                    protocolWriter.writeString((String) null);
                }
            }
        }
        ByteStore.store(7, protocolWriter.toByteArray(), true);
        protocolWriter.close();
    }

    /**
     * setPriority can throw at runtime, for example SecurityException, so any Throwable is caught
     * and logged rather than ending the map load.
     */
    private void setThreadPriority(final int priority) {
        try {
            this.setPriority(2);
        }
        catch (Throwable t) {
            AppServices.logger.logError("RouteLoader.setThreadPrio:", t);
        }
    }

    public final int getBaseUrlLength() {
        return this.baseUrl.length();
    }

    /**
     * -1 means no body, which keeps it apart from an empty body of length 0.
     */
    public final int getBodyLength() {
        return (this.body == null) ? -1 : this.body.length;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

}
