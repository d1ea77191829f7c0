/*
 * Runs one local place search over HTTP and hands the outcome to the search engine that created
 * it. onStart builds the query URL, and onResult parses the JSON reply into SearchPlace objects
 * held in results. begin reports that list, which stays null if the reply lacked the expected
 * keys, while end reports null. isResponseOk accepts only status 200 with a nonzero disconnect
 * value, and nextRetryDelay gives -1 for every attempt.
 */
package com.briroto.android.net;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonUtil;

/* package */ class SearchRequest extends HttpJob
{
    //=========================================================================
    // Private Fields
    //=========================================================================

    private PlaceSearch engine;
    private String query;
    private String language;
    private GLatLng location;
    /**
     * Stays null unless a successful reply contained responseData.results, so an empty or
     * malformed reply reaches the engine the same way as a failure.
     */
    private VectorArray<PlaceDetails> results;

    //=========================================================================
    // Constructor
    //=========================================================================

    public SearchRequest(
        PlaceSearch engine,
        String query,
        String language,
        GLatLng location)
    {
        this.engine = engine;
        this.query = query;
        this.language = language;
        this.location = location;
    }

    //=========================================================================
    // HttpJob Implementation
    //=========================================================================

    @Override
    public void onStart()
    {
        StringBuilder builder = new StringBuilder(256);
        // Example: language "en", location 40.7,-74.0 and query "pizza" append
        // &hl=en&sll=40.7,-74.0&q=pizza; the query always comes last.
        builder.append("http://ajax.googleapis.com/ajax/services/search/local?v=1.0&rsz=large");

        if (!PhoneUtil.isEmpty(language)) {
            builder.append("&hl=");
            builder.append(PhoneUtil.urlEncode(language));
        }

        // The sll parameter is added only for a location that reports hasLocation.
        if (null != location && location.hasLocation()) {
            builder.append("&sll=");
            builder.append(location.getLatitude());
            builder.append(',');
            builder.append(location.getLongitude());
        }

        builder.append("&q=");
        builder.append(PhoneUtil.urlEncode(query));

        connection.setUrl(AppConstants.onHost(builder.toString(), AppConstants.SERVICES_PROPERTY));
    }

    @Override
    public void onResult()
    {
        if (isSucceeded()) {
            ValueMap value = JsonUtil.parseJson(connection.readResponseText());

            if (null != value) {
                ValueMap data = value.getMapByKey(PhoneUtil.textOf("responseData"));

                if (null != data) {
                    ValueMap array = data.getMapByKey(PhoneUtil.textOf("results"));

                    if (null != array) {
                        int count = array.size();
                        // The vector is sized to the number of entries in the results array.
                        results = new VectorArray<PlaceDetails>(count);

                        for (int ii = 0; ii < count; ++ii) {
                            ValueMap item = array.getMapAt(ii);

                            // Coordinates arrive as strings; an empty one becomes 0.0, which
                            // SearchPlace.getTitle treats as having no usable coordinate.
                            String lat = item.getString(PhoneUtil.textOf("lat"));
                            String lng = item.getString(PhoneUtil.textOf("lng"));

                            // phoneNumbers [type, number]
                            VectorArray<String> types = null;
                            VectorArray<String> numbers = null;
                            // Each phoneNumbers entry adds its type and its number at the same
                            // index of two parallel vectors.
                            ValueMap sub = item.getMapByKey(PhoneUtil.textOf("phoneNumbers"));

                            if (null != sub) {
                                int jj = sub.size();

                                // An empty array leaves both vectors null rather than empty.
                                if (jj > 0) {
                                    types = new VectorArray<String>(jj);
                                    numbers = new VectorArray<String>(jj);

                                    for (int kk = 0; kk < jj; ++kk) {
                                        ValueMap phoneItem = sub.getMapAt(kk);

                                        types.addElement(phoneItem.getString(PhoneUtil.textOf("type")));
                                        numbers.addElement(phoneItem.getString(PhoneUtil.textOf("number")));
                                    }
                                }
                            }

                            // addressLines [String]
                            VectorArray<String> lines = null;
                            // With no addressLines array, lines stays null and SearchPlace builds
                            // the lines itself from the address parts.
                            sub = item.getMapByKey(PhoneUtil.textOf("addressLines"));

                            if (null != sub) {
                                int jj = sub.size();

                                if (jj > 0) {
                                    lines = new VectorArray<String>(jj);

                                    for (int kk = 0; kk < jj; ++kk) {
                                        lines.addElement(sub.getString(kk));
                                    }
                                }
                            }

                            // Arguments follow the SearchPlace constructor order, so the phone
                            // types and numbers become that class's category and tag lists.
                            results.addElement(new SearchPlace(
                                PhoneUtil.isEmpty(lat) ? 0.0d : PhoneUtil.parseDouble(lat),
                                PhoneUtil.isEmpty(lng) ? 0.0d : PhoneUtil.parseDouble(lng),
                                item.getString(PhoneUtil.textOf("titleNoFormatting")),
                                item.getString(PhoneUtil.textOf("streetAddress")),
                                item.getString(PhoneUtil.textOf("city")),
                                item.getString(PhoneUtil.textOf("region")),
                                item.getString(PhoneUtil.textOf("postalCode")),
                                item.getString(PhoneUtil.textOf("country")),
                                item.getString(PhoneUtil.textOf("url")),
                                types,
                                numbers,
                                lines));
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isResponseOk(
        int status,
        int disconnect)
    {
        return (200 == status) && (0 != disconnect);
    }

    @Override
    public int nextRetryDelay(
        int attempt)
    {
        return -1;
    }

    @Override
    public void begin()
    {
        super.begin();

        // The engine gets the parsed list, or null when nothing was parsed; SearchManager ignores
        // it if this is no longer the current search.
        engine.onSearchResults(PhoneUtil.asSource(this), results);
    }

    @Override
    public void end()
    {
        super.end();

        // end always reports null, which SearchManager turns into target 2.
        engine.onSearchResults(PhoneUtil.asSource(this), null);
    }
}
