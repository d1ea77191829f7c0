/*
 * Callback through which SearchEngine hands back a finished search's status and places.
 */
package com.briroto.android.kit.send;

import com.briroto.android.core.GArray;
import com.briroto.android.net.PlaceDetails;

public interface SearchListener
{
    void onSearchResults(SearchEngine searchEngine, int status, GArray<PlaceDetails> places);
}
