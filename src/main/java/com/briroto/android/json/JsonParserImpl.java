package com.briroto.android.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

/**
 * JSON parser that reports parsed tokens to a stack of event handlers; a handler can stop parsing by returning false.
 */
public class JsonParserImpl implements JsonParser
{
    /**
     * Default constructor.
     */
    public JsonParserImpl()
    {
        handlerStack = new VectorArray<JsonHandler>(4);
        previousDepths = new VectorArray<Long>(4);
        newDepths = new VectorArray<Long>(4);
        depth = 0;
        contextStack = new VectorArray<GCommon>(4);
        tokenizer = new JsonTokenizer();
        token = tokenizer.getTokenInfo();
        value = new JsonValueReader();
    }

    /** {@inheritDoc} */
    @Override
    public boolean parse(String pJson)
    {
        // Null or empty input fails at once, and no handler event is sent.
        boolean result = (null != pJson && pJson.length() != 0);

        // A handler that returns false raises JsonParseException; parse keeps the result it had
        // before the throw, which is true once input is non-empty, unless the stop came from the
        // error event.
        stoppedOnError = false;
        try
        {
            if (result)
            {
                char[] charArray = pJson.toCharArray();
                tokenizer.setSource(charArray, 0, charArray.length);
                // The value reader shares this array with the tokenizer, so string and number
                // parsing work on offsets into the same characters.
                value.buffer = charArray;
                result = parseValue();
            }
        }
        catch (JsonParseException e)
        {
            result = !stoppedOnError;
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void pushHandler(JsonHandler handler)
    {
        handlerStack.addElement(handler);
        // Depths are pushed in pairs, so popHandler can return to the depth the parser had before
        // this push; here both entries are the current depth.
        previousDepths.addElement(new Long((long)depth));
        newDepths.addElement(new Long((long)depth));
        currentHandler = handlerStack.lastElement();
    }

    /** {@inheritDoc} */
    @Override
    public void pushHandlerAt(JsonHandler handler, int pDepth)
    {
        handlerStack.addElement(handler);
        previousDepths.addElement(new Long((long)depth));
        // Parsing goes on at pDepth, and the old depth is kept so popHandler can restore it.
        newDepths.addElement(new Long((long)pDepth));
        depth = pDepth;
        currentHandler = handlerStack.lastElement();
    }

    /** {@inheritDoc} */
    @Override
    public void popHandler()
    {
        int count = handlerStack.size();
        handlerStack.removeElementAt(count - 1);
        Long previousDepth = previousDepths.elementAt(count - 1);
        Long newDepth = newDepths.elementAt(count - 1);
        previousDepths.removeElementAt(count - 1);
        newDepths.removeElementAt(count - 1);
        // After the last handler is popped, currentHandler is null, and any later event would fail
        // on it.
        currentHandler = (count - 1 > 0) ? handlerStack.lastElement() : null;
        // This undoes the shift made by pushHandlerAt: if depth was 2 when the handler was pushed
        // at 5 and is now 5, it becomes 5 - 5 + 2 = 2.
        depth = (int)(depth - (long)newDepth + (long)previousDepth);
    }

    /** {@inheritDoc} */
    @Override
    public void pushContext(GCommon obj)
    {
        contextStack.addElement(obj);
    }

    /** {@inheritDoc} */
    @Override
    public void popContext()
    {
        contextStack.removeElementAt(contextStack.size() - 1);
    }

    /** {@inheritDoc} */
    @Override
    public GCommon peekContext()
    {
        return contextStack.lastElement();
    }

    /** {@inheritDoc} */
    @Override
    public void reset()
    {
        // The depth stacks and the depth counter are cleared along with the handlers.
        handlerStack.removeAllElements();
        previousDepths.removeAllElements();
        newDepths.removeAllElements();
        depth = 0;
        contextStack.removeAllElements();
        currentHandler = null;
    }

    //////////////////////////////////////////////////////////////////////
    // INTERNAL FUNCTIONS
    //////////////////////////////////////////////////////////////////////

    private boolean parseValue() throws JsonParseException
    {
        boolean result = true;

        // Skip past any whitespace.
        skipWhitespace();

        // See what we've got.
        switch (token.type)
        {
            case JsonToken.TYPE_OBJECT_START:
                result = parseObject();
                break;

            case JsonToken.TYPE_ARRAY_START:
                result = parseArray();
                break;

            case JsonToken.TYPE_STRING:
                startToken(JsonNodeType.TYPE_STRING);
                onValue(value);
                break;

            case JsonToken.TYPE_LONG:
                startToken(JsonNodeType.TYPE_LONG);
                onValue(value);
                break;

            case JsonToken.TYPE_DOUBLE:
                startToken(JsonNodeType.TYPE_DOUBLE);
                onValue(value);
                break;

            case JsonToken.TYPE_TRUE:
                value.type = JsonNodeType.TYPE_BOOLEAN;
                value.boolValue = true;
                onValue(value);
                break;

            case JsonToken.TYPE_FALSE:
                value.type = JsonNodeType.TYPE_BOOLEAN;
                value.boolValue = false;
                onValue(value);
                break;

            case JsonToken.TYPE_NULL:
                value.type = JsonNodeType.TYPE_NULL;
                onValue(value);
                break;

            default:
                result = reportError("Syntax error: value, object or array expected.", token);
                break;
        }

        return result;
    }

    private void skipWhitespace()
    {
       boolean whitespace = true;
       do
       {
	       // Read the next token, whatever it is.
	       tokenizer.readValue();
           // Each call reads one token; the loop ends on the first token that is not whitespace,
           // and that token is left in token.
           whitespace = token.type == JsonToken.TYPE_WHITESPACE;
       }
	   while (whitespace);
    }

    private boolean parseObject() throws JsonParseException
    {
        // Signal the start of a new object.
        boolean result = true;
        enterObject();

        // Get the next token.
        while (tokenizer.readValue())
        {
            // Skip past whitespace, if present.
            boolean moving = true;
            while ((token.type == JsonToken.TYPE_WHITESPACE) && moving)
                moving = tokenizer.readValue();

            // Input ran out inside an object, so the object is closed before the closing error is
            // reported below.
            if (!moving)
            {
                exitObject();
                break;
            }

            // See what we've got.
            if (token.type == JsonToken.TYPE_OBJECT_END)
            {
                exitObject();
                return result;
            }

            if (token.type != JsonToken.TYPE_STRING)
            {
                exitObject();
                break;
            }

            // Get the name of the object member.
            startToken(JsonNodeType.TYPE_STRING);
            // Keys are read raw, with skipUnescape set, so escape sequences in member names reach
            // the handler as written.
            onKey(value.parseString(true));

            // Get the ':'.
            if ((!tokenizer.readValue()) || (token.type != JsonToken.TYPE_COLON))
            {
                // Missing ':' after object member name.
                closeMember();
                exitObject();
                // Every failure path closes the member and the object first, so handlers still see
                // balanced start and end events.
                result = reportErrorAndSkip("Missing ':' after object member name", tokenizer.getTokenInfo(), JsonToken.TYPE_OBJECT_END);
                return result;
            }

            // Get the next value.
            if (!parseValue())
            {
                closeMember();
                exitObject();
                // parseValue has already reported its own error, so the rest of the input is only
                // skipped here.
                result = skipToNext(JsonToken.TYPE_OBJECT_END);
                return result;
            }

            // More object member fields expected, or the end of the object?
            if ((!tokenizer.readValue()) || (token.type != JsonToken.TYPE_OBJECT_END && token.type != JsonToken.TYPE_COMMA && token.type != JsonToken.TYPE_WHITESPACE))
            {
                closeMember();
                exitObject();
                result = reportErrorAndSkip("Missing ',' or '}' in object declaration", tokenizer.getTokenInfo(), JsonToken.TYPE_OBJECT_END);
                return result;
            }

            // Skip past whitespace, if present.
            moving = true;
            // After a comma or whitespace, the next loop pass reads the next member name.
            while ((token.type == JsonToken.TYPE_WHITESPACE) && moving)
                moving = tokenizer.readValue();

            // See what we've got.
            if (token.type == JsonToken.TYPE_OBJECT_END)
            {
                closeMember();
                exitObject();
                return result;
            }

            closeMember();
        }

        // This is reached when input runs out or a member name is not a string.
        result = reportErrorAndSkip("Missing '}' or object member name", tokenizer.getTokenInfo(), JsonToken.TYPE_OBJECT_END);
        return result;
    }

    private boolean parseArray() throws JsonParseException
    {
        // Signal the start of a new array.
        boolean result = true;
        enterArray();

        // Look at the next non-whitespace character.
        tokenizer.skipWhitespace();
        // An empty array is found by peeking, so no value parse is tried and a missing value is
        // not reported as an error.
        if (tokenizer.peekChar() != ']')
        {
            while(true)
            {
                // Get the next value.
                if (!parseValue())
                {
                    exitArray();
                    result = skipToNext(JsonToken.TYPE_ARRAY_END);
                    return result;
                }

                // More array elements expected, or the end of the array?
                boolean moving;
                do
                    moving = tokenizer.readValue();             // Skip past whitespace, if present.
                while ((token.type == JsonToken.TYPE_WHITESPACE) && moving);

                // Whitespace was skipped above, so only ',' or ']' can follow an element.
                if ((!moving) || (token.type != JsonToken.TYPE_COMMA && token.type != JsonToken.TYPE_ARRAY_END))
                {
                    exitArray();
                    result = reportErrorAndSkip("Missing ',' or ']' in array declaration", tokenizer.getTokenInfo(), JsonToken.TYPE_ARRAY_END);
                    return result;
                }

                if (token.type != JsonToken.TYPE_ARRAY_END)
                    continue;

                break;
            }
        }
        else
            tokenizer.readValue();

        exitArray();
        return result;
    }

    private void startToken(int tokenType)
    {
        // Clearing the cache stops a value parsed for the previous token from being returned for
        // this one.
        value.cached = false;
        value.start = token.start;
        value.end = token.end;
        value.type = tokenType;
    }

    private boolean reportError(String errorTxt, JsonToken errorToken) throws JsonParseException
    {
        // Pass the error text to the handler.
        onError(PhoneUtil.formatText(errorTxt));
        return false;
    }

    private boolean reportErrorAndSkip(String errorTxt, JsonToken errorToken, int tokenType) throws JsonParseException
    {
        // Report the error and skip the rest of the input.
        reportError(errorTxt, errorToken);
        // The returned false is what callers pass up; skipToNext also returns false.
        skipToNext(tokenType);
        return false;
    }

    private boolean skipToNext(int tokenType)
    {
        // Skip all remaining tokens up to the end of the data.
        do
        {
            // Read the next token, whatever it is.
            tokenizer.readValue();
        } while (token.type != JsonToken.TYPE_END && token.type != JsonToken.TYPE_END);

        // Parsing has failed.
        return false;
    }

    public void throwParseError() throws JsonParseException
    {
        // Throw a JSON parse exception.
        throw new JsonParseException();
    }

    public boolean enterObject() throws JsonParseException
    {
        // Notify the registered parse token handler that a new object start token has been read.
        depth++;
        // Depth is raised before the handler call, so a top-level object is reported at depth 1.
        if (!currentHandler.startObject(depth))
            throwParseError();
        return true;
    }

    public boolean exitObject() throws JsonParseException
    {
        // Notify the registered parse token handler that a new object end token has been read.
        if (!currentHandler.endObject(depth))
            throwParseError();
        // Depth is lowered only after the handler has seen the end event at the object's own
        // depth.
        depth--;
        return true;
    }

    public boolean closeMember() throws JsonParseException
    {
        // Notify the registered parse token handler that an object member declaration is complete.
        if (!currentHandler.endMember(depth))
            throwParseError();
        return true;
    }

    public boolean enterArray() throws JsonParseException
    {
        // Notify the registered parse token handler that a new array start token has been read.
        depth++;
        if (!currentHandler.startArray(depth))
            throwParseError();
        return true;
    }

    public boolean exitArray() throws JsonParseException
    {
        // Notify the registered parse token handler that a new array end token has been read.
        if (!currentHandler.endArray(depth))
            throwParseError();
        depth--;
        return true;
    }

    public boolean onValue(JsonValueReader engine) throws JsonParseException
    {
        // Notify the registered parse token handler that a new value has been read.
        if (!currentHandler.value(depth, engine))
            throwParseError();
        return true;
    }

    public boolean onError(String text) throws JsonParseException
    {
        // Notify the registered parse token handler that an error has been encountered.
        if (!currentHandler.error(text))
        {
            stoppedOnError = true;
            throwParseError();
        }
        return true;
    }

    public boolean onKey(String data) throws JsonParseException
    {
        // Notify the registered parse token handler that a new key has been read.
         if (!currentHandler.key(depth, data))
            throwParseError();
         return true;
    }

    //////////////////////////////////////////////////////////////////////
    // PROPERTIES
    //////////////////////////////////////////////////////////////////////

    /** Registered JSON handlers. */
    private VectorArray<JsonHandler> handlerStack;
    private VectorArray<Long> previousDepths;
    private VectorArray<Long> newDepths;

    /** Current JSON handler. */
    private JsonHandler currentHandler;

    /** Current depth. */
    private int depth;

    /** True when the error event stopped the parse. */
    private boolean stoppedOnError;

    /** Stack of holding object contexts. */
    private VectorArray<GCommon> contextStack;

    /** Tokenizer of the input buffer. */
    private JsonTokenizer tokenizer;

    /** Current token information of the tokenizer. */
    private JsonToken token;

    /** Temporary value reader instance. */
    private JsonValueReader value;
}
