/*
 * An editable GPlace that is also an EntityCallback. It has setters for coordinates, address,
 * city, country, icon and name, and getters that include a combined address-with-city string and
 * the location as an ImageResource.
 */
package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.ImageResource;
import com.briroto.android.core.GDrawable;

interface PrivatePlace extends EntityCallback, GPlace
{
    void setLocation(double lat, double lng);
    void setAddress(String address);
    void setCity(String city);
    void setCountry(String country);
    void setIcon(GDrawable drawable);
    String getAddressWithCity();
    String getCity();
    String getCountry();
    ImageResource getLocation();
    void setName(String name);
}
