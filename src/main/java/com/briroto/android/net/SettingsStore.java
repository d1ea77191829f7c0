package com.briroto.android.net;

import com.briroto.android.api.GObservable;
import com.briroto.android.api.UserSettings;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.CookieStore;
import com.briroto.android.hal.PlatformContext;

/**
 * Interface definition for settings storage objects.
 */
public interface SettingsStore extends UserSettings, GObservable
{
    /**
     * Set the maximum share ticket duration.
     *
     * @param   duration    Allowed maximum share time.
     */
    void setMaxTicketLength(int duration);

    /**
     * Set the location post rate.
     *
     * @param   ms  Time between posts.
     */
    void setPointRefreshPeriod(int ms);

    /**
     * Loads the cookie.
     *
     * @param   cover   Cookie store.
     * @param   name    Name for cookie.
     * @param   domain  Domain to load from.
     *
     * @return  Cookie from the system if found, else null.
     */
    ValueMap loadAccount(CookieStore cover, String name, String domain);

    /**
     * Sets the session to use.
     *
     * @param   session     Session to use.
     */
    void setSession(Session session);

    /**
     * Initialize the settings storage object.
     *
     * @param   hal         Platform hal object.
     * @param   host        Host that the session is communicating with.
     * @param   storeName   Store name for the session.
     * @param   viewer      Default viewer property.
     */
    void open(PlatformContext hal, String host, String storeName, String viewer);

    /**
     * Retrieve a particular set of settings.
     *
     * @param   key     Setting key.
     *
     * @return  Dictionary for key.
     */
    ValueMap getAccount(String key);

    /**
     * Determines if a setting exists already or not.
     *
     * @param   name    Name of setting.
     *
     * @return  True if has setting already, false otherwise.
     */
    boolean isImageUrlAllowed(String name);

    /**
     * Clears the named setting.
     *
     * @param   name    Name of data to clear.
     */
    void setPushId(String name);

    /**
     * Removes the named setting.
     *
     * @param   name    Name of data to remove.
     */
    void setViewer(String name);

    /**
     * Stores a string setting under a code.
     *
     * @param   code    Code to store setting under.
     * @param   value   Value to store.
     */
    void setMotd(long code, String value);

    /**
     * Stores a long setting by name.
     *
     * @param   name        Name to store setting under.
     * @param   value       Value to store.
     */
    void setToken(String name, long value);

    /**
     * Stores a string setting.
     *
     * @param   section     Section to store data in.
     * @param   group       Group to store setting under.
     * @param   name        Name to store setting under.
     * @param   value       Value to store.
     */
    void setCredentialsFor(String section, String group, String name, String value);

    /**
     * Sets the current state to specified map.
     *
     * @param state    New state map.
     */
    void setImageUrls(ValueMap state);

    /**
     * Retrieves the tickets state for the session.
     *
     * @return  Tickets state.
     */
    ValueMap getCurrentAccount();

    /**
     * Retrieves the contacts state for the session.
     *
     * @return  Contacts state.
     */
    ValueMap getAccounts();

    /**
     * Store name for settings.
     *
     * @return  Store name for settings.
     */
    String getToken();

    /**
     * Clears the stored data.
     */
    void clearToken();

    /**
     * Retrieves the session key to use with the session.
     *
     * @return  Id to use for current session.
     */
    String getPushId();

    /**
     * Retrieves the last update time for the session.
     *
     * @return  Last update time.
     */
    long getMotdTime();

    /**
     * Retrieves the account secret for the current
     * session.
     *
     * @return  Account secret value.
     */
    String getMotdContext();

    /**
     * Data for places list.
     *
     * @return  Data for places list.
     */
    ValueMap getConfig();

    /**
     * Retrieves the account viewer to associate with
     * the current session.
     *
     * @return  Account viewer value.
     */
    String getViewer();

    /**
     * Retrieves the minimum polling interval.
     *
     * @return  Minimum polling interval.
     */
    long getDebugLogLevel();

    /**
     * Retrieves the maximum polling interval.
     *
     * @return  Maximum polling interval.
     */
    long getFileLogLevel();

    /**
     * Retrieves the endpoint setting.
     *
     * @return  Endpoint value.
     */
    String getLogUrl();

    /**
     * Retrieves the server time seen on the last update.
     *
     * @return  Server time of the last update.
     */
    long getRequestTimeout();

    /**
     * Store a string setting by name.
     *
     * @param   name    Name of setting to store.
     * @param   value   Value to store.
     */
    void setCredentials(String name, String value);

    /**
     * Instructs the store to write its contents.
     */
    void save();

    /**
     * Stops the store.
     */
    void stop();

    boolean isAuthorized();
    boolean matchesServer(String server);
}
