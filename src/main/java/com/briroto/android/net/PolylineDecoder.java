/*
 * Decodes an encoded polyline into location records. Each number is a run of characters, each
 * giving 5 bits as its code minus 63, and the run ends at the first value below 0x20. The lowest
 * bit of the result marks a negative number. Decoded numbers alternate between latitude and
 * longitude deltas, which are added to running sums and scaled by 1e-5.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class PolylineDecoder
{
    private PolylineDecoder() {}

    /** Decodes a string of encoded loc fixes into a list of loc fixes. */
    public static TicketList decodePoints(String esc)
    {
        if (PhoneUtil.isEmpty(esc))
        {
            return null;
        }

        TicketList result = new LocationHistory(1);
        char[] buffer = esc.toCharArray();
        int size = esc.length();
        int x = 0;
        int y = 0;

        int iBuf = 0;
        int iResult = 0;
        int iShift = 0;

        do
        {
            iShift = 0;
            iResult = 0;

            int cCurr;
            int b;
            do
            {
                cCurr = (int)buffer[iBuf];
                //  An escaped backslash counts as a single character.
                if (buffer[iBuf] == '\\' && iBuf + 1 < size && buffer[iBuf + 1] == '\\') iBuf += 1;

                // Worked example: 'A' (65) gives b = 2, even, so the delta is +1. '@' (64) gives b
                // = 1, odd, so ~1 = -2 and -2 >> 1 = -1. The string "AA" therefore yields one
                // point at (0.00001, 0.00001).
                b = cCurr - 63;
                iResult |= (b & 0x1f) << iShift;
                iShift += 5;
                iBuf += 1;
            }
            while (b >= 0x20 && iBuf < size);

            // The input ended in the middle of a run; decoding stops without adding a point.
            if (b >= 0x20)
            {
                break;
            }

            if ((iResult & 1) != 0)
            {
                iResult = ~iResult;
            }
            x += iResult >> 1;

            // A latitude with no longitude after it is dropped.
            if (iBuf >= size)
            {
                break;
            }

            iShift = 0;
            iResult = 0;

            do
            {
                cCurr = (int)buffer[iBuf];
                if (buffer[iBuf] == '\\' && iBuf + 1 < size && buffer[iBuf + 1] == '\\') iBuf += 1;

                b = cCurr - 63;
                iResult |= (b & 0x1f) << iShift;
                iShift += 5;
                iBuf += 1;
            }
            while (b >= 0x20 && iBuf < size);

            if (b >= 0x20)
            {
                break;
            }

            if ((iResult & 1) != 0)
            {
                iResult = ~iResult;
            }
            y += iResult >> 1;

            LocationRecord point = new LocationRecord(0, (double)x / 1e5, (double)y / 1e5, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
            result.addLocation(point);

        }
        while (iBuf < size);

        // Input that produced no complete point returns null, the same as empty input.
        if (result.length() == 0)
        {
            return null;
        }

        return result;
    }
}
