package com.briroto.android.kit.send;

import com.briroto.android.net.PlaceResult;

/**
 * Receives either the chosen result or onDismissed, exactly once per showing.
 */
public interface SearchResultsListener
{
    public void onResultSelected(PlaceResult result);
    public void onDismissed();
}
