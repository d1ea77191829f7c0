package com.briroto.android.json;

import com.briroto.android.core.ValueMap;

/**
 * This class contains a collection of utility methods that convert ValueMap instances to and from JSON strings.
 */
public class JsonUtil
{
    /**
     * Converts a ValueMap to a Json string.
     * @param pValue value to convert to Json string.
     * @return Json string
     */
    public static String toJsonString(ValueMap pValue)
    {
    	// A 1024-character starting capacity; the builder grows as needed.
    	return JsonUtil.toJsonStringWithCapacity(pValue, 1024);
    }

    /**
     * Converts a ValueMap to a Json string.
     * @param pValue value to convert to Json string.
     * @param pCapacity initial capacity of the string
     * @return Json string
     */
    public static String toJsonStringWithCapacity(ValueMap pValue, int pCapacity)
    {
        StringBuilder builder = new StringBuilder(pCapacity);
        JsonWriter.writeValue(builder, pValue);
        return builder.toString();
    }

    /**
     * Parses a Json string into a ValueMap.
     * @param pData Json string
     * @return parsed ValueMap
     */
    public static ValueMap parseJson(String pData)
    {
    	JsonParser parser = new JsonParserImpl();
        // A base depth of 1 matches the depth the parser reports for a top-level container, so the
        // builder pops itself once that container ends.
        JsonTreeBuilder builder = new JsonTreeBuilder(parser, 1);
        parser.pushHandler(builder);
        boolean parsed = parser.parse(pData);
        // The handler and context stacks are cleared, so the parser leaves no reference to the
        // builder.
        parser.reset();
        // Malformed or cut-off input gives null, not the part of the tree built before the fault.
        return parsed ? builder.getRoot() : null;
    }
}
