/*
 * Receives the place chosen in SearchResultsDialog, or notice that it closed without a choice.
 */
package com.briroto.android.kit.send;

import com.briroto.android.net.PlaceDetails;

public interface SearchResultsListener
{
    public void onResultSelected(PlaceDetails result);
    public void onDismissed();
}
