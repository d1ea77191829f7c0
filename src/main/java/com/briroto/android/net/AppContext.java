package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GValue;
import com.briroto.android.hal.PlatformContext;

/**
 * App Context interface. Holds implementation specific
 * fields for use with the client.
 */
public interface AppContext extends BrirotoClient
{
    /**
     * Sets the last known screen width to use.
     *
     * @param   width   Width in pixels.
     */
    void setX(int width);

    /**
     * Sets the last known screen height to use.
     *
     * @param   height   Height in pixels.
     */
    void setY(int height);

    /**
     * Adds an auth object.
     *
     * @param   id          Id corresponding to the auth object.
     * @param   expiration  Expiration time.
     * @param   token       Token.
     * @param   oauth       Additional data.
     *
     * @return  True if the object was added successfully, false otherwise.
     */
    boolean addAuth(String id, long expiration, String token, GValue oauth);

    /**
     * Sets the prefix to use with the current session.
     *
     * @param   prefix     Prefix to use.
     */
    void setPrefix(String prefix);

    /**
     * Sets the account secret for the current
     * session.
     *
     * @param   secret  New secret value to save.
     */
    void setSecret(String secret);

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
     * Notifies session that device has been paused.
     */
    void onPause();

    /**
     *  Get name of session instance.
     */
    String getName();

    /**
     * Gets the prefix used with the settings.
     *
     * @return String   String prefix.
     */
    String getPrefix();

    /*
     * Return major version.
     */
    int getMajorVersion();

    /*
     * Return minor version.
     */
    int getMinorVersion();
}
