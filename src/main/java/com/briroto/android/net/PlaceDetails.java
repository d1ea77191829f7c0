/*
 * A read-only place record: coordinates as doubles; title, address parts and phone as strings; and
 * categories, tags and images as string arrays.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface PlaceDetails extends GCommon
{
    double getLatitude();
    double getLongitude();
    String getTitle();
    String getAddress();
    String getCity();
    String getState();
    String getCountry();
    String getPostalCode();
    String getPhone();
    GArray<String> getCategories();
    GArray<String> getTags();
    GArray<String> getImages();
}
