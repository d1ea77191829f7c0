package com.briroto.android.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PhoneUtil;

/**
 * Helper to read current values from the input buffer.
 */
public class JsonValueReader implements GCommon
{
    /**
     * Instantiates a new value reader.
     */
    public JsonValueReader()
    {
        start = 0;
        end = 0;
        type = -1;
        cached = false;
        valid = true;
        boolValue = false;
        longValue = 0;
        doubleValue = 0.0;
        stringValue = null;
    }

    /**
     * Current token type.
     * @return current token type
     */
    public int getType()
    {
        return type;
    }

    /**
     * Gets current token value as a boolean.
     * @return current token value as a boolean
     */
    public boolean getBoolean()
    {
        return boolValue;
    }

    /**
     * Gets current token value as a 64-bit integer (long).
     * @return current token value as a 64-bit integer (long)
     */
    public long getLong()
    {
        long result = 0;

        if (cached)
            result = longValue;
        else
        {
            switch (type)
            {
                case JsonNodeType.TYPE_LONG:
                    cached = true;
                    valid = parseLongToken();
                    break;

                case JsonNodeType.TYPE_DOUBLE:
                    cached = true;
                    valid = parseDoubleToken();
                    break;

                case JsonNodeType.TYPE_STRING:
                    cached = true;
                    valid = parseQuotedLong();
                    break;

                default:
                    break;
            }

            result = longValue;
        }

        return result;
    }

    /**
     * Gets current token value as a 64-bit IEEE floating point value (double).
     * @return current token value as a 64-bit IEEE floating point value (double)
     */
    public double getDouble()
    {
        double result = 0;

        if (cached)
            result = doubleValue;
        else
        {
            switch (type)
            {
                case JsonNodeType.TYPE_LONG:
                    cached = true;
                    valid = parseLongToken();
                    break;

                case JsonNodeType.TYPE_DOUBLE:
                    cached = true;
                    valid = parseDoubleToken();
                    break;

                default:
                    cached = true;
                    valid = true;
                    doubleValue = Double.NaN;
                    break;
            }

            result = doubleValue;
        }

        return result;
    }

    /**
     * Parses current token value into a string.
     * @param skipUnescape if true, take the text between the quotes without unescaping it
     * @return current token value parsed into a string
     */
    public String parseString(boolean skipUnescape)
    {
        String result = null;

        if (JsonNodeType.TYPE_STRING != type)
            result = null;
        else if (cached)
            result = stringValue;
        else
        {
            cached = true;
            valid = true;

            int actualStart = start + 1;
            int actualLength = end - actualStart - 1;
            int actualEnd = actualStart + actualLength;
            int tokenStart = actualStart;
            int tokenEnd = actualEnd;

            // Take the raw text, if requested; otherwise unescape the string in place.
            if (skipUnescape)
            {
                buffer[actualEnd] = '\u0000';
            }
            else
            {
                int next = 0;
                int endHexChar = 0;
                int trailValue = 0;
                int output = actualStart;
                char currentChar = 0;
                char[] b = buffer;

                stringValue = null;

                for (next = actualStart; next != actualEnd; ++output)
                {
                    currentChar = buffer[next++];

                    // If an escape sequence is found, continue processing.
                    if ('\\' != currentChar)
                        b[output] = currentChar;
                    else
                    {
                        // Check to see if the buffer has an escape sequence character.
                        if ((next + 1) > actualEnd)
                        {
                            valid = false;
                            return null;
                        }

                        // Process the escape sequence character.
                        currentChar = buffer[next++];
                        switch (currentChar)
                        {
                            case 'b' : b[output] = '\b'; break;
                            case 't' : b[output] = '\t'; break;
                            case 'n' : b[output] = '\n'; break;
                            case 'f' : b[output] = '\f'; break;
                            case 'r' : b[output] = '\r'; break;
                            case '"' : b[output] = '"'; break;
                            case '\\': b[output] = '\\'; break;
                            case '/' : b[output] = '/'; break;

                            case 'u':
                                endHexChar = parseHex4(next, actualEnd);
                                next += 4;

                                if (-1 == endHexChar)
                                {
                                    valid = false;
                                    return null;
                                }

                                if ((endHexChar >= 0xD800) && (endHexChar <= 0xDBFF))
                                {
                                    // Check for empty or invalid string.
                                    if ((actualEnd - next) < 6)
                                    {
                                        valid = false;
                                        return null;
                                    }

                                    // Check for a trailing surrogate escape sequence.
                                    currentChar = buffer[next++];
                                    if ('\\' != currentChar)
                                    {
                                        valid = false;
                                        return null;
                                    }

                                    // Check to see if the buffer has an escape sequence character.
                                    currentChar = buffer[next++];
                                    if ('u' != currentChar)
                                    {
                                        valid = false;
                                        return null;
                                    }

                                    // Parse the trailing surrogate.
                                    trailValue = parseHex4(next, actualEnd);
                                    next += 4;

                                    // Check for a valid surrogate value.
                                    if (-1 == trailValue)
                                    {
                                        valid = false;
                                        return null;
                                    }

                                    // Store the leading surrogate; the trailing one is stored below.
                                    b[output++] = (char)endHexChar;
                                    endHexChar = trailValue;
                                }

                                // Add the character to the string.
                                b[output] = (char)endHexChar;
                                break;

                            default:
                                valid = false;
                                return null;
                        }
                    }
                }

                b[output] = '\u0000';
                tokenEnd = output;
            }

            // Create a new string instance holding the parsed string realization.
            if (valid)
                stringValue = new String(buffer, tokenStart, tokenEnd - tokenStart);

            result = stringValue;
        }

        return result;
    }

    /**
     * Parses current token value into a string.
     * @param skipUnescape if true, take the text between the quotes without unescaping it
     * @return current token value parsed into a new string
     */
    public String getString(boolean skipUnescape)
    {
        String result = parseString(skipUnescape);
        return new String(result.toCharArray());
    }

    //////////////////////////////////////////////////////////////////////
    // PROPERTIES
    //////////////////////////////////////////////////////////////////////

    /** Starting offset of the token. */
    public int start;

    /** Ending offset of the token. */
    public int end;

    /** Current token type. */
    public int type;

    /** Whether the token value has already been parsed. */
    public boolean cached;

    /** State of the last parse operation (eg. valid or invalid). */
    public boolean valid;

    /** Cached boolean token value. */
    public boolean boolValue;

    /** Captured/input character buffer for the JSON parser. */
    public char[] buffer;

    //////////////////////////////////////////////////////////////////////
    // INTERNAL FUNCTIONS
    //////////////////////////////////////////////////////////////////////

    private int parseHex4(int start, int end)
    {
        int hexValue = 0;
        char character = 0;

        if ((end - start) < 4)
            hexValue = -1;
        else
        {
            for (int i = 0; i < 4; i++)
            {
                character = buffer[start++];

                if (character >= '0' && character <= '9')
                    hexValue = hexValue * 16 + (character - '0');
                else if (character >= 'a' && character <= 'f')
                    hexValue = hexValue * 16 + (character - 'a' + 0x000A);
                else if (character >= 'A' && character <= 'F')
                    hexValue = hexValue * 16 + (character - 'A' + 0x000A);
                else
                    return -1;
            }
        }

        return hexValue;
    }

    private static int encodeUtf8(int pValue, int pPosition, char[] pChars)
    {
        int written = 0;
        if (pValue <= 0x007F) {
            pChars[pPosition] = (char)pValue;
            written = 1;
        }
        else if (pValue <= 0x07FF) {
            pChars[pPosition + 1] = (char)((pValue & 0x3F) | 0x80);
            pChars[pPosition + 0] = (char)(((pValue >> 6) & 0x1F) | 0xC0);
            written = 2;
        }
        else if (pValue <= 0xFFFF) {
            pChars[pPosition + 2] = (char)((pValue & 0x3F) | 0x80 );
            pChars[pPosition + 1] = (char)(((pValue >> 6) & 0x3F) | 0x80);
            pChars[pPosition + 0] = (char)(((pValue >> 12) & 0x0F) | 0xE0);
            written = 3;
        }
        else if (pValue <= 0x10FFFF) {      // Max Unicode value possible
            pChars[pPosition + 3] = (char)((pValue & 0x3F) | 0x80);
            pChars[pPosition + 2] = (char)(((pValue >> 6) & 0x3F) | 0x80);
            pChars[pPosition + 1] = (char)(((pValue >> 12) & 0x3F) | 0x80);
            pChars[pPosition + 0] = (char)(((pValue >> 18) & 0x07) | 0xF0);
            written = 4;
        }
        return written;
    }

    private boolean parseLongToken()
    {
       // Temporarily insert a null terminator and parse the token.
       char tempChar = buffer[end];
       buffer[end] = '\u0000';
       String tempStr = new String(buffer, start, (end - start));
       longValue = PhoneUtil.parseLong(tempStr);
       doubleValue = longValue;
       buffer[end] = tempChar;
       return true;
    }

    private boolean parseDoubleToken()
    {
        // Temporarily insert a null terminator and parse the token.
        char tempChar = buffer[end];
        buffer[end] = '\u0000';
        String tempStr = new String(buffer, start, (end - start));
        doubleValue = PhoneUtil.parseDouble(tempStr);
        longValue = (long)doubleValue;
        buffer[end] = tempChar;
        return true;
    }

    private boolean parseQuotedLong()
    {
        // Insert a null terminator and then parse the token between the quotes.
        int strStart = start + 1;	// Offset for the starting quotation mark.
        int strEnd = end - 1;		// Offset for the ending quotation mark.
        buffer[strEnd] = '\u0000';
        String tempStr = new String(buffer, strStart, (strEnd - strStart));
        longValue = PhoneUtil.parseLong(tempStr);
        doubleValue = longValue;
        return true;
    }

    /** Current long value. */
    private long longValue;

    /** Current double value. */
    private double doubleValue;

    /** Current string value. */
    private String stringValue;
}
