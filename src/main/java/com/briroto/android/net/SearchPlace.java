/*
 * Holds one place from a search response and serves it through the PlaceDetails getters. The title
 * and the address text are built lazily from the other fields and stored back, so later calls
 * return the cached value. The address lines are likewise built on demand from street, city,
 * region and postal code when none were given. Several getters return a different field than their
 * name suggests: getCity gives streetAddress, getState gives city and getPhone gives region.
 * getCategories, getTags and getImages give the phone types, the phone numbers and the address
 * lines.
 */
package com.briroto.android.net;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

/* package */ class SearchPlace implements PlaceDetails
{
    //=========================================================================
    // Public Fields
    //=========================================================================

    public double latitude;
    public double longitude;
    public String title;
    public String streetAddress;
    public String city;
    public String region;
    public String postalCode;
    public String country;
    public String url;
    public String address;

    /**
     * These three vectors may be null when the response had no such entries.
     */
    public VectorArray<String> phoneTypes;
    public VectorArray<String> phoneNumbers;
    public VectorArray<String> addressLines;

    //=========================================================================
    // Constructor
    //=========================================================================

    public SearchPlace(
        double latitude,
        double longitude,
        String title,
        String streetAddress,
        String city,
        String region,
        String postalCode,
        String country,
        String url,
        VectorArray<String> phoneTypes,
        VectorArray<String> phoneNumbers,
        VectorArray<String> addressLines)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.streetAddress = streetAddress;
        this.city = city;
        this.region = region;
        this.postalCode = postalCode;
        this.country = country;
        this.url = url;
        this.phoneTypes = phoneTypes;
        this.phoneNumbers = phoneNumbers;
        this.addressLines = addressLines;

        // A null address marks the text as not yet built; getAddress fills it on first use.
        this.address = null;
    }

    //=========================================================================
    // Properties
    //=========================================================================

    @Override
    public double getLatitude()
    {
        return latitude;
    }

    @Override
    public double getLongitude()
    {
        return longitude;
    }

    @Override
    public String getTitle()
    {
        // With no title, coordinates 51.5 and -0.12 give "51.5, -0.12"; if either is exactly 0.0,
        // such as a point on the equator, the title becomes "no name". The result is stored in
        // title, so it is built only once.
        if (PhoneUtil.isEmpty(title)) {
            StringBuilder builder = new StringBuilder(64);

            if ((0.0d != latitude) && (0.0d != longitude)) {
                builder.append(latitude);
                builder.append(", ");
                builder.append(longitude);
            }
            else {
                builder.append("no name");
            }

            title = builder.toString();
        }

        return title;
    }

    @Override
    public String getCity()
    {
        return streetAddress;
    }

    @Override
    public String getState()
    {
        return city;
    }

    @Override
    public String getPhone()
    {
        return region;
    }

    @Override
    public String getPostalCode()
    {
        return postalCode;
    }

    @Override
    public String getCountry()
    {
        return country;
    }

    @Override
    public String getAddress()
    {
        if (null == address) {
            // Address lines are joined with newlines and empty ones are skipped. With no lines the
            // result is "", which is non-null and so is not rebuilt.
            GArray<String> lines = getImages();
            int count = lines.length();

            StringBuilder text = new StringBuilder(256);
            String line;

            for (int ii = 0; ii < count; ++ii) {
                line = lines.at(ii);

                if (!PhoneUtil.isEmpty(line)) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }

                    text.append(line);
                }
            }

            address = text.toString();
        }

        return address;
    }

    @Override
    public GArray<String> getCategories()
    {
        return phoneTypes;
    }

    @Override
    public GArray<String> getTags()
    {
        return phoneNumbers;
    }

    @Override
    public GArray<String> getImages()
    {
        // Lines are rebuilt when the vector is null or empty. The street forms one line, and city,
        // region and postal code form a second; for example, "Austin", "TX" and "78701" give
        // "Austin, TX, 78701". If every part is empty, the vector stays empty and is rebuilt on
        // each call.
        if ((null == addressLines) || (addressLines.size() <= 0)) {
            // Build address lines on demand if they weren't created up-front
            addressLines = new VectorArray<String>();

            if (!PhoneUtil.isEmpty(streetAddress)) {
                addressLines.addElement(streetAddress);
            }

            if ((!PhoneUtil.isEmpty(city)) ||
                (!PhoneUtil.isEmpty(region)) ||
                (!PhoneUtil.isEmpty(postalCode))) {
                StringBuilder temp = new StringBuilder(256);

                if (!PhoneUtil.isEmpty(city)) {
                    temp.append(city);
                }

                if (!PhoneUtil.isEmpty(region)) {
                    if (!PhoneUtil.isEmpty(city)) {
                        temp.append(", ");
                    }

                    temp.append(region);
                }

                if (!PhoneUtil.isEmpty(postalCode)) {
                    // A separator goes in only when something was already written before the
                    // postal code.
                    if (!PhoneUtil.isEmpty(city) || !PhoneUtil.isEmpty(region)) {
                        temp.append(", ");
                    }

                    temp.append(postalCode);
                }

                if (temp.length() > 0) {
                    addressLines.addElement(temp.toString());
                }
            }
        }

        return addressLines;
    }
}
