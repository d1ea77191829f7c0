/*
 * An observable place search. search takes a query and a GLatLng centre and returns a GCommon
 * handle, which cancelSearch accepts. Results arrive through onSearchResults as a GCommon plus an
 * array of PlaceDetails.
 */
package com.briroto.android.net;

import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

public interface PlaceSearch extends GObservable
{
    void onSearchResults(GCommon response, GArray<PlaceDetails> places);
    void setSession(Session owner);
    void stop();

    GCommon search(String query, GLatLng center);
    void cancelSearch(GCommon request);
}
