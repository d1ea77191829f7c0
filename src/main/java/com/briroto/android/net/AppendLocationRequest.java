/*
 * Builds the body and URL of a request that appends a batch of location fixes to a ticket, and
 * handles the reply. The constructor captures the session, ticket id, fixes and settings.
 * buildBody turns the fixes into a delta-encoded JSON array of arrays and caches the string.
 * buildUrl adds the since value and the optional ids, siblings and token parameters, and
 * processResponse applies an "ok" reply to the session. cancel drops the cache and swaps in a
 * fresh response object.
 */
package com.briroto.android.net;

import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.LinkedCollection;
import com.briroto.android.hal.PhoneUtil;

import java.util.Enumeration;

/**
 * Request for appending new locations to a ticket.
 * @private
 */
class AppendLocationRequest extends ResponseAdapter
{
    ////////////////////////////////////////////////////////////////////////////////////////
    // INTERFACE IMPLEMENTATION - ResponseAdapter
    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String buildBody()
    {
        String json;
        // The body is encoded once and then reused; only cancel clears the cache, so a later call
        // rebuilds it from the collection.
        if (!PhoneUtil.isEmpty(cachedJson))
        {
            json = cachedJson;
        }
        else
        {
            // The 100 characters per fix only presize the builder, which grows as needed; an empty
            // collection yields "[]".
            StringBuilder sb = new StringBuilder(locations.size() * 100);

            sb.append('[');
            int count = locations.size();
            int id = 0;

            // Each entry holds deltas against the previous entry:
            // [time,lat,lng,speed,bearing,altitude,accuracy,altitudeAccuracy]

            // Create a set of location updates.
            double lat, lng;
            float s, m, hdop, vdop, avdop;
            long t, time = 0;

            // Values of the previous entry.
            double latitude = 0.0, longitude = 0.0;
            // Every baseline starts at zero, so the first entry carries absolute values; a first
            // time of 1000 is written as 1000.
            float speed = 0.0f, bearing = 0.0f, altitude = 0.0f, accuracy = 0.0f, altitudeAccuracy = 0.0f;
            for (Enumeration<LocationFix> e = locations.elements(); e.hasMoreElements(); id++)
            {
                LocationFix location = e.nextElement();

                sb.append("[");

                t = location.getTime();
                // With a previous time of 1000 and a current one of 4000, the entry holds 3000.
                sb.append(t - time);
                sb.append(",");

                lat = location.getLatitude();
                // Each coordinate is truncated to millionths of a degree before subtracting, so
                // summing the deltas reproduces each truncated value exactly: 37.5 then 37.500123
                // give 37500000 and then 123.
                sb.append((int) (1E6 * lat) - (int) (1E6 * latitude));
                sb.append(',');
                lng = location.getLongitude();
                sb.append((int) (1E6 * lng) - (int) (1E6 * longitude));
                sb.append(',');

                if (sharingSpeed && location.hasSpeed())
                {
                    s = location.getSpeed();
                    // Speed is scaled by 100 and truncated, so 2.5 after 1.0 writes 250 - 100 =
                    // 150. If speed sharing is off or the fix has no speed, the column holds null.
                    sb.append((int) (100.0f * s) - (int) (100.0f * speed));
                }
                else
                {
                    sb.append("null");
                    // A null column resets its baseline to zero, so the next present value is
                    // written whole.
                    s = 0.0f;
                }
                sb.append(',');

                if (location.hasBearing())
                {
                    m = location.getBearing();
                    // Bearing and the remaining columns are truncated to whole units without
                    // scaling.
                    sb.append((int) m - (int) bearing);
                }
                else
                {
                    sb.append("null");
                    m = 0.0f;
                }
                sb.append(',');

                if (location.hasAltitude())
                {
                    hdop = location.getHeadingError();
                    // When hasAltitude holds, this column takes its value from getHeadingError.
                    sb.append((int) hdop - (int) altitude);
                }
                else
                {
                    sb.append("null");
                    hdop = 0.0f;
                }
                sb.append(',');

                if (location.hasLatLng())
                {
                    vdop = location.getVerticalError();
                    sb.append((int) vdop - (int) accuracy);
                }
                else
                {
                    sb.append("null");
                    vdop = 0.0f;
                }
                sb.append(',');

                if (location.isValid())
                {
                    avdop = location.getAltitudeError();
                    sb.append((int) avdop - (int) altitudeAccuracy);
                }
                else
                {
                    sb.append("null");
                    avdop = 0.0f;
                }

                sb.append("]");

                // The separator is skipped only after the last entry, so no trailing comma is
                // written.
                if (id != (count - 1))
                {
                    sb.append(',');
                }

                // Update cache.
                latitude = lat;
                longitude = lng;
                speed = s;
                bearing = m;
                altitude = hdop;
                accuracy = vdop;
                altitudeAccuracy = avdop;
                time = t;
            }

            sb.append(']');

            cachedJson = sb.toString();

            json = cachedJson;
        }

        return json;
    };

    @Override
    public String buildUrl(String base, String token)
    {
        StringBuilder sb = new StringBuilder(256);

        // Without a base the URL is relative and starts with the tickets path. With a base, the
        // secure scheme is prepended directly before it.
        if (null != base)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(base);
        }

        sb.append("tickets/append_location?since=");
        // since was fixed at construction from the clock's commitLatency(true).
        sb.append(since);

        // The ids parameter is left out when the ticket id is null or empty, as happens when the
        // constructor got no ticket.
        if (!PhoneUtil.isEmpty(ticketId))
        {
            sb.append("&ids=");
            sb.append(ticketId);
        }

        if (siblings)
        {
            sb.append("&siblings=true");
        }

        if (null != token)
        {
            sb.append("&oauth_token=");
            sb.append(token);
        }

        return sb.toString();
    }

    @Override
    public boolean processResponse()
    {
        // Only a result of exactly "ok" is applied; any other result returns false without
        // touching the session.
        if (response.result.equals("ok"))
        {
            InvitesRequest.applyResponse(session, response);
            session.getServerPost().setBatchSize(2048);
            return true;
        }

        return false;
    }

    @Override
    public void cancel()
    {
        // Reset cached JSON map.
        cachedJson = null;

        // Create a new empty response.
        response = new InvitesResponse();
        // ResponseAdapter keeps its own response field, which must refer to the same
        // InvitesResponse this class reads.
        super.response = response;
    }

    /**
     * Constructs request object for pushing locations for a single ticket.
     *
     * @param       s Session to which the request belongs
     * @param       ticket Ticket associated with the push
     * @param       l set of locations we are trying to push
     */
    public AppendLocationRequest(Session s, PrivateTicket ticket, LinkedCollection<LocationFix> l)
    {
        session = s;
        ticketId = (null == ticket ? null : ticket.getId());
        locations = l;
        // The siblings flag, since value and speed sharing flag are read once here, so later
        // session changes do not alter this request.
        siblings = session.isTrackingEnabled();
        since = session.getClock().commitLatency(true);
        sharingSpeed = session.getSettings().isSharingSpeed();
        cachedJson = null;
        response = new InvitesResponse();
        super.response = response;
    }

    private Session session;
    private String ticketId;
    private LinkedCollection<LocationFix> locations;
    private boolean siblings;
    private long since;
    private boolean sharingSpeed;
    private String cachedJson;
    private InvitesResponse response;
}
