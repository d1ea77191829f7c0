/*
 * Contract for the observable favorites list: in FavoritesManagerImpl, init opens the account's
 * store, setSession enables change events, reads load lazily, and save, setActive(false) or stop
 * persist.
 */
package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GObservable;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.PlatformContext;

/**
 * Manages a list of favorite tickets.
 */
public interface FavoritesManager extends GObservable
{
    void init(PlatformContext hal, String accountId);

    void setSession(BrirotoClient session);

    void setDefaultFavorite(Ticket ticket);

    void addFavorite(Ticket ticket);

    Ticket findFavorite(Ticket ticket);

    /**
     * In FavoritesManagerImpl, out-of-range or equal indexes leave the list unchanged.
     */
    void moveFavorite(int fromIndex, int toIndex);

    boolean hasFavorite(Ticket ticket);

    Ticket getDefaultFavorite();

    GArray<Ticket> getFavorites();

    void removeFavorite(Ticket ticket);

    void removeFavoriteAt(int index);

    void save();

    void setActive(boolean active);

    void stop();
}
