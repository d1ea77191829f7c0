/*
 * Streaming JSON handler that pulls a travel duration, a distance and an encoded overview path out
 * of a directions response. key() raises a flag when a member of interest opens, and value() reads
 * the matching nested "value" or "points" entry. endMember() clears the current name. Callers read
 * the results through the getters after parsing.
 */
package com.briroto.android.net;

import com.briroto.android.json.JsonHandlerAdapter;
import com.briroto.android.json.JsonValueReader;

class DirectionsJsonParser extends JsonHandlerAdapter
{
    public DirectionsJsonParser()
    {
        _duration = 0;
        _distance = 0;
        _readingDuration = false;
        _readingDistance = false;
        _readingPath = false;
    }

    public long getDuration()
    {
        return _duration;
    }

    public int getDistance()
    {
        return _distance;
    }

    public TicketList getPath()
    {
        return _path;
    }

    //  JsonHandler methods
    @Override
    public boolean key(int type, String name)
    {
        _currentName = name;
        //  Type 3 is an array member, 5 an object member.
        if (3 == type)
        {
            if (_currentName.equals("overview_polyline"))
            {
                _readingPath = true;
            }
        }
        else if (5 == type)
        {
            if (_currentName.equals("duration"))
            {
                _readingDuration = true;
            }
            else if(_currentName.equals("distance"))
            {
                _readingDistance = true;
            }
        }
        return true;
    }

    @Override
    public boolean endMember(int type)
    {
        _currentName = null;
        return true;
    }

    @Override
    public boolean value(int index, JsonValueReader reader)
    {
        if (_readingDuration && _currentName.equals("value"))
        {
            // Scaled by 1000: a value of 125 is stored as 125000. The flag is lowered, so only the
            // first matching value is taken.
            _duration = 1000 * reader.getLong();
            _readingDuration = false;
        }
        else if (_readingDistance && _currentName.equals("value"))
        {
            // Truncated to int by the cast.
            _distance = (int)reader.getLong();
            _readingDistance = false;
        }
        else if (_readingPath && _currentName.equals("points"))
        {
            _path = PolylineDecoder.decodePoints(reader.parseString(true));
        }
        return true;
    }

    private String          _currentName;
    private boolean         _readingDuration;
    private boolean         _readingDistance;
    private boolean         _readingPath;
    private long            _duration;
    private int             _distance;
    private TicketList      _path;
}
