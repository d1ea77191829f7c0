package com.briroto.android.kit.send;

import com.briroto.android.net.PlaceResult;

// Simple item that represents a search result
class SearchResultItem
{
    SearchResultItem(PlaceResult item)
    {
        mItem = item;
        // NaN means the distance is unknown until updateDistances runs.
        mDistance = Float.NaN;
        mBearing = Float.NaN;
    }

    PlaceResult mItem;
    float mDistance;
    float mBearing;
}
