/*
 * Holds one location's identity, metadata and cached listing HTML, and drives that location's
 * WebView and live updates. preloadListing builds a ListingWebViewWrapper on the main thread, and
 * cleanupListing releases it. listenForUpdates starts a TurboUpdater whose callback applies
 * changed metadata, saves a content-free copy to VenueCache, notifies the update listener, drops
 * the wrapper so a later preload rebuilds it, and stores any new HTML. Equality and hash code
 * follow the identifier.
 */
package com.pelvera.internal;

import android.os.Handler;
import android.os.Looper;

import com.pelvera.LocationContext;
import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.util.Map;

class LocationContextImpl implements LocationContext {
    private static final String TAG = "LocationContextImpl";

    private String mIdentifier;
    private boolean mDismissedByUser;
    private boolean mRecordedTipShown;
    /**
     * True only when the identifier-only constructor built this context; the no-argument
     * constructor leaves it false.
     */
    private boolean mIsEmpty;

    // optional constructor params
    Integer mYextLocationId;
    private String mPartnerListingId;
    String mLocationName;
    String mContentUrl;
    String mUpdateUrl;
    private LatLong mLatLong;
    String mHtml;
    Map<String,String> mContentOptions;

    private TurboUpdater mTurboUpdater = null;
    /**
     * Set by ListingWebViewWrapper.create and cleared when the wrapper is released; preloadListing
     * builds nothing while it is set.
     */
    private ListingWebViewWrapper mListingWebViewWrapper;
    Runnable mUpdateListener = null;

    LocationContextImpl() {}

    LocationContextImpl(String identifier) {
        mIdentifier = identifier;
        mIsEmpty = true;
    }

    LocationContextImpl(String identifier, Integer YextLocationId, String partnerListingId, String locationName, String contentUrl, String updateUrl, LatLong latLong) {
        mIsEmpty = false;

        mIdentifier = identifier;
        mYextLocationId = YextLocationId;
        mPartnerListingId = partnerListingId;
        mLocationName = locationName;
        mContentUrl = contentUrl;
        mUpdateUrl = updateUrl;
        mLatLong = latLong;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    public Integer getYextLocationId() {
        return mYextLocationId;
    }

    public String getPartnerListingId() { return mPartnerListingId; }

    public String getLocationName() {
        return mLocationName;
    }

    public boolean getDismissedByUser() {
        return mDismissedByUser;
    }

    public void setDismissedByUser(boolean dismissedByUser) {
        mDismissedByUser = dismissedByUser;
    }

    public void setUpdateListener(Runnable updateListener) {
        mUpdateListener = updateListener;
    }

    @Override
    public int hashCode() {
        // Contexts without an identifier fall back to identity hashing, matching the identity
        // comparison in equals.
        return mIdentifier == null ? super.hashCode() : mIdentifier.hashCode();
    }

    String getIdentifier() {
        return mIdentifier;
    }

    String getContentUrl() {
        return mContentUrl;
    }

    LatLong getLatLong() { return mLatLong; }

    String getHtml() { return mHtml; }

    void setHtml(String html) { mHtml = html; }

    Map<String, String> getContentOptions() { return mContentOptions; }

    void setContentOptions(Map<String, String> contentOptions) { mContentOptions = contentOptions; }

    ListingWebViewWrapper getWebViewWrapper() { return mListingWebViewWrapper; }

    void setWebViewWrapper(ListingWebViewWrapper wrapper) { mListingWebViewWrapper = wrapper; }

    /**
     * Creates a WebView and loads listing content
     */
    void preloadListing() {
        // Skips creation while a wrapper is linked. create links the wrapper only when the task
        // actually runs, not when it is posted.
        if (mListingWebViewWrapper == null) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // create links the new wrapper back to this context itself, so its return
                        // value is not needed here.
                        ListingWebViewWrapper.create(XoneService.getInstance(), LocationContextImpl.this);
                    } catch (IOException e) {
                        XoneService.runOnServiceThread(new Runnable() {
                            @Override
                            public void run() {
                                new TrackedError(e).record();
                            }
                        });
                    }
                }
            };

            // create the WebView on the UI thread
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                r.run();
            } else {
                new Handler(Looper.getMainLooper()).post(r);
            }
        }
    }

    /**
     * Releases the WebView wrapper from this context
     */
    void cleanupListing() {
        if (mListingWebViewWrapper != null) {
            mListingWebViewWrapper.releaseFromContext();
        }
    }

    boolean hasRecordedTipShown() {
        return mRecordedTipShown;
    }

    void recordedTipShown() {
        mRecordedTipShown = true;
    }

    void listenForUpdates() {
        // Stopping first keeps at most one TurboUpdater running per context.
        stopUpdates();

        if (mUpdateUrl == null) {
            DebugLog.i(TAG, "No update URL, so we won't do Turbo updates");
        } else {
            mTurboUpdater = new TurboUpdater(mUpdateUrl, new TurboUpdater.Callback() {
                @Override
                public void onUpdate(String html, Map<String, String> contentOptions, VenueResponse.VenueInfo venueInfo) {
                    Boolean shouldSaveAndRefresh = false;

                    // handle metadata updates
                    if (venueInfo != null) {
                        // changed ignores null new values, so fields the server omits keep their
                        // current values.
                        if (LocationContextImpl.<Integer>changed(venueInfo.yextLocationId, mYextLocationId)) {
                            mYextLocationId = venueInfo.yextLocationId;
                            shouldSaveAndRefresh = true;
                        }
                        if (LocationContextImpl.<String>changed(venueInfo.name, mLocationName)) {
                            mLocationName = venueInfo.name;
                            shouldSaveAndRefresh = true;
                        }
                        if (LocationContextImpl.<String>changed(venueInfo.listingUrl, mContentUrl)) {
                            mContentUrl = venueInfo.listingUrl;
                            shouldSaveAndRefresh = true;
                        }
                        if (LocationContextImpl.<String>changed(venueInfo.updateUrl, mUpdateUrl)) {
                            mUpdateUrl = venueInfo.updateUrl;
                            shouldSaveAndRefresh = true;
                        }

                        if (shouldSaveAndRefresh) {
                            // The cache receives a copy without HTML, content options, wrapper or
                            // listeners.
                            VenueCache.getInstance().update(copyWithoutContent());

                            // Listener and wrapper release run on the main thread. Releasing the
                            // wrapper makes the next preloadListing build a WebView from the new
                            // metadata.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUpdateListener != null) {
                                        mUpdateListener.run();
                                    }
                                    cleanupListing();
                                }
                            });
                        }
                    }

                    // handle HTML updates
                    if (html != null) {
                        mHtml = html;
                        mContentOptions = contentOptions;
                        // This runs after the metadata block, so a changed listingUrl is already
                        // in mContentUrl and the content is cached under the new URL.
                        WebContentLoader.getInstance().updateCache(mContentUrl, html, contentOptions);
                    }
                }
            });
            mTurboUpdater.start();
        }
    }

    static <T> boolean changed(T value, T original) {
        // changed(7, 5) and changed(5, null) are true; changed(null, 5) and changed(5, 5) are
        // false.
        return value != null && !value.equals(original);
    }

    void stopUpdates() {
        if (mTurboUpdater != null) {
            mTurboUpdater.stop();
            mTurboUpdater = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof  LocationContextImpl) {
            if (o == this) {
                ret = true;
            }
            else {
                LocationContextImpl lci = (LocationContextImpl)o;
                // Two contexts without identifiers are equal only when they are the same object,
                // and a null identifier never matches a set one.
                if (mIdentifier == null && lci.mIdentifier == null) {
                    ret = super.equals(lci);
                }
                else if (mIdentifier != null && mIdentifier.equals(lci.mIdentifier)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public LocationContextImpl copyWithoutContent() {
        // The copy's isEmpty is false even when this context was empty, because this constructor
        // always clears it; its dismissal and tip-shown flags also reset to false.
        return new LocationContextImpl(mIdentifier, mYextLocationId, mPartnerListingId, mLocationName, mContentUrl, mUpdateUrl, mLatLong);
    }

    public static class LatLong {
        public double latitude;
        public double longitude;
    }
}
