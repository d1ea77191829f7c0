package se.pridatra.core.request;

import java.io.IOException;
import java.util.Vector;

import lombok.val;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Destinations;
import se.pridatra.model.Place;

/**
 * Loads destinations from the store, creates synchronization requests and
 * stores updates.
 */
public final class FavouritesManager implements ResponseListener {
    /**
     * Guards creation of the singleton only; the other static flags are changed without it.
     */
    private static Object lock = new Object();
    private static FavouritesManager instance = null;
    private static boolean dataReceived = false;
    private static boolean dirty = false;
    private MessageSink handler;
    private boolean firstSync = true;
    private ServerRequest request = null;
    private Destinations store = null;

    /**
     * Loads the store.
     */
    private FavouritesManager() {
        // Always true at this point, since fields are initialised before the constructor body
        // runs.
        if (store == null) {
            store = new Destinations();
            try {
                store.load();
            } catch (Exception ex) {
                AppServices.logger.logError("Favourites", ex);
            }
        }
    }

    public static FavouritesManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new FavouritesManager();
            }
            return instance;
        }
    }

    /**
     * Reloads the store and marks it as changed.
     */
    public final void reload() {
        store = new Destinations();
        try {
            store.load();
        } catch (Exception ex) {
            AppServices.logger.logError("Favourites", ex);
        }
        // Marks it changed even when loading failed, so the next flushIfDue asks for a sync.
        store.setChanged(true);
    }

    /**
     * Adds one to the store.
     */
    public final void addDestination(Place place) {
        try {
            store.addActive(place);
        } catch (IOException ex) {
            AppServices.logger.logError("addDestination", ex);
        }
    }

    /**
     * Adds a vector with place objects to the store and obtains a request for
     * synchronization.
     */
    public final void addDestinations(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            val d = (Place) v.elementAt(i);
            addDestination(d);
        }

        obtainRequest(true, null);
    }

    /**
     * Writes the stored Place objects to persistent storage.
     * 
     * @param sort
     *            if the list should be sorted
     * @param sv
     *            if the store should be marked as changed
     */
    public final void saveDestinations(boolean sort, boolean sv) {
        try {
            if (sort) {
                store.sortActive();
            }
            store.save();
        } catch (Exception e) {
            AppServices.logger.logError("saveDestinationList", e);
        }

        if (sv) {
            store.setChanged(true);
        }
    }

    /**
     * Resets and renumbers the destination list.
     */
    public final void renumberDestinations() {
        try {
            store.commit();
        } catch (Exception ex) {
            AppServices.logger.logError("resetAndRenumberDestinationList", ex);
        }
    }

    /**
     * Add d to cache.
     */
    public final void addToCache(Place d) {
        try {
            store.addPending(d);
        } catch (IOException ex) {
            AppServices.logger.logError("addToCache", ex);
        }
    }

    public final int getDestinationCount() {
        // Returns the store's unseen count, not the number of stored destinations.
        return store.unseenCount;
    }

    @Override
    public final void onResultReceived(ServerRequest source, int event, Object data) {
        // Only event 5 is handled; data must then be a ParseResult.
        if (event == 5) {
            dirty = true;
            val r = (ParseResult) data;
            try {
                store.replaceAll(r.valid, r.filter, r.entries);
                if (r.places.size() > 0) {
                    // Leaves a sync request in the request field, but the assignment below clears
                    // it again.
                    addDestinations(r.places);
                }
            } catch (IOException ex) {
                AppServices.logger.logError("deliverData", ex);
            }

            if (firstSync) {
                // Runs once per manager, after the first data delivery.
                UserSettings.getInstance().applyLocaleNames();
                firstSync = false;
            }

            handler.refresh();
            dataReceived = true;
            // Cleared so the next obtainRequest builds a fresh request; under the lock, so that a
            // request that is answered at once is cleared only after obtainRequest has stored it.
            synchronized (this) {
                request = null;
            }
        }
    }

    @Override
    public final void onRequestError(ServerRequest source, int event, byte type, Object data) {
        // Every event in this form is passed to the handler, whatever its number.
        dirty = true;
        handler.onMessage(type, data);
        synchronized (this) {
            request = null;
        }
    }

    public final ServerRequest getRequest(boolean filterUpdate, boolean refreshUrl) {
        // refreshUrl is not used.
        return obtainRequest(filterUpdate, null);
    }

    /**
     * Obtains a request for synchronization if there is none pending.
     */
    public final synchronized ServerRequest obtainRequest(boolean fu, String url) {
        // Reuses the pending request, so the arguments of later calls are ignored until it is
        // cleared by a delivery.
        if (request == null) {
            // Needs setHandler to have been called first, otherwise this throws
            // NullPointerException.
            val width = handler.getWidth();
            val slotWidth = width / 3;
            val height = handler.getHeight();
            request =
                    ServerRequest.createDestSyncRequest(
                            !store.isValid(), store.filter, fu,
                            store.getVisible(), slotWidth, width, height, url,
                            this);
        }
        return request;
    }

    /**
     * If the store changed, obtains a request for synchronization and clears
     * the changed flag.
     */
    public final void flushIfDue() {
        // The changed flag is cleared whichever branch runs.
        if (store.isChanged()) {
            synchronized (this) {
                if (dataReceived) {
                    obtainRequest(true, null);
                } else {
                    // Before the first delivery, still asks for a sync, but without the filter
                    // update.
                    saveOnce(false);
                }
            }
            store.setChanged(false);
        }
    }

    /**
     * force is not used; returns true only when no data had been received yet.
     */
    private static boolean saveOnce(boolean force) {
        boolean saved = false;
        val fm = getInstance();
        synchronized (fm) {
            if (!dataReceived) {
                fm.obtainRequest(false, null);
                saved = true;
            }
        }
        return saved;
    }

    public static Destinations getStore() {
        // Creates the instance if needed
        getInstance();
        // Each call may create a sync request as a side effect of reading the store.
        instance.flushIfDue();
        return instance.store;
    }

    /**
     * Set who will consume the messages and update requests sent by this
     * object.
     * 
     * @param handler
     */
    public final void setHandler(MessageSink handler) {
        this.handler = handler;
    }
}
