/*
 * Adapts a PlaceDetails search result to a DestinationItem, normalizing its title and address
 * text. Distance and bearing start as NaN until SearchResultsDialog fills them from a location
 * fix.
 */
package com.briroto.android.kit.send;

import com.briroto.android.net.PlaceDetails;

// Simple item that represents a search result
class SearchResultItem extends DestinationItem
{
    SearchResultItem(PlaceDetails item)
    {
        this.item = item;
        distance = Float.NaN;
        bearing = Float.NaN;
    }

    @Override
    protected String getName()
    {
        return SendUtils.normalizeText(item.getTitle());
    }

    @Override
    protected String getExtraInfo()
    {
        return SendUtils.normalizeText(item.getAddress());
    }

    @Override
    protected double getLatitude()
    {
        return item.getLatitude();
    }

    @Override
    protected double getLongitude()
    {
        return item.getLongitude();
    }

    PlaceDetails item;
}
