package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.CookieStore;
import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.hal.FileStore;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformContext;
import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.json.JsonUtil;

import java.util.Enumeration;

/**
 * Holds config, device, account and token data for one account id and keeps it in a persistent
 * store and a keychain. Fields are only set up by open(), so every accessor expects open() to have
 * run first.
 */
class AccountConfig implements SettingsStore
{
    //  Construction
    public AccountConfig()
    {
        // Create config store
        m_configStore = new PersistentStore();
        
        // Create listener
        m_listeners = new EventSink(PhoneUtil.staticString("Config"));
    }

    //  SettingsStore Interface API
    @Override
    public void open(PlatformContext platform, String accountId, String accountKey, String apiKey)
    {
        // Remember context
        m_platform = platform;
        m_accountId = accountId;
        // The account key is normalized once here, and every per-account map (tokens, push, motd,
        // image urls) is keyed by this normalized form.
        m_currentAccountKey = CommandParser.normalizeKey(accountKey);
        m_apiKey = apiKey;

        // Figure out hash for keychain access
        m_deviceHash = computeDeviceHash(m_platform);
        
        // Open up the config store
        m_configStore.open(m_platform, m_accountId, null, PhoneUtil.staticString("config_v2"));
        
        // Load config
        m_config = m_configStore.load();
        
        // Construct filenames
        m_deviceFileName = PersistentStore.buildKeyName(accountId, m_deviceHash, m_deviceFileSuffix);
        // The accounts entry takes no device hash, so it is shared across apps for the same
        // account id, while the device and token entries below carry the hash.
        m_accountsFileName = PersistentStore.buildKeyName(accountId, null, KEY_ACCOUNTS);
        m_tokensFileName = PersistentStore.buildKeyName(accountId, m_deviceHash, m_tokensFileSuffix);
        
        // Construct key chain based on account id
        m_storage = PlatformFactory.createKeychain(m_platform.getContext(), accountId);

        // Load device data
        String deviceJson = m_storage.getCookieValue(m_deviceFileName);
        // An empty or missing value leaves the field null; initDefaults and loadDeviceData then
        // replace null with empty maps.
        m_deviceData = (PhoneUtil.isEmpty(deviceJson) ? null : JsonUtil.parseJson(deviceJson));
        
        // Load account data
        String accountsJson = m_storage.getCookieValue(m_accountsFileName);
        // A parse result of null is also allowed here and gets filled in by initDefaults.
        m_accountsData = (PhoneUtil.isEmpty(accountsJson) ? null : JsonUtil.parseJson(accountsJson));

        // Load token data
        String tokenJson = m_storage.getCookieValue(m_tokensFileName);
        m_tokensData = (PhoneUtil.isEmpty(tokenJson) ? null : JsonUtil.parseJson(tokenJson));

        // Initialize defaults
        initDefaults();
        
        // Load/generate device information
        loadDeviceData();
    }

    @Override
    public void save()
    {
        // Save config
        m_configStore.save(m_config);
        
        // Save device data
        saveDeviceData();
        
        // Save accounts
        saveAccounts();
        
        // Save tokens
        saveTokens();
    }

    /**
     * Only saves and stops when a session is set, so calling stop before setSession, or twice,
     * does nothing.
     */
    @Override
    public void stop()
    {
        if (m_session != null)
        {
            // Save down state
            save();
            
            // Stop config store
            m_configStore.stop();

            // Clear session
            m_session = null;
        }
    }
    
    // Non-API
    private void initDefaults()
    {
        // Make sure we have the config
        if (m_config == null)
        {
            // Each default below is written only when its key is missing, so stored values are
            // left alone.
            m_config = new JsonValue(2);
        }
        
        // Share location by default
        if (!m_config.hasKey(m_shareLocationKey))
        {
            m_config.put(m_shareLocationKey, true);
        }
        
        // Share speed by default
        if (!m_config.hasKey(m_shareSpeedKey))
        {
            m_config.put(m_shareSpeedKey, true);
        }
        
        // Permission not granted by default
        if (!m_config.hasKey(PhoneUtil.staticString("g.pGrAWa")))
        {
            m_config.put(PhoneUtil.staticString("g.pGrAWa"), false);
        }
        
        // Expire on arrival by default
        if (!m_config.hasKey(PhoneUtil.staticString("g.expOnAr")))
        {
            m_config.put(PhoneUtil.staticString("g.expOnAr"), 1L);
        }
        
        // No debug by default
        if (!m_config.hasKey(PhoneUtil.staticString("g.debug")))
        {
            m_config.put(PhoneUtil.staticString("g.debug"), false);
        }
        
        // MOTD tracker by default
        if (!m_config.hasKey(PhoneUtil.staticString("g.motd")))
        {
            ValueMap motd = new JsonValue(2);
            
            m_config.putMap(PhoneUtil.staticString("g.motd"), motd);
        }
        
        // Debug log level by default
        if (!m_config.hasKey(PhoneUtil.staticString("g.dbgLog")))
        {
            m_config.put(PhoneUtil.staticString("g.dbgLog"), 7L);
        }
        
        // File log level by default
        if (!m_config.hasKey(PhoneUtil.staticString("g.fileLog")))
        {
            m_config.put(PhoneUtil.staticString("g.fileLog"), 7L);
        }
        
        // Default log upload url
        if (!m_config.hasKey(PhoneUtil.staticString("g.logUrl")))
        {
            m_config.put(PhoneUtil.staticString("g.logUrl"), AppConstants.getUploadUrl());
        }
        
        // Request timeout
        if (!m_config.hasKey(PhoneUtil.staticString("g.getRt")))
        {
            m_config.put(PhoneUtil.staticString("g.getRt"), 5000L);
        }
        
        // Max ticket length
        if (!m_config.hasKey(PhoneUtil.staticString("g.mxTktLen")))
        {
            // Four hours in milliseconds: 4 * 60 * 60 * 1000 = 14,400,000.
            m_config.put(PhoneUtil.staticString("g.mxTktLen"), 4L * 60 * 60 * 1000);
        }
        
        // Point refresh period
        if (!m_config.hasKey(PhoneUtil.staticString("g.ptRtPrd")))
        {
            // Two minutes in milliseconds: 2 * 60 * 1000 = 120,000.
            m_config.put(PhoneUtil.staticString("g.ptRtPrd"), 2L * 60 * 1000);
        }
        
        // Make sure we have account data
        if (m_accountsData == null)
        {
            m_accountsData = new JsonValue(2);
        }
        
        // Make sure we have token data
        if (m_tokensData == null)
        {
            m_tokensData = new JsonValue(2);
        }
    }
    
    /**
     * Must run after initDefaults and after m_deviceFileName is built, because a migration here
     * calls saveDeviceData.
     */
    private void loadDeviceData()
    {
        // Check if we need to generate a new data structure or not
        if (m_deviceData == null)
        {
            // Attempt to load it and if it's null then we have to generate it
            String oldName = PersistentStore.buildKeyName(m_accountId, null, m_deviceFileSuffix);
            // Looks for data stored under the older key name that has no device hash, so it can be
            // moved over to the hashed name.
            String deviceJson = m_storage.getCookieValue(oldName);
            if (PhoneUtil.isEmpty(deviceJson))
            {
                // Create a new one and we'll fill in the data after
                m_deviceData = new JsonValue(2);
            }
            else
            {
                // We have old data so we just need to convert to new format
                m_deviceData = JsonUtil.parseJson(deviceJson);
                
                // Drop the entry under the old name
                m_storage.hasCookie(oldName);
                
                // Save the data
                saveDeviceData();
            }
        }
        
        // Make sure we have id for device
        if (!m_deviceData.hasKey(PhoneUtil.staticString("id")))
        {
            // Generate id based on device information
            String deviceUuid = DeviceUtil.generateUuid(m_platform.getContext());
            
            // Put identifier in store
            m_deviceData.put(PhoneUtil.staticString("id"), deviceUuid);
        }
        
        // Make sure we have push data for device
        if (!m_deviceData.hasKey(PhoneUtil.staticString("push")))
        {
            // Create push data store
            ValueMap pushData = new JsonValue(2);
            
            // Store in data for later usage
            m_deviceData.putMap(PhoneUtil.staticString("push"), pushData);
        }
    }

    //  SettingsStore API
    @Override
    public void setMode(int expireOnArrive)
    {
        // The value is stored as an int here, while the default set in initDefaults is a long;
        // getExpireOnArrive reads it back with getLong.
        m_config.put(PhoneUtil.staticString("g.expOnAr"), expireOnArrive);
        
        if (m_session != null)
        {
            // Listeners only get notified while a session is attached.
            onEvent(m_session, 65540, 1, null);
        }
    }

    @Override
    public int getMode()
    {
        // The long value is narrowed to int, so anything outside the int range wraps around.
        return (int) m_config.getLong(PhoneUtil.staticString("g.expOnAr"));
    }

    @Override
    public void setTrackingEnabled(boolean sharingLocation)
    {
        m_config.put(m_shareLocationKey, sharingLocation);
        
        if (m_session != null)
        {
            onEvent(m_session, 65540, 2, null);
        }
    }

    @Override
    public boolean isTracking()
    {
        return 0L != m_config.getLong(m_shareLocationKey);
    }

    @Override
    public void allowSpeedSharing(boolean allowed)
    {
        m_config.put(m_shareSpeedKey, allowed);
    }

    @Override
    public boolean isSharingSpeed()
    {
        return 0L != m_config.getLong(m_shareSpeedKey);
    }

    @Override
    public void setAllowed(boolean granted)
    {
        m_config.put(PhoneUtil.staticString("g.pGrAWa"), granted);
    }

    @Override
    public boolean isAllowed()
    {
        return 0L != m_config.getLong(PhoneUtil.staticString("g.pGrAWa"));
    }
    
    @Override
    public int getLevel()
    {
        // 14,400,000 fits in an int, but longer durations set through the config could overflow
        // when cast.
        return (int) m_config.getLong(PhoneUtil.staticString("g.mxTktLen"));
    }

    @Override
    public int getInterval()
    {
        return (int) m_config.getLong(PhoneUtil.staticString("g.ptRtPrd"));
    }

    @Override
    public void setEnabled(boolean debugMode)
    {
        m_config.put(PhoneUtil.staticString("g.debug"), debugMode);
    }
    
    @Override
    public boolean isEnabled()
    {
        return 0L != m_config.getLong(PhoneUtil.staticString("g.debug"));
    }

    @Override
    public String getDeviceId()
    {
        return m_deviceData.getString(PhoneUtil.staticString("id"));
    }

    @Override
    public void setSession(Session session)
    {
        m_session = session;
    }
    
    /**
     * The hash depends only on the app package name, so every install of the same app gets the
     * same hash.
     */
    public static String computeDeviceHash(PlatformContext platform)
    {
        // Hash of the app package name
        return DeviceUtil.sha1Hex(DeviceUtil.getAppPackageName(platform.getContext()));
    }
    
    /**
     * Builds the same three key names as open() so it can clear them without an open instance. The
     * suffix strings have to match the field values below.
     */
    public static void deleteAccountData(PlatformContext platform, String accountId)
    {
        // Figure out hash for keychain access
        String deviceHash = computeDeviceHash(platform);
        
        // Construct filenames
        String deviceFileName = PersistentStore.buildKeyName(accountId, deviceHash, PhoneUtil.staticString("briroto_device_v2"));
        String accountsFileName = PersistentStore.buildKeyName(accountId, null, PhoneUtil.staticString("briroto_accounts_v2"));
        String tokensFileName = PersistentStore.buildKeyName(accountId, deviceHash, PhoneUtil.staticString("briroto_tokens_v2"));
        
        // Delete all the files
        CookieStore storage = PlatformFactory.createKeychain(platform.getContext(), accountId);
        storage.hasCookie(deviceFileName);
        storage.hasCookie(accountsFileName);
        storage.hasCookie(tokensFileName);
    }
    
    public static void deleteConfigFile(FileStore reconciler, String accountId)
    {
        reconciler.deleteFile(PersistentStore.buildFileName(accountId, PhoneUtil.staticString("config_v2")));
    }

    @Override
    public void setCredentialsFor(String key, String apiKey, String uname, String psw)
    {
        // A key that does not parse as an account key is silently ignored.
        String accountKey = CommandParser.parseAccountKey(key);
        if (accountKey != null)
        {
            // Put credentials
            putCredentials(CommandParser.normalizeKey(accountKey), apiKey, uname, psw);
        }
    }

    @Override
    public ValueMap getAccount(String key)
    {
        String accountKey = CommandParser.parseAccountKey(key);
        return (accountKey == null ? null : getAccountByKey(CommandParser.normalizeKey(accountKey)));
    }

    @Override
    public void setCredentials(String uname, String psw)
    {
        // Put credentials
        putCredentials(m_currentAccountKey, m_apiKey, uname, psw);
    }

    @Override
    public ValueMap getCurrentAccount()
    {
        // Return current account
        return getAccountByKey(m_currentAccountKey);
    }

    private void putCredentials(String accountKey, String apiKey, String uname, String psw)
    {
        // Create new credential data
        ValueMap credentials = new JsonValue(2);
        
        // Put credential data
        credentials.put(PhoneUtil.staticString("key"), apiKey);
        credentials.put(PhoneUtil.staticString("un"), uname);
        credentials.put(PhoneUtil.staticString("psw"), psw);

        // Put credentials into data
        m_accountsData.putMap(accountKey, credentials);

        // Save to cookiestore
        saveAccounts();
    }

    public ValueMap getAccountByKey(String accountKey)
    {
        // Make sure we have accounts
        if (m_accountsData != null)
        {
            // Return account info for key
            return m_accountsData.getMapByKey(accountKey);
        }

        // No accounts yet
        return null;
    }

    /**
     * Replaces both the accounts file name and the in-memory accounts, so any unsaved account
     * changes are lost.
     */
    @Override
    public ValueMap loadAccount(CookieStore storage, String accountId, String key)
    {
        // Load accounts
        m_accountsFileName = PersistentStore.buildKeyName(accountId, null, KEY_ACCOUNTS);
        String accountsJson = storage.getCookieValue(m_accountsFileName);
        if (PhoneUtil.isEmpty(accountsJson))
        {
            // No account data
            return null;
        }
        
        // Parse the accounts
        m_accountsData = JsonUtil.parseJson(accountsJson);
        if (m_accountsData == null)
        {
            // Invalid data
            return null;
        }
        
        // Get the account information
        return getAccount(key);
    }

    @Override
    public ValueMap getAccounts()
    {
        // Return accounts
        return m_accountsData;
    }

    @Override
    public void setToken(String ticketToken, long expiresAt)
    {
        ValueMap tokenData = new JsonValue(2);
        tokenData.put(PhoneUtil.staticString("token"), ticketToken);
        tokenData.put(PhoneUtil.staticString("valid"), expiresAt);
        // One token is kept per account key, and a new call replaces the earlier one.
        m_tokensData.putMap(m_currentAccountKey, tokenData);
        saveTokens();
    }

    @Override
    public String getToken()
    {
        String token = null;
        
        // Get sub-map for account key
        ValueMap tokenData = m_tokensData.getMapByKey(m_currentAccountKey);
        if (tokenData != null)
        {
            // Check for expiration
            long validUntil = tokenData.getLong(PhoneUtil.staticString("valid"));
            // Needs an attached session. The token counts as valid up to and including the expiry
            // time, and an expired token is removed and saved at once.
            if (validUntil < m_session.getTime())
            {
                // Token is invalid so clear it out
                clearToken();
            }
            else
            {
                // Extract token
                token = tokenData.getString(PhoneUtil.staticString("token"));
            }
        }
        
        return token;
    }

    /**
     * True while a token that has not expired is stored for the current account.
     */
    @Override
    public boolean isAuthorized()
    {
        return !PhoneUtil.isEmpty(getToken());
    }

    /**
     * True when the server named in a link is the server this session talks to.
     */
    @Override
    public boolean matchesServer(String server)
    {
        return (null != server) && (null != m_session) && server.equalsIgnoreCase(m_session.getServerAddress());
    }

    @Override
    public void clearToken()
    {
        // Remove the token
        m_tokensData.remove(m_currentAccountKey);
        saveTokens();
    }

    @Override
    public void setImageUrls(ValueMap imageUrls)
    {
        // Get list of image urls
        ValueMap config = m_config.getMapByKey(PhoneUtil.staticString("g.iurls"));
        if (config == null)
        {
            // Create and store
            config = new JsonValue(2);
            m_config.putMap(PhoneUtil.staticString("g.iurls"), config);
        }

        // Add the image urls
        config.putMap(m_currentAccountKey, imageUrls);
    }

    @Override
    public boolean isImageUrlAllowed(String url)
    {
        // Return true by default
        boolean allowed = true;
        
        // Make sure it's not empty or null
        if (!PhoneUtil.isEmpty(url) && m_config != null && m_currentAccountKey != null)
        {
            // Grab allowed urls
            ValueMap urls = m_config.getMapByKey(PhoneUtil.staticString("g.iurls"));
            if (urls != null)
            {
                // Grab account allowed urls
                ValueMap accountUrls = urls.getMapByKey(m_currentAccountKey);
                if (accountUrls != null && accountUrls.size() != 0)
                {
                    // Figure out if it's allowed or not
                    allowed = accountUrls.hasKey(url);
                }
            }
        }
        
        return allowed;
    }

    @Override
    public void setPushId(String pushId)
    {
        // Find current account in list
        ValueMap pushData = m_deviceData.getMapByKey(PhoneUtil.staticString("push"));
        
        // Create entry
        ValueMap entry = new JsonValue(2);
        entry.put(PhoneUtil.staticString("id"), pushId);
        // The app version is stored with the push id so getPushId can throw away ids saved under a
        // different version.
        entry.put(PhoneUtil.staticString("ver"), getAppVersion());

        // Put push id
        pushData.putMap(m_currentAccountKey, entry);

        // Save out device data
        saveDeviceData();
    }

    @Override
    public String getPushId()
    {
        // Find current account in list
        String pushId = null;
        ValueMap pushData = m_deviceData.getMapByKey(PhoneUtil.staticString("push"));
        
        // Get push entry for current account
        ValueMap entry = pushData.getMapByKey(m_currentAccountKey);
        if (entry != null)
        {
            String currentVersion = getAppVersion();
            String oldVersion = entry.getString(PhoneUtil.staticString("ver"));
            
            // Make sure versions match
            if (PhoneUtil.safeEquals(currentVersion, oldVersion))
            {
                // Versions match so return id
                pushId = entry.getString(PhoneUtil.staticString("id"));
            }
            else
            {
                // Versions do not match so clear out entry
                pushData.remove(m_currentAccountKey);
                saveDeviceData();
            }
        }

        return pushId;
    }

    private String getAppVersion()
    {
        // Grab version of the application
        return PhoneUtil.stringOf(DeviceUtil.getAppVersion(m_platform.getContext()));
    }
    
    @Override
    public void setMotd(long timestamp, String context)
    {
        // Find current account in list
        ValueMap motd = m_config.getMapByKey(PhoneUtil.staticString("g.motd"));
        
        // Create entry
        ValueMap entry = new JsonValue(2);
        entry.put(PhoneUtil.staticString("ts"), timestamp);
        entry.put(PhoneUtil.staticString("ctx"), context);

        // Put motd info
        motd.putMap(m_currentAccountKey, entry);
    }
    
    @Override
    public long getMotdTime()
    {
        // Find current account in list
        ValueMap motd = m_config.getMapByKey(PhoneUtil.staticString("g.motd"));
        ValueMap entry = motd.getMapByKey(m_currentAccountKey);
        
        return (entry != null ? entry.getLong(PhoneUtil.staticString("ts")) : 0L);
    }
    
    @Override
    public String getMotdContext()
    {
        ValueMap motd = m_config.getMapByKey(PhoneUtil.staticString("g.motd"));
        ValueMap entry = motd.getMapByKey(m_currentAccountKey);
        
        return (entry != null ? entry.getString(PhoneUtil.staticString("ctx")) : null);
    }
    
    @Override
    public ValueMap getConfig()
    {
        return m_config;
    }
    
    @Override
    public void setViewer(String viewer)
    {
        // Store viewer identifier
        m_config.put(PhoneUtil.staticString("g.viewer"), viewer);
    }

    @Override
    public String getViewer()
    {
        // Grab viewer identifier
        return m_config.getString(PhoneUtil.staticString("g.viewer"));
    }
    
    @Override
    public long getDebugLogLevel()
    {
        return m_config.getLong(PhoneUtil.staticString("g.dbgLog"));
    }
    
    @Override
    public long getFileLogLevel()
    {
        return m_config.getLong(PhoneUtil.staticString("g.fileLog"));
    }
    
    @Override
    public String getLogUrl()
    {
        return m_config.getString(PhoneUtil.staticString("g.logUrl"));
    }
    
    @Override
    public long getRequestTimeout()
    {
        return m_config.getLong(PhoneUtil.staticString("g.getRt"));
    }
    
    @Override
    public void setMaxTicketLength(int maxTicketLength)
    {
        m_config.put(PhoneUtil.staticString("g.mxTktLen"), maxTicketLength);
    }
    
    @Override
    public void setPointRefreshPeriod(int pointRefreshPeriod)
    {
        m_config.put(PhoneUtil.staticString("g.ptRtPrd"), pointRefreshPeriod);
    }
    
    //  EventSink - Event Dispatching Interface API
    @Override
    public boolean addListener(EventListener listener)
    {
        return m_listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(EventListener listener)
    {
        return m_listeners.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return m_listeners.removeAllListeners();
    }

    @Override
    public GArray<EventListener> getListeners()
    {
        return m_listeners.getListeners();
    }

    @Override
    public void onEvent(BrirotoClient client, int eventType, int eventArg, Object extra)
    {
        m_listeners.eventsOccurred(PhoneUtil.wrapThis(this), client, eventType, eventArg, extra);
    }
    
    //  GObservable Implementation
    @Override
    public boolean containsKey(long key)
    {
        return m_listeners.hasProperty(key);
    }

    @Override
    public void setValue(long key, Object value)
    {
        m_listeners.setProperty(key, value);
    }

    @Override
    public Object getValue(long key)
    {
        return m_listeners.getProperty(key);
    }

    @Override
    public void removeValue(long key)
    {
        m_listeners.removeProperty(key);
    }

    @Override
    public Enumeration<Long> getKeys()
    {
        return m_listeners.propertyKeys();
    }

    @Override
    public void attach(GObservable observable)
    {
        m_listeners.copyPropertiesFrom(observable);
    }

    //  Non-API Methods
    private void saveDeviceData()
    {
        // Device and token entries pass true as the third storeCookie argument, while accounts
        // pass false.
        m_storage.storeCookie(m_deviceFileName, JsonUtil.toJsonString(m_deviceData), true);
    }
    
    private void saveAccounts()
    {
        m_storage.storeCookie(m_accountsFileName, JsonUtil.toJsonString(m_accountsData), false);
    }

    private void saveTokens()
    {
        m_storage.storeCookie(m_tokensFileName, JsonUtil.toJsonString(m_tokensData), true);
    }

    //  Members
    private PlatformContext m_platform;
    private String          m_apiKey;
    private String          m_currentAccountKey;
    private String          m_deviceHash;
    private ValueMap        m_deviceData;
    private ValueMap        m_accountsData;
    private ValueMap        m_tokensData;
    private ValueMap        m_config;
    private PersistentStore m_configStore;
    private CookieStore     m_storage;
    private Session         m_session;
    private String          m_accountId;
    private String          m_deviceFileName;
    private String          m_accountsFileName;
    private String          m_tokensFileName;
    private EventSink       m_listeners;
    
    // Configuration suffixes
    private String m_deviceFileSuffix       = PhoneUtil.staticString("briroto_device_v2");
    /**
     * Must match the suffix used in deleteAccountData, or deletion will miss this entry.
     */
    private String KEY_ACCOUNTS             = PhoneUtil.staticString("briroto_accounts_v2");
    private String m_tokensFileSuffix       = PhoneUtil.staticString("briroto_tokens_v2");
    private String m_shareLocationKey       = PhoneUtil.staticString("g.shareLoc");
    private String m_shareSpeedKey          = PhoneUtil.staticString("g.shareSp");
}
