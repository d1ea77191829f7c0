/*
 * Converts a location history to and from a text form of comma-separated coordinate pairs.
 * encodePolyline scales each latitude and longitude by 1e6 to an int and writes the change from
 * the previous fix. decodePath reads the numbers back with JsonTokenizer, keeps running sums and
 * scales them back down by 1e6.
 */
package com.briroto.android.net;

import com.briroto.android.api.Stats;
import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonToken;
import com.briroto.android.json.JsonTokenizer;

import java.util.Enumeration;

class PolylineCodec
{
    public static String encodePolyline(Stats stats)
    {
        String encoded;
        // Null or empty input both give a null string, never an empty one.
        if (stats == null)
        {
            encoded = null;
        }
        else
        {
            int count = stats.length();
            if (count == 0)
            {
                encoded = null;
            }
            else
            {
                int lastLat = 0;
                int lastLng = 0;
                StringBuilder builder = new StringBuilder(20 * count);
                Enumeration<LocationFix> fixes = stats.getHistory().elements();
                for (int ii = 0; fixes.hasMoreElements(); ++ii)
                {
                    LocationFix fix = fixes.nextElement();
                    double lat = fix.getLatitude();
                    // The cast truncates toward zero. The first pair is absolute because lastLat
                    // and lastLng start at 0, so fixes (1.5, 2.0) then (2.0, 2.5) encode as
                    // "1500000,2000000 500000,500000".
                    int  currLat = (int)((lat) * 1E6);
                    builder.append(currLat - lastLat);
                    builder.append(',');
                    double lng = fix.getLongitude();
                    int currLng = (int)((lng) * 1E6);
                    builder.append(currLng - lastLng);
                    if (ii != (count - 1)) builder.append(' ');
                    lastLat = currLat;
                    lastLng = currLng;
                }
                encoded = builder.toString();
            }
        }
        return encoded;
    }

    public static Stats decodePath(String esc)
    {
        if (PhoneUtil.isEmpty(esc))
        {
            return null;
        }

        LocationHistory result = new LocationHistory();

        JsonTokenizer tokenizer = new JsonTokenizer();
        JsonToken token = tokenizer.getTokenInfo();
        int size = esc.length();
        char[] buffer = esc.toCharArray();
        tokenizer.setSource(buffer, 0, size);

        long x = 0;
        long y = 0;

        //  Token type 7 is a number, 12 is a comma.
        tokenizer.readValue();
        // After a pair, the next token is either a number that starts the next pair or a comma
        // that must be followed by one. A pair cut short, or followed by a comma with no number
        // after it, is dropped. Input that does not start with a number gives an empty history,
        // not null.
        while (7 == token.type)
        {
            x += PhoneUtil.parseLong(new String(buffer, token.start, token.end - token.start));
            tokenizer.readValue();
            if (12 != token.type) break;
            tokenizer.readValue();
            if (7 != token.type) break;
            y += PhoneUtil.parseLong(new String(buffer, token.start, token.end - token.start));
            tokenizer.readValue();
            if (12 == token.type)
            {
                tokenizer.readValue();
                if (7 != token.type) break;
            }
            // The time argument is 0 and the remaining fields are NaN.
            result.addLocation(new LocationRecord(0, (double)x / 1e6, (double)y / 1e6, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN));
        }

        return result;
    }
}
