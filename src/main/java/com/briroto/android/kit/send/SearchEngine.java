package com.briroto.android.kit.send;

import android.os.Handler;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.avatar.ListenerEventNames;
import com.briroto.android.net.BrirotoFactory;
import com.briroto.android.net.Logger;
import com.briroto.android.net.PlaceDetails;
import com.briroto.android.net.PlaceSearch;

/**
 * Runs one place search at a time, either at once or after a delay, and passes the results to a
 * single listener.
 */
public class SearchEngine
    implements EventListener, Runnable
{
    public SearchEngine()
    {
    }


    // COMMANDS

    public boolean start(final String query, int delay, SearchListener listener) {
        // Start service to fetch new search result
        abort();
        boolean success = false;
        if (!PhoneUtil.isEmpty(query) && (null != listener)) {
            success = true;
            this.listener = listener;
            this.query = query;
            if (0 < delay) {
                // The Handler is bound to the calling thread's looper, so a delayed start must be
                // made on a thread that has one.
                handler = new Handler();
                // With a delay, true only means the start was scheduled; whether the search itself
                // began is not reported.
                if (!handler.postDelayed(this, delay)) {
                    success = false;
                }
            } else {
                success = execute();
            }
        }
        return success;
    }
    /**
     * Runs the last query at once; after abort() the query is null, so this does nothing.
     */
    public void restart() {
        // Cancel waiting to start request, if needed.
        if (null != handler) {
            handler.removeCallbacks(this);
            handler = null;
        }

        // Restart last request
        execute();
    }

    public void abort() {
        // Check if we are in the process of searching
        if (null != searchService) {
            // Stop listening
            searchService.removeListener(this);

            // Stop an in-progress search
            if (null != activeRequest) {
                searchService.cancelSearch(activeRequest);
            }
            // The listener is removed before stop() so that no callback arrives once the search is
            // torn down.
            searchService.stop();
            searchService = null;
        }

        // Cancel waiting to start request, if needed.
        if (null != handler) {
            handler.removeCallbacks(this);
            handler = null;
        }

        // Reset members
        activeRequest = null;
        query = null;
        listener = null;
    }


    // CALLBACKS

    // EventListener

    @Override
    public void onEvent(BrirotoClient client, int major_type, int minor_type, Object obj)
    {
        Logger.log(1, "SearchEngineInstance.eventsOccurred - " + ListenerEventNames.describeEvents(client, major_type, minor_type, obj));
        // Results are passed on only while a request is active and a user and listener exist; any
        // event of this type then ends the search.
        if (65537 == major_type) {
            // Process in-progress search
            if ((null != activeRequest) && (null != SendController.getInstance(null).getSession().getMembers().getSelf()) && (null != listener) && (obj instanceof GArray)) {
                listener.onSearchResults(this, minor_type, (GArray<PlaceDetails>) obj);
            }

            // Complete search
            abort();
        }
    }


    // QUERIES

    public boolean isRunning()
    {
        return (null != activeRequest);
    }


    // INTERNAL

    @Override
    public void run() {
        // Execute request
        execute();
    }
    /**
     * Creates a new search service for each request; if search() returns null, everything is
     * reset.
     */
    private boolean execute() {
        // Start a search only if there is a query, a listener and no search in progress
        boolean success = false;
        if ((!PhoneUtil.isEmpty(query)) && (null != listener) && (!isRunning())) {
            // Start service to fetch new search results
            success = true;
            searchService = BrirotoFactory.createInvitation();
            searchService.setSession(SendController.getInstance(null).getSession());
            searchService.addListener(this);
            activeRequest = searchService.search(query, SendController.getInstance(null).getLocation((boolean[]) null));
            if (null == activeRequest) {
                success = false;
                abort();
            }
        }
        return success;
    }


    // MEMBERS

    private PlaceSearch   searchService;
    private SearchListener       listener;
    private String            query;
    private Handler           handler;
    private GCommon activeRequest;
}
