/*
 * Keeps the navigation client's user settings in one shared instance and moves them to and from a
 * versioned binary record. The constructor sets the defaults. loadPreferences then fills the
 * locale fields and the placeholder vectors from the core settings, and loadSettings overwrites
 * fields from a stored record whose header names its format version. Changes are persisted through
 * scheduleSave, which asks the core telemetry scheduler for a delayed callback; onEvent then runs
 * saveNow, which writes the fields in the order loadSettings reads them. The feature bits passed
 * to setFeatures and the demo-mode flag decide what many of the getters return and which setters
 * take effect.
 */
package se.pridatra.gps;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Address;
import se.pridatra.model.Catalog;
import se.pridatra.model.DestinationHistory;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Identity;
import se.pridatra.model.MapCache;
import se.pridatra.model.MapType;
import se.pridatra.model.Place;
import se.pridatra.model.RecentDestinations;
import se.pridatra.core.request.ClientCallback;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.ByteStore;
import se.pridatra.util.Utils;

/**
 * One settings object shared across the process. It implements ClientCallback so the scheduler can
 * call it back for the delayed save. Most fields are public and are read or written directly by
 * other code. The private fields go through accessors that apply the feature-bit and demo-mode
 * rules.
 */
public final class UserSettings implements ClientCallback {
    /**
     * Created in the static initializer, so getInstance never returns null and no lazy creation is
     * needed.
     */
    private static UserSettings instance;
    public boolean vibrate;
    public boolean quietMode;
    public boolean keepScreenOn;
    private boolean imperialUnits;
    private boolean time12h;
    private boolean dayMode;
    public boolean highContrast;
    private boolean trafficEnabled;
    private boolean compassEnabled;
    public int brightness;
    public boolean autoRoute;
    public int volume;
    public String profileName;
    public byte mapType;
    public byte displayMode;
    public boolean routeAvoidTolls;
    public boolean routeAvoidHighways;
    public byte waypointMode;
    /**
     * Raw bit mask last passed to setFeatures. The has... flags below are derived from it, and
     * saveNow stores the mask itself.
     */
    public long features;
    private boolean speedCameraWarning;
    public boolean ttsEnabled;
    private boolean voiceEnabledFlag;
    private boolean ttsEnabledFlag;
    public boolean showLanes;
    public boolean showJunctions;
    private boolean demoMode;
    public boolean showMap;
    public boolean showRoadNames;
    public boolean showPoi;
    public boolean showSpeedLimit;
    public boolean showTurnArrows;
    public boolean showAltRoutes;
    public boolean nightColors;
    public boolean showHints;
    public byte zoomLevel;
    public boolean debugLogging;
    public boolean voiceGuidance;
    public int fontSize;
    private int primaryThreshold;
    private int secondaryThreshold;
    public boolean speedAlerts;
    private boolean speedAlertsFlag;
    public boolean showTraffic;
    public boolean showWeather;
    public int recentLimit;
    public int homeX;
    public int homeY;
    public int homeZ;
    public boolean homeSet;
    /**
     * Each row holds a region id and a value, plus a third column when loaded from a version 63
     * record or supplied that way to setRegionTable. It starts as an empty table, so
     * getRegionValue and saveNow can iterate it before any load.
     */
    private int[][] regionTable;
    public MapType[] countryList;
    public long countryListVersion;
    public String language;
    public String languageFallback;
    public String languageDefault;
    public String currencyCode;
    public int unitCode;
    public long syncTime;
    public boolean syncEnabled;
    public String serverUrl;
    public String serverAlias;
    public int mapWidth;
    public int mapHeight;
    public int gpsMode;
    public int mapTileSize;
    public int routeMode;
    public int routeSpeed;
    public int routeProfile;
    public String startName;
    public String endName;
    public Vector waypoints;
    public long lastUpdate;
    public String phoneModel;
    public long sessionStart;
    public int sessionTimeout;
    public long sessionEnd;
    public int sessionLimit;
    public int alertLevel;
    public boolean alertEnabled;
    public int cacheLevel;
    public int cacheMode;
    public String cacheKey;
    public boolean customLocale;
    public String localeLanguage;
    public String localeCountry;
    public String skinName;
    public String skinVariant;
    /**
     * Stays null until loadPreferences creates it with an empty-string placeholder at index 0.
     * Loaded entries follow that placeholder, and writeStrings starts at index 1 so the
     * placeholder never reaches the stored record.
     */
    public Vector defaultCountries;
    public final int countryVersionMin;
    /**
     * Same layout as defaultCountries: a placeholder at index 0 from loadPreferences, then the
     * loaded entries.
     */
    public Vector languages;
    public final int countryVersionMax;
    public Vector recentRoutes;
    public Vector recentPlaces;
    public long recentTime;
    public int recentCount;
    /**
     * Result of getLanguage, computed once and returned unchanged until this field is set back to
     * null. isImperialUnits and isTime12h read it directly instead of calling getLanguage.
     */
    public LanguageInfo languageCache;
    public Vector favouritesA;
    public Vector favouritesB;
    public String savedLanguage;
    public String savedLanguageFallback;
    public String savedLanguageDefault;
    private boolean recentFlag;
    public boolean hasTurnInstructions;
    public boolean hasSpeedCameras;
    public boolean hasTbt;
    public boolean hasAbAccess;
    public boolean hasPremium;
    public boolean hasSafeLane;
    public boolean hasJavaVideo;
    public boolean hasHbrd;
    public boolean hasTts;
    public boolean hasBbm;
    public boolean hasAltServer;
    public boolean hasFeatureEight;
    public boolean hasFeatureFour;
    public boolean hasPublicTransport;
    public boolean enabledByDefaultOption;
    public boolean laterOptInOption;
    public boolean optInOption;
    public String customText;
    public String customTextAlt;
    public boolean profileChanged;
    public String syncInfo;
    public boolean upgradeAvailable;
    /** The user accepted the end user agreement during setup (not kept in the stored settings). */
    public boolean eulaAccepted;
    public int upgradeBuildNr;
    public String upgradeUrl;
    public String upgradeTitle;
    public String upgradeText;
    public long upgradeNotifiedAt;
    public String[][] stringTable;
    /**
     * True from scheduleSave until saveNow starts, so several changes made within the delay lead
     * to a single write.
     */
    private boolean saveScheduled;
    
    static {
        UserSettings.instance = new UserSettings();
    }
    
    /**
     * Sets the defaults that remain for any field a stored record does not contain, and for every
     * field when no record is loaded. The recent and favourite vectors start empty rather than
     * null because loadSettings appends to them and saveNow reads their sizes directly.
     * defaultCountries and languages stay null until loadPreferences creates them.
     */
    private UserSettings() {
        this.regionTable = new int[0][0];
        this.profileName = null;
        this.mapType = 0;
        this.displayMode = 0;
        this.volume = 0;
        this.vibrate = false;
        this.autoRoute = false;
        this.debugLogging = false;
        this.quietMode = false;
        this.keepScreenOn = false;
        this.voiceGuidance = false;
        this.imperialUnits = false;
        this.time12h = false;
        this.dayMode = true;
        this.highContrast = false;
        this.trafficEnabled = true;
        this.compassEnabled = true;
        this.brightness = 0;
        this.showMap = true;
        this.showRoadNames = true;
        this.showPoi = true;
        this.showSpeedLimit = true;
        this.routeAvoidTolls = false;
        this.routeAvoidHighways = true;
        this.features = 0L;
        this.speedCameraWarning = false;
        this.ttsEnabled = false;
        this.voiceEnabledFlag = true;
        this.ttsEnabledFlag = true;
        this.showLanes = true;
        this.showJunctions = true;
        this.demoMode = false;
        this.showTurnArrows = false;
        this.showAltRoutes = false;
        this.nightColors = false;
        this.showHints = false;
        this.zoomLevel = 100;
        this.fontSize = 0;
        this.primaryThreshold = 65535;
        this.secondaryThreshold = 0;
        this.speedAlerts = true;
        this.speedAlertsFlag = true;
        this.showTraffic = true;
        this.showWeather = true;
        this.recentLimit = 0;
        this.homeX = 0;
        this.homeY = 0;
        this.homeZ = 0;
        this.homeSet = true;
        this.countryList = null;
        this.countryListVersion = 0L;
        this.language = "swe";
        this.languageFallback = "swe";
        this.languageDefault = "swe";
        this.currencyCode = "";
        this.unitCode = 0;
        this.syncTime = 0L;
        this.syncEnabled = false;
        this.serverUrl = null;
        this.serverAlias = null;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.gpsMode = 0;
        this.mapTileSize = 5200;
        this.routeMode = 0;
        this.routeSpeed = 2;
        this.routeProfile = 1;
        this.startName = null;
        this.endName = null;
        this.waypoints = null;
        this.waypointMode = 0;
        this.lastUpdate = Long.MAX_VALUE;
        this.phoneModel = null;
        this.sessionStart = 0L;
        this.sessionTimeout = 150;
        this.sessionEnd = 0L;
        this.sessionLimit = 150;
        this.alertLevel = 0;
        this.alertEnabled = false;
        this.cacheLevel = 2;
        this.cacheMode = 1;
        this.cacheKey = "none";
        this.customLocale = false;
        this.localeLanguage = "false";
        this.localeCountry = "false";
        this.skinName = "";
        this.skinVariant = "";
        this.defaultCountries = null;
        this.countryVersionMin = 11;
        this.languages = null;
        this.countryVersionMax = 11;
        this.recentRoutes = new Vector();
        this.recentPlaces = new Vector();
        this.recentTime = 0L;
        this.recentCount = 0;
        this.languageCache = null;
        this.favouritesA = new Vector();
        this.favouritesB = new Vector();
        this.savedLanguage = null;
        this.savedLanguageFallback = null;
        this.savedLanguageDefault = null;
        this.recentFlag = true;
        this.hasTurnInstructions = true;
        this.hasSpeedCameras = true;
        this.hasTbt = true;
        this.hasAbAccess = true;
        this.hasPremium = true;
        this.hasSafeLane = true;
        this.hasJavaVideo = true;
        this.hasHbrd = false;
        this.hasTts = true;
        this.hasBbm = false;
        this.hasAltServer = false;
        this.hasFeatureEight = false;
        this.hasFeatureFour = false;
        this.hasPublicTransport = false;
        this.enabledByDefaultOption = true;
        this.laterOptInOption = false;
        this.optInOption = false;
        this.customText = "";
        this.customTextAlt = null;
        this.saveScheduled = false;
    }
    
    public static UserSettings getInstance() {
        return UserSettings.instance;
    }
    
    /**
     * Reads the unit, time-format and speed-camera options and the default country code from the
     * core settings store, and puts that single code into all three language fields. It must run
     * before loadSettings, which appends to defaultCountries and languages. Each vector gets an
     * empty-string first element that writeStrings later skips.
     */
    public final void loadPreferences() {
        this.imperialUnits = Core.getInstance().settings.getBoolean("configImperialUnits");
        this.time12h = Core.getInstance().settings.getBoolean("configTime12h");
        this.speedCameraWarning = Core.getInstance().settings.getBoolean("configSpeedCameraWarning");
        this.language = Core.getInstance().settings.getString("configDefaultCountry");
        this.languageFallback = Core.getInstance().settings.getString("configDefaultCountry");
        this.languageDefault = Core.getInstance().settings.getString("configDefaultCountry");
        this.defaultCountries = new Vector(11);
        this.defaultCountries.addElement("");
        this.languages = new Vector(11);
        this.languages.addElement("");
    }
    
    /**
     * Flips between day and night presentation and persists the change through the delayed save
     * rather than writing at once.
     */
    public final void toggleDayMode() {
        this.dayMode = !this.dayMode;
        this.scheduleSave();
    }
    
    public final boolean isDayMode() {
        return this.dayMode;
    }
    
    /**
     * Parses a stored record into this instance, reading fields strictly in the order saveNow
     * writes them. Every read advances the stream, so adding, removing or reordering a field here
     * without the same change in saveNow shifts every later field. A version-gated read happens
     * only when the record is new enough to hold that field; otherwise the constructor or
     * loadPreferences value stays. A header not starting with "SET", or a version outside 55 to
     * 63, ends in an IOException.
     */
    public final void loadSettings(final byte[] array) throws IOException {
        final CountingDataInputStream countingDataInputStream = new CountingDataInputStream(array, false);
        final String header = countingDataInputStream.readString();
        if (!header.startsWith("SET")) {
            throw new IOException();
        }
        // The characters after the three-letter prefix give the format version, so "SET63" yields
        // 63. A non-numeric suffix makes parseInt throw NumberFormatException instead of
        // IOException.
        final int version = Integer.parseInt(header.substring(3));
        AppServices.logger.log("settingsVersion: " + version);
        if (version >= 55 && version <= 63) {
            if (version < 60) {
                // Records older than version 60 first clear cached map data through clearMatching
                // with both arguments null, before any field is taken.
                MapCache.clearMatching(null, null);
            }
            this.profileName = countingDataInputStream.readString();
            this.mapType = countingDataInputStream.readByte();
            if (version >= 52) {
                this.displayMode = countingDataInputStream.readByte();
            }
            if (version >= 29) {
                this.routeAvoidTolls = countingDataInputStream.readBoolean();
                // Consumes one boolean without keeping it, so that routeAvoidHighways and every
                // read after it stay aligned with the bytes saveNow writes.
                countingDataInputStream.readBoolean();
                this.routeAvoidHighways = countingDataInputStream.readBoolean();
                this.waypointMode = countingDataInputStream.readByte();
            }
            this.volume = countingDataInputStream.readByte();
            int volume;
            // A stored volume of -1 becomes 0. Any other byte, including other negative values, is
            // kept as read.
            if (this.volume == -1) {
                volume = 0;
            }
            else {
                volume = this.volume;
            }
            this.volume = volume;
            this.vibrate = countingDataInputStream.readBoolean();
            if (version >= 22) {
                this.autoRoute = countingDataInputStream.readBoolean();
            }
            this.keepScreenOn = countingDataInputStream.readBoolean();
            if (version >= 19) {
                this.voiceGuidance = countingDataInputStream.readBoolean();
            }
            this.imperialUnits = countingDataInputStream.readBoolean();
            this.time12h = countingDataInputStream.readBoolean();
            if (version >= 57) {
                this.dayMode = countingDataInputStream.readBoolean();
            }
            this.highContrast = countingDataInputStream.readBoolean();
            this.trafficEnabled = countingDataInputStream.readBoolean();
            if (version >= 17) {
                this.voiceEnabledFlag = countingDataInputStream.readBoolean();
            }
            if (version >= 44) {
                this.ttsEnabledFlag = countingDataInputStream.readBoolean();
            }
            this.compassEnabled = countingDataInputStream.readBoolean();
            if (version >= 28) {
                this.brightness = countingDataInputStream.readByte();
                this.showMap = countingDataInputStream.readBoolean();
            }
            if (version >= 30) {
                this.showRoadNames = countingDataInputStream.readBoolean();
            }
            if (version >= 35) {
                this.showPoi = countingDataInputStream.readBoolean();
            }
            if (version >= 31) {
                this.showSpeedLimit = countingDataInputStream.readBoolean();
            }
            if (version >= 12) {
                this.speedCameraWarning = countingDataInputStream.readBoolean();
            }
            // When the record has no TTS flag, ttsEnabled is set to true instead of keeping the
            // constructor's false.
            if (version >= 21) {
                this.ttsEnabled = countingDataInputStream.readBoolean();
            }
            else {
                this.ttsEnabled = true;
            }
            if (version >= 18) {
                this.showLanes = countingDataInputStream.readBoolean();
                this.showJunctions = countingDataInputStream.readBoolean();
            }
            this.showAltRoutes = countingDataInputStream.readBoolean();
            if (version >= 11) {
                this.zoomLevel = countingDataInputStream.readByte();
            }
            this.showHints = countingDataInputStream.readBoolean();
            if (version >= 16) {
                this.fontSize = countingDataInputStream.readByte();
            }
            // Present in every accepted record, unlike secondaryThreshold, which needs version 54.
            this.primaryThreshold = countingDataInputStream.readInt();
            if (version >= 54) {
                this.secondaryThreshold = countingDataInputStream.readInt();
            }
            if (version >= 15) {
                this.speedAlerts = countingDataInputStream.readBoolean();
            }
            if (version >= 25) {
                this.speedAlertsFlag = countingDataInputStream.readBoolean();
            }
            if (version >= 32) {
                this.cacheLevel = countingDataInputStream.readByte();
                this.cacheMode = countingDataInputStream.readByte();
            }
            if (version >= 36) {
                this.cacheKey = countingDataInputStream.readString();
            }
            if (version >= 37) {
                this.customLocale = countingDataInputStream.readBoolean();
                this.localeLanguage = countingDataInputStream.readString();
            }
            if (version >= 38) {
                this.localeCountry = countingDataInputStream.readString();
            }
            if (version >= 51) {
                this.showTraffic = countingDataInputStream.readBoolean();
            }
            if (version >= 53) {
                this.showWeather = countingDataInputStream.readBoolean();
            }
            if (version >= 39) {
                this.skinName = countingDataInputStream.readString();
                this.skinVariant = countingDataInputStream.readString();
            }
            if (version >= 40) {
                this.recentFlag = countingDataInputStream.readBoolean();
            }
            if (version >= 24) {
                this.recentLimit = countingDataInputStream.readByte();
            }
            // Home coordinates and the homeSet flag are read as one group and appear together in
            // the record.
            if (version >= 26) {
                this.homeX = countingDataInputStream.readInt();
                this.homeY = countingDataInputStream.readInt();
                this.homeZ = countingDataInputStream.readInt();
                this.homeSet = countingDataInputStream.readBoolean();
            }
            if (version >= 20) {
                this.phoneModel = countingDataInputStream.readString();
            }
            if (version >= 58) {
                // Session start and end are stored as whole seconds in shorts and kept here in
                // milliseconds. For example, a stored 150 becomes 150000, and a negative stored
                // value is clamped to 0. sessionTimeout and sessionLimit are kept as read, without
                // scaling.
                this.sessionStart = Math.max(0L, countingDataInputStream.readShort() * 1000L);
                this.sessionTimeout = countingDataInputStream.readShort();
                this.sessionEnd = Math.max(0L, countingDataInputStream.readShort() * 1000L);
                this.sessionLimit = countingDataInputStream.readShort();
            }
            this.language = countingDataInputStream.readString();
            // From version 48 the fallback and default language are separate strings. Older
            // records hold one string, which is used for both.
            if (version >= 48) {
                this.languageFallback = countingDataInputStream.readString();
                this.languageDefault = countingDataInputStream.readString();
            }
            else {
                final String readString = countingDataInputStream.readString();
                this.languageDefault = readString;
                this.languageFallback = readString;
            }
            this.currencyCode = countingDataInputStream.readString();
            // Records up to version 41 keep unitCode in two bytes, later ones in four, matching
            // the writeInt in saveNow.
            if (version <= 41) {
                this.unitCode = countingDataInputStream.readShort();
            }
            else {
                this.unitCode = countingDataInputStream.readInt();
            }
            // The sync group is read as a block. serverAlias uses the short-string encoding that
            // matches writeShortString in saveNow.
            if (version >= 49) {
                this.syncTime = countingDataInputStream.readLong();
                this.syncEnabled = countingDataInputStream.readBoolean();
                this.serverUrl = countingDataInputStream.readString();
                this.serverAlias = countingDataInputStream.readShortString();
            }
            this.mapWidth = countingDataInputStream.readShort();
            this.mapTileSize = countingDataInputStream.readShort();
            int mapTileSize;
            // Any tile size other than 5200 is normalised to 5100, so a stored 4800 loads as 5100
            // while 5200 is kept.
            if (this.mapTileSize == 5200) {
                mapTileSize = 5200;
            }
            else {
                mapTileSize = 5100;
            }
            this.mapTileSize = mapTileSize;
            // Route mode, speed and profile are single bytes, followed by the start and end names
            // as strings.
            this.routeMode = countingDataInputStream.readByte();
            this.routeSpeed = countingDataInputStream.readByte();
            this.routeProfile = countingDataInputStream.readByte();
            this.startName = countingDataInputStream.readString();
            this.endName = countingDataInputStream.readString();
            if (version >= 13) {
                if (version < 30) {
                    // older versions stored a single waypoint
                    final String waypointName = countingDataInputStream.readString();
                    final int latitude = countingDataInputStream.readInt();
                    final int longitude = countingDataInputStream.readInt();
                    // The legacy single waypoint is kept only when both coordinates are non-zero.
                    if (latitude != 0 && longitude != 0) {
                        this.waypoints = new Vector();
                        this.waypoints.addElement(new Place((byte)3, waypointName, null, new GeoPoint(latitude, longitude)));
                    }
                }
                else {
                    // A count of zero or less leaves waypoints at its prior value, which is null
                    // by default. Java evaluates arguments left to right, so each entry reads its
                    // name, then latitude, then longitude, which is the order saveNow writes them.
                    final int waypointCount = countingDataInputStream.readByte();
                    if (waypointCount > 0) {
                        this.waypoints = new Vector();
                        for (int i = 0; i < waypointCount; ++i) {
                            this.waypoints.addElement(new Place((byte)3, countingDataInputStream.readString(), null, new GeoPoint(countingDataInputStream.readInt(), countingDataInputStream.readInt())));
                        }
                    }
                }
            }
            // Stored as written by saveNow. When the record lacks it, the constructor's
            // Long.MAX_VALUE stays.
            if (version >= 14) {
                this.lastUpdate = countingDataInputStream.readLong();
            }
            if (version >= 25) {
                this.alertLevel = countingDataInputStream.readByte();
            }
            if (version >= 23) {
                this.alertEnabled = countingDataInputStream.readBoolean();
            }
            // The count is a signed byte, so a count byte above 127 reads as negative and no
            // entries are taken. Entries are appended after the loadPreferences placeholder.
            for (int count = countingDataInputStream.readByte(), j = 0; j < count; ++j) {
                this.defaultCountries.addElement(countingDataInputStream.readString());
            }
            // Languages, remembered catalog names and the catalog body share one guard. Any
            // Throwable from them resets Catalog.stamp to 0, and loading goes on with the
            // following sections from wherever the stream stopped.
            try {
                for (int count = countingDataInputStream.readByte(), k = 0; k < count; ++k) {
                    this.languages.addElement(countingDataInputStream.readString());
                }
                for (int count = countingDataInputStream.readByte(), l = 0; l < count; ++l) {
                    Catalog.remember(countingDataInputStream.readString());
                }
                // Versions 34 to 45 always contain the catalog body. From version 46 a boolean
                // written by saveNow says whether it is present, and it is false when
                // Catalog.all() was null at save time.
                if (version >= 34 && (version <= 45 || countingDataInputStream.readBoolean())) {
                    Catalog.load(countingDataInputStream, version);
                }
            }
            catch (Throwable t) {
                Catalog.stamp = 0;
                AppServices.logger.log("Error country.hashcode =0 ");
            }
            // Recent routes, recent places and both favourite lists share one guard: an exception
            // is logged and the later sections are still read. Each place record holds latitude,
            // longitude, name and an optional address announced by a boolean. Unlike the waypoint
            // layout, the coordinates come before the name.
            try {
                // List counts here are single bytes taken with read(), and every loaded entry
                // becomes a Place of type 5.
                for (int count = countingDataInputStream.read(), i = 0; i < count; ++i) {
                    final GeoPoint geoPoint = new GeoPoint(countingDataInputStream.readInt(), countingDataInputStream.readInt());
                    final String name = countingDataInputStream.readString();
                    Address address;
                    if (countingDataInputStream.readBoolean()) {
                        address = new Address(countingDataInputStream);
                    }
                    else {
                        address = null;
                    }
                    this.recentRoutes.addElement(new Place((byte)5, name, address, geoPoint));
                }
                if (version >= 43) {
                    final int placeCount = countingDataInputStream.read();
                    AppServices.logger.log("Load findPlaceCache " + placeCount);
                    for (int i = 0; i < placeCount; ++i) {
                        final GeoPoint geoPoint = new GeoPoint(countingDataInputStream.readInt(), countingDataInputStream.readInt());
                        final String name = countingDataInputStream.readString();
                        Address address;
                        if (countingDataInputStream.readBoolean()) {
                            address = new Address(countingDataInputStream);
                        }
                        else {
                            address = null;
                        }
                        this.recentPlaces.addElement(new Place((byte)5, name, address, geoPoint));
                    }
                }
                final int favouriteCount = countingDataInputStream.read();
                // When 22 or more favourites are stored, their records are read but none are kept,
                // so the favouritesB count that follows is still read from the right place.
                for (int i = 0; i < favouriteCount; ++i) {
                    final Identity identity = new Identity(countingDataInputStream);
                    if (favouriteCount < 22 && identity.title != null && identity.key != null) {
                        this.favouritesA.addElement(identity);
                    }
                }
                // favouritesB keeps only identities whose title and key are both non-null. No
                // count limit applies to it.
                for (int count = countingDataInputStream.read(), i = 0; i < count; ++i) {
                    final Identity identity = new Identity(countingDataInputStream);
                    if (identity.title != null && identity.key != null) {
                        this.favouritesB.addElement(identity);
                    }
                }
            }
            catch (Exception ex) {
                AppServices.logger.logError("Settings: " + ex, ex);
            }
            // Recent destinations and destination history each parse their own section. A failure
            // in one is logged and does not stop the rest.
            if (version >= 45) {
                try {
                    RecentDestinations.INSTANCE.readFrom(countingDataInputStream);
                }
                catch (Exception ex) {
                    AppServices.logger.logError("Settings: " + ex, ex);
                }
            }
            if (version >= 56) {
                try {
                    DestinationHistory.INSTANCE.read(countingDataInputStream);
                }
                catch (Exception ex) {
                    AppServices.logger.logError("settings: " + ex, ex);
                }
            }
            if (version >= 41) {
                // The mask goes through setFeatures so that the derived has... flags are
                // recomputed, not just the raw field.
                this.setFeatures(countingDataInputStream.readLong());
            }
            if (version >= 46) {
                final int mapTypeCount = countingDataInputStream.read();
                // A zero count leaves countryList null, which matches saveNow writing 0 for a null
                // list.
                this.countryList = (mapTypeCount == 0) ? null : new MapType[mapTypeCount];
                for (int i = 0; i < mapTypeCount; ++i) {
                    this.countryList[i] = new MapType(countingDataInputStream);
                }
                this.countryListVersion = countingDataInputStream.readLong();
                // The region count is a full int, and rows get a third column only in version 63
                // records. For example, a version 62 record with two regions reads four ints into
                // a two-by-two table.
                final int regionCount = countingDataInputStream.readInt();
                if (version >= 63) {
                    this.regionTable = new int[regionCount][3];
                }
                else {
                    this.regionTable = new int[regionCount][2];
                }
                for (int i = 0; i < regionCount; ++i) {
                    this.regionTable[i][0] = countingDataInputStream.readInt();
                    this.regionTable[i][1] = countingDataInputStream.readInt();
                    if (version >= 63) {
                        this.regionTable[i][2] = countingDataInputStream.readInt();
                    }
                }
            }
            // demoMode is loaded raw. isDemoMode still requires hasPremium, which setFeatures has
            // already set from the mask read above.
            if (version >= 47) {
                this.demoMode = countingDataInputStream.readBoolean();
                this.debugLogging = countingDataInputStream.readBoolean();
            }
            // recentTime and recentCount are read as a long and an int pair.
            if (version >= 50) {
                this.recentTime = countingDataInputStream.readLong();
                this.recentCount = countingDataInputStream.readInt();
            }
            // Two option flags from version 59 on, and the later opt-in flag from version 61 on.
            // Missing flags keep their constructor defaults.
            if (version >= 59) {
                this.enabledByDefaultOption = countingDataInputStream.readBoolean();
                this.optInOption = countingDataInputStream.readBoolean();
            }
            if (version >= 61) {
                this.laterOptInOption = countingDataInputStream.readBoolean();
            }
            if (version >= 62) {
                this.customText = countingDataInputStream.readString();
            }
            // The final string of a version 63 record. Nothing after it is read.
            if (version >= 63) {
                this.customTextAlt = countingDataInputStream.readString();
            }
            return;
        }
        throw new IOException("Wrong settings version. " + version);
    }
    
    /**
     * Merges changes into one write three seconds later. The first call sets saveScheduled and
     * registers this object for event id 42; further calls made before saveNow starts only log. A
     * call made while a save is running schedules another one, because saveNow clears the flag
     * first.
     */
    public final void scheduleSave() {
        if (!this.saveScheduled) {
            this.saveScheduled = true;
            Core.getInstance().telemetry.schedule(3000L, (short)42, this);
        }
        else {
            AppServices.logger.log("saveSettings already sheduled");
        }
    }
    
    // event 42 is the delayed save requested by scheduleSave()
    @Override
    public final void onEvent(final short n, final Object o) {
        if (n == 42) {
            this.saveNow();
        }
    }
    
    /**
     * Serialises the whole settings state in the version 63 layout and stores it, logging the byte
     * count and how long building and storing took. It is synchronized so two saves cannot
     * interleave. Any exception is logged and that save attempt is dropped.
     */
    private synchronized void saveNow() {
        try {
            // The flag is cleared before writing, so a change made during this write schedules a
            // fresh save instead of being skipped.
            this.saveScheduled = false;
            final long startTime = System.currentTimeMillis();
            // getInstance returns this same singleton, so every field below comes from this
            // object.
            final UserSettings instance = getInstance();
            final ProtocolWriter protocolWriter = new ProtocolWriter();
            // The header must be "SET" followed by a version that loadSettings accepts. Changing
            // the layout below means raising this number and adding matching version checks in
            // loadSettings.
            protocolWriter.writeString("SET63");
            protocolWriter.writeString(instance.profileName);
            protocolWriter.writeByte(instance.mapType);
            protocolWriter.writeByte(instance.displayMode);
            protocolWriter.writeBoolean(instance.routeAvoidTolls);
            protocolWriter.writeBoolean(instance.showTurnArrows);
            protocolWriter.writeBoolean(instance.routeAvoidHighways);
            protocolWriter.writeByte(instance.waypointMode);
            protocolWriter.writeByte(instance.volume);
            protocolWriter.writeBoolean(instance.vibrate);
            protocolWriter.writeBoolean(instance.autoRoute);
            protocolWriter.writeBoolean(instance.keepScreenOn);
            protocolWriter.writeBoolean(instance.voiceGuidance);
            protocolWriter.writeBoolean(instance.imperialUnits);
            protocolWriter.writeBoolean(instance.time12h);
            protocolWriter.writeBoolean(instance.dayMode);
            protocolWriter.writeBoolean(instance.highContrast);
            protocolWriter.writeBoolean(instance.trafficEnabled);
            protocolWriter.writeBoolean(instance.voiceEnabledFlag);
            protocolWriter.writeBoolean(instance.ttsEnabledFlag);
            protocolWriter.writeBoolean(instance.compassEnabled);
            protocolWriter.writeByte(instance.brightness);
            protocolWriter.writeBoolean(instance.showMap);
            protocolWriter.writeBoolean(instance.showRoadNames);
            protocolWriter.writeBoolean(instance.showPoi);
            protocolWriter.writeBoolean(instance.showSpeedLimit);
            protocolWriter.writeBoolean(instance.speedCameraWarning);
            protocolWriter.writeBoolean(instance.ttsEnabled);
            protocolWriter.writeBoolean(instance.showLanes);
            protocolWriter.writeBoolean(instance.showJunctions);
            protocolWriter.writeBoolean(instance.showAltRoutes);
            protocolWriter.writeByte(instance.zoomLevel);
            protocolWriter.writeBoolean(instance.showHints);
            protocolWriter.writeByte(instance.fontSize);
            protocolWriter.writeInt(instance.primaryThreshold);
            protocolWriter.writeInt(instance.secondaryThreshold);
            protocolWriter.writeBoolean(instance.speedAlerts);
            protocolWriter.writeBoolean(instance.speedAlertsFlag);
            protocolWriter.writeByte(instance.cacheLevel);
            protocolWriter.writeByte(instance.cacheMode);
            protocolWriter.writeString(instance.cacheKey);
            protocolWriter.writeBoolean(instance.customLocale);
            protocolWriter.writeString(instance.localeLanguage);
            protocolWriter.writeString(instance.localeCountry);
            protocolWriter.writeBoolean(instance.showTraffic);
            protocolWriter.writeBoolean(instance.showWeather);
            protocolWriter.writeString(instance.skinName);
            protocolWriter.writeString(instance.skinVariant);
            protocolWriter.writeBoolean(instance.recentFlag);
            protocolWriter.writeByte(instance.recentLimit);
            protocolWriter.writeInt(instance.homeX);
            protocolWriter.writeInt(instance.homeY);
            protocolWriter.writeInt(instance.homeZ);
            protocolWriter.writeBoolean(instance.homeSet);
            protocolWriter.writeString(instance.phoneModel);
            // Milliseconds are written as whole seconds, so 150999 ms is stored as 150 and reloads
            // as 150000.
            protocolWriter.writeShort((int)(instance.sessionStart / 1000L));
            protocolWriter.writeShort(instance.sessionTimeout);
            protocolWriter.writeShort((int)(instance.sessionEnd / 1000L));
            protocolWriter.writeShort(instance.sessionLimit);
            protocolWriter.writeString(instance.language);
            protocolWriter.writeString(instance.languageFallback);
            protocolWriter.writeString(instance.languageDefault);
            protocolWriter.writeString(instance.currencyCode);
            protocolWriter.writeInt(instance.unitCode);
            protocolWriter.writeLong(instance.syncTime);
            protocolWriter.writeBoolean(instance.syncEnabled);
            protocolWriter.writeString(instance.serverUrl);
            protocolWriter.writeShortString(instance.serverAlias);
            protocolWriter.writeShort(instance.mapWidth);
            protocolWriter.writeShort(instance.mapTileSize);
            protocolWriter.writeByte(instance.routeMode);
            protocolWriter.writeByte(instance.routeSpeed);
            protocolWriter.writeByte(instance.routeProfile);
            protocolWriter.writeString(instance.startName);
            protocolWriter.writeString(instance.endName);
            // A null waypoints vector writes a count of 0, and loadSettings then leaves waypoints
            // null.
            final int waypointCount = (instance.waypoints == null) ? 0 : instance.waypoints.size();
            protocolWriter.writeByte(waypointCount);
            for (int i = 0; i < waypointCount; ++i) {
                final Place place = (Place)instance.waypoints.elementAt(i);
                final GeoPoint position = place.position;
                protocolWriter.writeString(place.getName());
                protocolWriter.writeInt(position.getLatitudeMicro());
                protocolWriter.writeInt(position.getLongitudeMicro());
            }
            protocolWriter.writeLong(instance.lastUpdate);
            protocolWriter.writeByte(instance.alertLevel);
            protocolWriter.writeBoolean(instance.alertEnabled);
            // Index 1 skips the placeholder from loadPreferences. Catalog.recent has no
            // placeholder, so it starts at index 0.
            writeStrings(protocolWriter, instance.defaultCountries, 1);
            writeStrings(protocolWriter, instance.languages, 1);
            writeStrings(protocolWriter, Catalog.recent, 0);
            // This presence flag comes before the catalog body. loadSettings reads it from version
            // 46 on.
            protocolWriter.writeBoolean(Catalog.all() != null);
            if (Catalog.all() != null) {
                Catalog.save(protocolWriter);
            }
            // Each recent route is written as microdegree latitude and longitude, name, an address
            // flag, and the address strings when present. The count is one byte written with
            // write.
            final int size = instance.recentRoutes.size();
            protocolWriter.write(size);
            for (int j = 0; j < size; ++j) {
                final Place place = (Place)instance.recentRoutes.elementAt(j);
                final GeoPoint position = place.position;
                final Address contactInfo = place.contactInfo;
                protocolWriter.writeInt(position.getLatitudeMicro());
                protocolWriter.writeInt(position.getLongitudeMicro());
                protocolWriter.writeString(place.getName());
                protocolWriter.writeBoolean(contactInfo != null);
                if (contactInfo != null) {
                    contactInfo.writeStrings(protocolWriter);
                }
            }
            final int placeCount = instance.recentPlaces.size();
            AppServices.logger.log("Save findPlaceCache " + placeCount);
            protocolWriter.write(placeCount);
            for (int k = 0; k < placeCount; ++k) {
                final Place place = (Place)instance.recentPlaces.elementAt(k);
                final GeoPoint position = place.position;
                final Address contactInfo = place.contactInfo;
                protocolWriter.writeInt(position.getLatitudeMicro());
                protocolWriter.writeInt(position.getLongitudeMicro());
                protocolWriter.writeString(place.getName());
                protocolWriter.writeBoolean(contactInfo != null);
                if (contactInfo != null) {
                    contactInfo.writeStrings(protocolWriter);
                }
            }
            final int favouriteCount = instance.favouritesA.size();
            protocolWriter.write(favouriteCount);
            for (int l = 0; l < favouriteCount; ++l) {
                ((Identity)instance.favouritesA.elementAt(l)).write(protocolWriter);
            }
            final int count = instance.favouritesB.size();
            protocolWriter.write(count);
            for (int i = 0; i < count; ++i) {
                ((Identity)instance.favouritesB.elementAt(i)).write(protocolWriter);
            }
            // These two sections and the feature mask after them must stay in the order of the
            // reads in loadSettings that are gated on versions 45, 56 and 41.
            RecentDestinations.INSTANCE.writeTo(protocolWriter);
            DestinationHistory.INSTANCE.write(protocolWriter);
            protocolWriter.writeLong(instance.features);
            final int mapTypeCount = (instance.countryList == null) ? 0 : instance.countryList.length;
            protocolWriter.write(mapTypeCount);
            for (int i = 0; i < mapTypeCount; ++i) {
                final MapType mapType = instance.countryList[i];
                protocolWriter.write(mapType.type);
                // The pixel-per-longitude ratios are scaled by 100 and truncated to int, so 1.257f
                // is written as 125. tileSize is narrowed to a short.
                protocolWriter.writeInt((int)(mapType.minPixPerLon * 100.0f));
                protocolWriter.writeInt((int)(mapType.maxPixPerLon * 100.0f));
                protocolWriter.writeShort((short)(mapType.tileSize / 1.0f));
            }
            protocolWriter.writeLong(instance.countryListVersion);
            protocolWriter.writeInt(instance.regionTable.length);
            for (int i = 0; i < instance.regionTable.length; ++i) {
                protocolWriter.writeInt(instance.regionTable[i][0]);
                protocolWriter.writeInt(instance.regionTable[i][1]);
                // Rows with only two columns write -1 as the third value, so reloading a version
                // 63 record always builds three-column rows.
                protocolWriter.writeInt((instance.regionTable[i].length > 2) ? instance.regionTable[i][2] : -1);
            }
            protocolWriter.writeBoolean(instance.demoMode);
            protocolWriter.writeBoolean(instance.debugLogging);
            protocolWriter.writeLong(instance.recentTime);
            protocolWriter.writeInt(instance.recentCount);
            protocolWriter.writeBoolean(instance.enabledByDefaultOption);
            protocolWriter.writeBoolean(instance.optInOption);
            protocolWriter.writeBoolean(instance.laterOptInOption);
            protocolWriter.writeString(instance.customText);
            protocolWriter.writeString(instance.customTextAlt);
            final byte[] byteArray = protocolWriter.toByteArray();
            final long serializedTime = System.currentTimeMillis();
            // The finished bytes go to ByteStore slot 4. The logged timings split the time spent
            // building the bytes from the time spent storing them.
            ByteStore.store(4, byteArray, true);
            final long storedTime = System.currentTimeMillis();
            AppServices.logger.log("saveSettingsBlocking size:" + byteArray.length + " get:" + (serializedTime - startTime) + " save:" + (storedTime - serializedTime));
        }
        catch (Exception ex) {
            AppServices.logger.logError("saveSettings", ex);
        }
    }
    
    /**
     * Writes a byte count, then each string of the vector from index i onward whose trimmed text
     * is non-empty. Blank entries are dropped, so the count can be smaller than size minus i. For
     * example, ["", "se", " ", "no"] from index 1 writes count 2, then "se" and "no". Every
     * element must be a non-null String, because trim is called on each.
     */
    private static void writeStrings(final ProtocolWriter protocolWriter, final Vector vector, int i) throws IOException {
        final int size = vector.size();
        final Vector nonEmpty = new Vector(size);
        while (i < size) {
            final String value = (String)vector.elementAt(i);
            if (!value.trim().equals("")) {
                nonEmpty.addElement(value);
            }
            ++i;
        }
        final int count = nonEmpty.size();
        protocolWriter.writeByte(count);
        for (int j = 0; j < count; ++j) {
            protocolWriter.writeString((String)nonEmpty.elementAt(j));
        }
    }
    
    /**
     * Puts the place at the front of the recent routes, first removing entries with the same name.
     * The list is then cut to five, so the oldest drop off. For example, with five entries and a
     * new name, the new place goes to index 0 and the old index 4 is removed.
     */
    public final void addRecentRoute(final Place place) {
        removeEntry(this.recentRoutes, place.getName());
        this.recentRoutes.insertElementAt(place, 0);
        while (this.recentRoutes.size() > 5) {
            this.recentRoutes.removeElementAt(5);
        }
    }
    
    /**
     * Same rule as addRecentRoute, applied to recent places with the same five-entry cap.
     */
    public final void addRecentPlace(final Place place) {
        removeEntry(this.recentPlaces, place.getName());
        this.recentPlaces.insertElementAt(place, 0);
        while (this.recentPlaces.size() > 5) {
            this.recentPlaces.removeElementAt(5);
        }
    }
    
    /**
     * Compares names with Utils.equalsSafe. size is decremented on each removal so the loop bound
     * follows the shrinking vector.
     */
    private static void removeEntry(final Vector vector, final String name) {
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            if (Utils.equalsSafe((Object)((Place)vector.elementAt(i)).getName(), (Object)name)) {
                vector.removeElementAt(i);
                --size;
            }
        }
    }
    
    /**
     * True in effective demo mode, or when hasAbAccess is set. hasAbAccess is true by default and
     * is bit 12 once setFeatures has run.
     */
    public final boolean hasAdvancedFeatures() {
        return this.isDemoMode() || this.hasAbAccess;
    }
    
    public final LanguageInfo getLanguage() {
        if (this.languageCache == null) {
            // A custom locale wins when some table entry has a localeCode equal to localeLanguage
            // and a speechCode equal to localeCountry. If none matches, the phone locale decides.
            if (this.customLocale) {
                for (int i = 0; i < LanguageInfo.languages.length; ++i) {
                    final LanguageInfo languageInfo = LanguageInfo.languages[i];
                    if (languageInfo.localeCode.equals(this.localeLanguage) && languageInfo.speechCode.equals(this.localeCountry)) {
                        this.languageCache = languageInfo;
                        return this.languageCache;
                    }
                }
            }
            String locale;
            String country;
            String phoneLanguage;
            String code;
            String dictionary;
            // A missing platform locale counts as empty. The country comes from characters 3 and 4
            // and the language from the first two. For example, "pt-BR" gives phoneLanguage "pt"
            // and country "br", and "de" gives "de" and an empty country.
            if ((locale = System.getProperty("microedition.locale")) == null) {
                locale = "";
            }
            if (locale.length() >= 5) {
                country = locale.substring(3, 5).toLowerCase();
            }
            else {
                country = "";
            }
            if (locale.length() > 2) {
                phoneLanguage = locale.substring(0, 2).toLowerCase();
            }
            else {
                phoneLanguage = locale;
            }
            if (AppServices.logger != null) {
                AppServices.logger.log("phoneLanguage=" + phoneLanguage + " origPhoneLanguage=" + locale);
            }
            // Turns the phone locale into the code the language table uses, and for two Chinese
            // variants also a required dictionaryCode. Examples: en-US gives "us", en-GB gives
            // "en", pt-BR gives "bp", da gives "dk", nb gives "no", in gives "id". Any other
            // locale uses its two-letter language.
            if ("en".equals(phoneLanguage) && "us".equals(country)) {
                code = "us";
                dictionary = null;
            }
            else if ("en".equals(phoneLanguage) && "gb".equals(country)) {
                code = "en";
                dictionary = null;
            }
            else if ("zh_HK".equals(locale) || "zh-HK".equals(locale)) {
                code = "zh-Hant";
                dictionary = "zh-Hant";
            }
            else if ("zh".equals(locale) || "zh_CN".equals(locale) || "zh-CN".equals(locale)) {
                code = "zh-Hans";
                dictionary = null;
            }
            else if ("zh_TW".equals(locale) || "zh-TW".equals(locale)) {
                code = "zh-Hant";
                dictionary = "zh-Hans";
            }
            else if ("pt".equals(phoneLanguage) && "br".equals(country)) {
                code = "bp";
                dictionary = null;
            }
            else if ("da".equals(phoneLanguage)) {
                code = "dk";
                dictionary = null;
            }
            else if (phoneLanguage.startsWith("nb")) {
                code = "no";
                dictionary = null;
            }
            else if (phoneLanguage.startsWith("in")) {
                code = "id";
                dictionary = null;
            }
            else {
                code = phoneLanguage;
                dictionary = null;
            }
            LanguageInfo english = null;
            // An entry whose localeCode equals code, with a matching dictionaryCode when one is
            // required, replaces any earlier pick, so the last such entry wins. An entry matching
            // only the phone language is taken only while nothing is chosen yet. english ends up
            // as the last entry whose code is "en".
            for (int i = 0; i < LanguageInfo.languages.length; ++i) {
                final LanguageInfo languageInfo2 = LanguageInfo.languages[i];
                final String localeCode = languageInfo2.localeCode;
                if (localeCode.equals(code)) {
                    if (dictionary != null) {
                        if (languageInfo2.dictionaryCode.equals(dictionary)) {
                            this.languageCache = languageInfo2;
                        }
                    }
                    else {
                        this.languageCache = languageInfo2;
                    }
                }
                else if (localeCode.equals(phoneLanguage) && this.languageCache == null) {
                    this.languageCache = languageInfo2;
                }
                if (localeCode.equals("en")) {
                    english = languageInfo2;
                }
            }
            // When nothing matched, English is used, or the first table entry if the table has no
            // English entry.
            if (this.languageCache == null) {
                LanguageInfo fallback;
                if (english == null) {
                    fallback = LanguageInfo.languages[0];
                }
                else {
                    fallback = english;
                }
                this.languageCache = fallback;
            }
        }
        return this.languageCache;
    }
    
    /**
     * Goes through getLanguage, so it also triggers and caches the language resolution.
     */
    public final String getLanguageCode() {
        return this.getLanguage().localeCode;
    }
    
    /**
     * Tests one bit of the mask. For example, mask 5120 (bits 10 and 12) gives true for bits 10
     * and 12 and false for every other bit.
     */
    private static boolean testFeature(final long mask, final short bit) {
        return (mask & 1L << bit) != 0x0L;
    }
    
    /**
     * Stores the mask and recomputes each derived flag, and hasPremium copies hasTbt instead of
     * testing a bit of its own. With 5120, hasTbt, hasPremium and hasAbAccess become true while
     * hasSpeedCameras, hasTurnInstructions and hasTts become false. Because isDemoMode needs
     * hasPremium, clearing bit 10 also ends effective demo mode for every getter that checks it.
     */
    public final void setFeatures(final long features) {
        AppServices.logger.log("features: " + features);
        this.features = features;
        this.hasSpeedCameras = testFeature(features, (short)5);
        this.hasTurnInstructions = testFeature(features, (short)0);
        this.hasTbt = testFeature(features, (short)10);
        this.hasAbAccess = testFeature(features, (short)12);
        this.hasPremium = this.hasTbt;
        this.hasSafeLane = testFeature(features, (short)11);
        this.hasJavaVideo = testFeature(features, (short)13);
        this.hasHbrd = testFeature(features, (short)15);
        this.hasTts = testFeature(features, (short)16);
        this.hasBbm = testFeature(features, (short)18);
        this.hasAltServer = testFeature(features, (short)19);
        this.hasFeatureEight = testFeature(features, (short)8);
        this.hasFeatureFour = testFeature(features, (short)4);
        AppServices.logger.log("has TI:      " + this.hasTurnInstructions);
        AppServices.logger.log("has SC:      " + this.hasSpeedCameras);
        AppServices.logger.log("has TBT:     " + this.hasTbt);
        AppServices.logger.log("has AB:      " + this.hasAbAccess);
        AppServices.logger.log("has SL:      " + this.hasSafeLane);
        AppServices.logger.log("has JV:      " + this.hasJavaVideo);
        AppServices.logger.log("has HBRD:    " + this.hasHbrd);
        AppServices.logger.log("has TTS:     " + this.hasTts);
        AppServices.logger.log("has BBM:     " + this.hasBbm);
        AppServices.logger.log("has ALTSRVR: " + this.hasAltServer);
    }
    
    /**
     * Reads languageCache directly, so getLanguage must have run first. Imperial units are
     * reported only when the stored preference and the language's hasSpellcheck flag are both set.
     */
    public final boolean isImperialUnits() {
        return this.imperialUnits && this.languageCache.hasSpellcheck;
    }
    
    public final void setImperialUnits(final boolean imperialUnits) {
        this.imperialUnits = imperialUnits;
    }
    
    /**
     * Also needs getLanguage to have filled languageCache first. 12-hour time is reported only
     * when the preference and the language's hasHyphenation flag are both set.
     */
    public final boolean isTime12h() {
        return this.time12h && this.languageCache.hasHyphenation;
    }
    
    public final void setTime12h(final boolean time12h) {
        this.time12h = time12h;
    }
    
    /**
     * The effective mode needs both the stored flag and premium, so the stored flag has no effect
     * without hasPremium.
     */
    public final boolean isDemoMode() {
        return this.demoMode && this.hasPremium;
    }
    
    /**
     * Acts only when the request differs from the effective mode, and the stored flag can become
     * true only with premium. Service availability is sampled before and after the change. An
     * active navigator is refreshed only when this change took service access away, not when it
     * restored it.
     */
    public final void setDemoMode(final boolean demoMode) {
        if (getInstance().isDemoMode() != demoMode) {
            final boolean couldUseService = Utils.canUseService();
            this.demoMode = (demoMode && this.hasPremium);
            final Navigation navigator = Core.getInstance().navigator;
            final boolean serviceLost = !Utils.canUseService() && couldUseService;
            if (navigator.isActive() && serviceLost) {
                navigator.refresh();
            }
        }
    }
    
    /**
     * Reported as off in demo mode whatever is stored. The setter ignores changes in demo mode, so
     * the user's choice returns when demo mode ends.
     */
    public final boolean isTrafficEnabled() {
        return this.trafficEnabled && !this.isDemoMode();
    }
    
    public final void setTrafficEnabled(final boolean trafficEnabled) {
        if (!this.isDemoMode()) {
            this.trafficEnabled = trafficEnabled;
        }
    }
    
    /**
     * Same demo-mode rule as traffic: reported off in demo mode, and the setter below does nothing
     * while it is active.
     */
    public final boolean isCompassEnabled() {
        return this.compassEnabled && !this.isDemoMode();
    }
    
    public final void setCompassEnabled(final boolean compassEnabled) {
        if (!this.isDemoMode()) {
            this.compassEnabled = compassEnabled;
        }
    }
    
    /**
     * Ignored in demo mode. The getter below also requires the speed camera feature, bit 5.
     */
    public final void setSpeedAlertsEnabled(final boolean speedAlertsFlag) {
        if (!this.isDemoMode()) {
            this.speedAlertsFlag = speedAlertsFlag;
        }
    }
    
    public final boolean isSpeedAlertsEnabled() {
        return this.speedAlertsFlag && this.hasSpeedCameras && !this.isDemoMode();
    }
    
    /**
     * Depends only on the stored flag and bit 5, not on demo mode, and its setter always applies.
     */
    public final boolean isSpeedCameraWarning() {
        return this.speedCameraWarning && this.hasSpeedCameras;
    }
    
    public final void setSpeedCameraWarning(final boolean speedCameraWarning) {
        this.speedCameraWarning = speedCameraWarning;
    }
    
    /**
     * Needs the turn-instruction feature, bit 0, and no demo mode. The setter ignores changes in
     * demo mode.
     */
    public final boolean isVoiceEnabled() {
        return this.voiceEnabledFlag && this.hasTurnInstructions && !this.isDemoMode();
    }
    
    public final void setVoiceEnabled(final boolean voiceEnabledFlag) {
        if (!this.isDemoMode()) {
            this.voiceEnabledFlag = voiceEnabledFlag;
        }
    }
    
    /**
     * Needs the TTS feature, bit 16, and no demo mode. This uses ttsEnabledFlag, not the public
     * ttsEnabled field.
     */
    public final boolean isTtsEnabled() {
        return this.ttsEnabledFlag && this.hasTts && !this.isDemoMode();
    }
    
    public final void setTtsEnabled(final boolean ttsEnabledFlag) {
        if (!this.isDemoMode()) {
            this.ttsEnabledFlag = ttsEnabledFlag;
        }
    }
    
    /**
     * Returns 0 without turn instructions or in demo mode, and the stored value is kept for when
     * those conditions change.
     */
    public final int getPrimaryThreshold() {
        int primaryThreshold;
        if (this.hasTurnInstructions && !this.isDemoMode()) {
            primaryThreshold = this.primaryThreshold;
        }
        else {
            primaryThreshold = 0;
        }
        return primaryThreshold;
    }
    
    public final int getSecondaryThreshold() {
        int secondaryThreshold;
        if (this.hasTurnInstructions && !this.isDemoMode()) {
            secondaryThreshold = this.secondaryThreshold;
        }
        else {
            secondaryThreshold = 0;
        }
        return secondaryThreshold;
    }
    
    /**
     * Both threshold setters do nothing in demo mode, just like the other gated setters.
     */
    public final void setPrimaryThreshold(final int primaryThreshold) {
        if (!this.isDemoMode()) {
            this.primaryThreshold = primaryThreshold;
        }
    }
    
    public final void setSecondaryThreshold(final int secondaryThreshold) {
        if (!this.isDemoMode()) {
            this.secondaryThreshold = secondaryThreshold;
        }
    }
    
    /**
     * Stages three language names without touching the active fields. applyLocaleNames copies them
     * over later, including nulls if nothing was staged.
     */
    public final void setLocaleNames(final String language, final String fallback, final String defaultLanguage) {
        this.savedLanguage = language;
        this.savedLanguageFallback = fallback;
        this.savedLanguageDefault = defaultLanguage;
    }
    
    public final void applyLocaleNames() {
        this.language = this.savedLanguage;
        this.languageFallback = this.savedLanguageFallback;
        this.languageDefault = this.savedLanguageDefault;
    }
    
    /**
     * Returns the selected flag of the resolved language entry, resolving and caching it if
     * needed.
     */
    public final boolean isRightToLeft() {
        return this.getLanguage().selected;
    }
    
    /**
     * Returns the resolved entry's speechCode.
     */
    public final String getLanguageTag() {
        return this.getLanguage().speechCode;
    }
    
    /**
     * A constant with bits 0 through 16 set, which is 2 to the 17th minus 1.
     */
    public static long getFeatureMask() {
        return 131071L;
    }
    
    /**
     * Clears the cached map level of each region whose new value differs from its current one, and
     * a region absent from the current table counts as -1. For example, current {{3,7}} and new
     * {{3,7},{4,2}} clears only region 4. The array is adopted by reference, and each row needs at
     * least two columns.
     */
    public final void setRegionTable(final int[][] regionTable) {
        for (int i = 0; i < regionTable.length; ++i) {
            final int regionId = regionTable[i][0];
            if (this.getRegionValue(regionId) != regionTable[i][1]) {
                MapCache.clearLevel(regionId);
            }
        }
        this.regionTable = regionTable;
    }
    
    /**
     * Linear scan that returns the second column of the first row with this id, or -1 when no row
     * has it.
     */
    public final int getRegionValue(final int regionId) {
        for (int i = 0; i < this.regionTable.length; ++i) {
            if (this.regionTable[i][0] == regionId) {
                return this.regionTable[i][1];
            }
        }
        return -1;
    }
}
