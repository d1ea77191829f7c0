package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PlatformContext;

/**
 * App Context interface. Holds implementation specific
 * fields for use with the client.
 */
public interface AppContext extends BrirotoClient
{
    /**
     * Sets the console log level (1..7).
     *
     * @param   level   Log level.
     */
    void setDebugLogLevel(int level);

    /**
     * Sets the file log level (1..7).
     *
     * @param   level   Log level.
     */
    void setFileLogLevel(int level);

    /**
     * Stores a message event for an account.
     *
     * @param   account     Account the event belongs to.
     * @param   timestamp   Event time.
     * @param   title       Event title.
     * @param   payload     Additional data.
     *
     * @return  True if the event was stored, false otherwise.
     */
    boolean addEvent(String account, long timestamp, String title, ValueMap payload);

    /**
     * Registers a device with the server.
     *
     * @param   deviceId   Device to register.
     */
    void requestStatus(String deviceId);

    /**
     * Sets the channel (group name) the session listens to.
     *
     * @param   channel  Channel name.
     */
    void joinChannel(String channel);

    /**
     * Gets the account user id for the current session.
     *
     * @return  The user id.
     */
    String getUserId();

    /**
     * Retrieves the application api key value.
     *
     * @return  Api key.
     */
    String getApiKey();

    /**
     * Get the session HAL.
     *
     * @return  Session HAL object.
     */
    PlatformContext getPlatform();

    /**
     * Retrieves the favorites manager.
     *
     * @return  FavoritesManager used by the current session.
     */
    FavoritesManager getFavoritesManager();

    /**
     * Gets the contact store for the given user.
     *
     * @return ContactStore  The contact store.
     */
    ContactStore getContactStore();

    /**
     * Gets the place store for the given user.
     *
     * @return PlaceStore  The place store.
     */
    PlaceStore getPlaceStore();

    /**
     * Gets the place list for the given user.
     *
     * @return PlaceList    Place list for the given user.
     */
    PlaceList getPlaceList();

    /**
     * Gets the internal app analytics object.
     *
     * @return Analytics  Internal analytics object.
     */
    Analytics getAnalytics();

    /**
     * Registers the device with the server without a device id.
     */
    void requestAllStatus();

    /**
     *  Gets the current log file.
     */
    String getLogTimestamp();

    /**
     * Gets the prefix used with the settings.
     *
     * @return String   String prefix.
     */
    String getPrefix();

    /*
     * Returns the console log level.
     */
    int getDebugLogLevel();

    /*
     * Returns the file log level.
     */
    int getFileLogLevel();
}
