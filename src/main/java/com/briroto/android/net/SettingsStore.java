package com.briroto.android.net;

import com.briroto.android.api.Observable2;
import com.briroto.android.api.UserSettings;
import com.briroto.android.core.GValue;
import com.briroto.android.hal.CookieStore;
import com.briroto.android.hal.PlatformContext;

/**
 * Interface definition for settings storage objects.
 */
public interface SettingsStore extends UserSettings, Observable2
{
    /**
     * Set the maximum share ticket duration.
     *
     * @param   duration    Allowed maximum share time.
     */
    void setMaxTicketDuration(int duration);

    /**
     * Set the location post rate.
     *
     * @param   ms  Time between posts.
     */
    void setPostRatePeriod(int ms);

    /**
     * Loads the cookie.
     *
     * @param   cover   Cookie store.
     * @param   name    Name for cookie.
     * @param   domain  Domain to load from.
     *
     * @return  Cookie from the system if found, else null.
     */
    GValue loadCookie(CookieStore cover, String name, String domain);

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
    void init(PlatformContext hal, String host, String storeName, String viewer);

    /**
     * Retrieve a particular set of settings.
     *
     * @param   key     Setting key.
     *
     * @return  Dictionary for key.
     */
    GValue getSettingsMap(String key);

    /**
     * Determines if a setting exists already or not.
     *
     * @param   name    Name of setting.
     *
     * @return  True if has setting already, false otherwise.
     */
    boolean hasSetting(String name);

    /**
     * Clears the named setting.
     *
     * @param   name    Name of data to clear.
     */
    void clearSetting(String name);

    /**
     * Removes the named setting.
     *
     * @param   name    Name of data to remove.
     */
    void removeSetting(String name);

    /**
     * Stores a string setting under a code.
     *
     * @param   code    Code to store setting under.
     * @param   value   Value to store.
     */
    void setStringValue(long code, String value);

    /**
     * Stores a long setting by name.
     *
     * @param   name        Name to store setting under.
     * @param   value       Value to store.
     */
    void setLongSetting(String name, long value);

    /**
     * Stores a string setting.
     *
     * @param   section     Section to store data in.
     * @param   group       Group to store setting under.
     * @param   name        Name to store setting under.
     * @param   value       Value to store.
     */
    void setSetting(String section, String group, String name, String value);

    /**
     * Sets the current state to specified map.
     *
     * @param state    New state map.
     */
    void setState(GValue state);

    /**
     * Retrieves the tickets state for the session.
     *
     * @return  Tickets state.
     */
    GValue getTicketsState();

    /**
     * Retrieves the contacts state for the session.
     *
     * @return  Contacts state.
     */
    GValue getContactsState();

    /**
     * Store name for settings.
     *
     * @return  Store name for settings.
     */
    String getStoreName();

    /**
     * Clears the stored data.
     */
    void clearAll();

    /**
     * Retrieves the session key to use with the session.
     *
     * @return  Id to use for current session.
     */
    String getSessionKey();

    /**
     * Retrieves the last update time for the session.
     *
     * @return  Last update time.
     */
    long getLastUpdate();

    /**
     * Retrieves the account secret for the current
     * session.
     *
     * @return  Account secret value.
     */
    String getSecret();

    /**
     * Data for places list.
     *
     * @return  Data for places list.
     */
    GValue getPlacesState();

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
    long getMinPollInterval();

    /**
     * Retrieves the maximum polling interval.
     *
     * @return  Maximum polling interval.
     */
    long getMaxPollInterval();

    /**
     * Retrieves the endpoint setting.
     *
     * @return  Endpoint value.
     */
    String getEndpoint();

    /**
     * Retrieves the server time seen on the last update.
     *
     * @return  Server time of the last update.
     */
    long getServerTime();

    /**
     * Store a string setting by name.
     *
     * @param   name    Name of setting to store.
     * @param   value   Value to store.
     */
    void setValue(String name, String value);

    /**
     * Instructs the store to write its contents.
     */
    void save();

    /**
     * Stops the store.
     */
    void stop();
}
