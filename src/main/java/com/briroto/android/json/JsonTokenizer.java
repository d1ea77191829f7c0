package com.briroto.android.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PhoneUtil;

/**
 * Helper for parsing JSON
 */
public class JsonTokenizer implements GCommon
{
    /**
     * Shared with tokenInfo.buffer by setSource, so token start and end offsets index into this
     * same array.
     */
    private char[] buffer;
    private int position;
    /**
     * Exclusive end offset; every read loop stops when position reaches it.
     */
    private int limit;
    private JsonToken tokenInfo = new JsonToken();

    //  Well known literals, without their first character
    private String trueLiteral      = PhoneUtil.newString("rue");
    /**
     * Stored without the leading character because readValue has already consumed it before
     * matchLiteral runs.
     */
    private String falseLiteral     = PhoneUtil.newString("alse");
    private String nullLiteral      = PhoneUtil.newString("ull");

    /**
     * Sets the data to read from
     */
    public void setSource(
            char[] str,         //!< The json to read in
            int start,          //!< The offset of the start of data
            int end) {          //!< The offset just beyond the data

        // The array is kept, not copied, so changes made to it by the caller while tokenizing are
        // seen by later reads.
        buffer = str;
        position = start;
        limit = end;
        tokenInfo.buffer = str;
    }

    /**
     * Fetch the next token
     * @return true - valid token, false - invalid JSON
     */
    public boolean readValue () {
        // Each call reads exactly one token and leaves position just past it, so the caller drives
        // the loop.
        boolean ok = true;
        skipWhitespace();

        // Taken after whitespace is skipped, so a token's span never starts with blanks.
        tokenInfo.start = position;
        // Returns 0 at the limit, so reaching the end of input and a literal NUL character in the
        // data both give type 1.
        char ch = nextChar();

        switch(ch) {
        // Type 1 marks end of input; callers have to stop on it, because further calls keep
        // returning it.
        case 0:
            tokenInfo.type = 1;     // end of input
            break;
        case '/':
            tokenInfo.type = 14;    // comment
            // Comments are returned as tokens of type 14 and are not skipped, so callers ignore
            // that type themselves.
            ok = readComment();
            break;
        case '"' :
            tokenInfo.type = 6;     // string
            ok = readString();
            break;
        case '{':
            tokenInfo.type = 2;     // start of object
            break;
        case '}':
            tokenInfo.type = 3;     // end of object
            break;
        case '[':
            tokenInfo.type = 4;     // start of array
            break;
        case ']':
            tokenInfo.type = 5;     // end of array
            break;
        case ',':
            tokenInfo.type = 12;    // comma
            break;
        case ':':
            tokenInfo.type = 13;    // colon
            break;
        case 't':
            tokenInfo.type = 9;     // true
            ok = matchLiteral(trueLiteral, 3);
            break;
        case 'f':
            tokenInfo.type = 10;    // false
            ok = matchLiteral(falseLiteral, 4);
            break;
        case 'n':
            tokenInfo.type = 11;    // null
            ok = matchLiteral(nullLiteral, 3);
            break;
        // A leading '-' or digit starts a number; readNumber may raise the type from 7 to 8.
        case '-':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            tokenInfo.type = 7;     // integer number
            // readNumber checks no syntax, so runs such as "1-2" or "1e" still count as valid.
            readNumber();
            break;
        default:
            // Any other character is invalid, and so far only that one character has been
            // consumed.
            ok = false;
            break;
        }

        if (!ok) {
            // On failure the type becomes 15, overwriting whatever type the branch set, and end
            // still records how far reading got.
            tokenInfo.type = 15;    // invalid
        }

        tokenInfo.end = position;
        return ok;
    }

    /**
     * Get the current token
     */
    public JsonToken getTokenInfo() {
        return tokenInfo;
    }

    /**
     * Peek at the first character
     * @return The character
     */
    public char peekChar() {
        // No limit check is made; at position == limit this reads past the data or throws if the
        // array ends there.
        return buffer[position];
    }

    /**
     * Move to the next characters that is not whitespace
     */
    public void skipWhitespace() {

        while (position != limit) {
            char ch = buffer[position];
            // Only the four JSON whitespace characters are skipped; other control characters stop
            // the skip.
            if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                ++position;
            }
            else {
                break;
            }
        }
    }

    private char nextChar() {
        // 0 stands in for "no more input", so callers cannot tell it apart from a real NUL
        // character.
        char ch = 0x0;
        if (position != limit) {
            ch = buffer[position];
            ++position;
        }
        return ch;
    }

    /**
     * Called after the opening quote has been read; the token span includes both quotes and
     * escapes are left undecoded.
     */
    private boolean readString() {

        char ch = 0;
        while (position != limit) {
            ch = nextChar();
            if (ch == '\\') {
                // Consumes the escaped character so that \" does not end the string; the escape
                // itself is not checked.
                nextChar();      // Skip the escape char
            }
            else if (ch == '"') {
                break;
            }
        }

        // A string cut off by the limit returns false unless its last character read was a quote.
        return ch == '"';
    }

    /**
     * Called after the first '/'; a second '/' or a '*' must follow, anything else gives an
     * invalid token.
     */
    private boolean readComment() {
        char ch = nextChar();

        boolean ok = false;
        if (ch == '*') {
            // Block comment
            ok = readBlockComment();
        }
        else if (ch == '/') {
            // Line comment
            ok = readLineComment();
        }

        return ok;
    }

    private boolean readBlockComment () {
        char ch = 0;
        while (position != limit) {
            ch = nextChar();
            if (ch == '*') {
                // Stops before the '/' without consuming it; the read after the loop then takes
                // the '/' or gets 0 at the limit.
                if (position != limit && buffer[position] == '/') {
                    break;
                }
            }
        }

        ch = nextChar();    // consume the closing '/'
        // An unterminated block comment fails, because nextChar returns 0 at the limit.
        return (ch == '/');
    }

    /**
     * The line break is consumed as part of the comment, and running to the end of input is
     * accepted.
     */
    private boolean readLineComment () {
        char ch = 0;
        while (position != limit) {
            ch = nextChar();
            if (ch == '\r' || ch == '\n') {
                break;
            }
        }

        return true;
    }

    /**
     * Takes four candidates, c1 to c4.
     */
    public static boolean isAnyOf(char c, char c1, char c2, char c3, char c4) {
        return (c == c1 || c == c2 || c == c3 || c == c4);
    }

    /**
     * Takes five candidates, c1 to c5.
     */
    public static boolean isAnyOf(char c, char c1, char c2, char c3, char c4, char c5) {
        return (c == c1 || c == c2 || c == c3 || c == c4 || c == c5);
    }

    /**
     * Greedy scan: for example "-1.5e+3," stops at the comma with type 8, while "42]" stays type
     * 7.
     */
    private void readNumber() {

        while (position != limit) {
            char ch = buffer[position];
            // The '-' at the start was already consumed in readValue, so the digits here follow
            // it.
            boolean isNumber = (ch >= '0' && ch <= '9');
            if (!isNumber) {
                // Check for float / exponent
                if (isAnyOf(ch, '.', 'e', 'E', '+', '-')) {
                    tokenInfo.type = 8;     // floating point number
                }
                else {
                    break;
                }
            }

            ++position;
        }
    }

    /**
     * Compares count characters starting at the current position against s, checking from the last
     * one back to the first.
     */
    private boolean matchLiteral(String s, int count) {

        // Convert string to array of char's
        char[] ch = s.toCharArray();
        int i = count;
        // Checks that enough input remains before indexing the buffer; if too little is left,
        // position does not move.
        if ((limit - position) >= count) {
            while(i-- != 0) {
                if (buffer[position + i] != ch[i]) {
                    return false;
                }
            }
            // Position moves only on a full match, so on a mismatch only the first character has
            // been consumed.
            position += count;
            return true;
        }

        return false;
    }
}
