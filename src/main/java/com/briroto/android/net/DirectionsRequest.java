/*
 * One-shot HTTP job that asks a directions service for a route between two points and passes the
 * result to a Dispatcher. onStart() builds the query URL. onResult() parses the body with
 * DirectionsJsonParser, and only on success. begin() forwards the start time, duration and path to
 * the target, while end() sends zeros and null. A failed request is never retried.
 */
package com.briroto.android.net;

import com.briroto.android.core.GLatLng;
import com.briroto.android.json.JsonParser;
import com.briroto.android.json.JsonParserImpl;

class DirectionsRequest extends HttpJob
{
    public DirectionsRequest(Session context, GLatLng start, GLatLng end, int travelMode, Dispatcher target)
    {
        _context = context;
        _start = start;
        _end = end;
        _travelMode = travelMode;
        _target = target;
        // Captured when the request is built, not when the response arrives. It becomes the first
        // argument of onPositionUpdate.
        _startTime = _context.getClock().getTime();
    }

    @Override
    public void onStart()
    {
        StringBuilder string = new StringBuilder(256);
        string.append("http://maps.googleapis.com/maps/api/directions/json?sensor=true&origin=");
        string.append(_start.getLatitude());
        string.append(',');
        string.append(_start.getLongitude());
        string.append("&destination=");
        string.append(_end.getLatitude());
        string.append(',');
        string.append(_end.getLongitude());
        // MODE_DEFAULT matches no case, so no mode parameter is added to the URL.
        switch (_travelMode)
        {
        case MODE_DRIVING:
            string.append("&mode=driving");
            break;

        case MODE_WALKING:
            string.append("&mode=walking");
            break;

        case MODE_BICYCLING:
            string.append("&mode=bicycling");
            break;
        }
        final String url = string.toString();
        connection.setUrl(AppConstants.onHost(url, AppConstants.SERVICES_PROPERTY));
    }

    @Override
    public void onResult()
    {
        if (isSucceeded())
        {
            JsonParser parser = new JsonParserImpl();
            _parser = new DirectionsJsonParser();
            parser.pushHandler(_parser);
            // _parser stays null unless the request succeeded, so begin() then dispatches nothing.
            parser.parse(connection.readResponseText());
        }
    }

    @Override
    public boolean isResponseOk(int status, int length)
    {
        // A 200 response with an empty body also counts as a failure.
        return (200 == status && 0 != length);
    }

    @Override
    public int nextRetryDelay(int failureCount)
    {
        //  This class is set to never retry a failed request.
        return -1;
    }

    @Override
    public void begin()
    {
        super.begin();
        if (null != _parser)
        {
            TicketList path = _parser.getPath();
            if (null != path)
            {
                path.removeAt(_parser.getDistance());
            }
            _target.onPositionUpdate(_startTime, _parser.getDuration(), path);
        }
    }

    @Override
    public void end()
    {
        super.end();
        // RouteUpdater.onPositionUpdate skips the window update when start or end is 0, but still
        // schedules the next directions request.
        _target.onPositionUpdate(0, 0, null);
    }

    private Session                 _context;
    private Dispatcher              _target;
    private GLatLng                 _start;
    private GLatLng                 _end;
    private int                     _travelMode;
    private long                    _startTime;
    private DirectionsJsonParser    _parser;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_DRIVING = 1;
    public static final int MODE_WALKING = 2;
    public static final int MODE_BICYCLING = 3;
}
