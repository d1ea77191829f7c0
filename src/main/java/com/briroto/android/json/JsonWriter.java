package com.briroto.android.json;

import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.PhoneUtil;

import java.util.Enumeration;

/**
 * Writes ValueMap instances as JSON text.
 */
class JsonWriter
{
    /**
     * Empty constructor.
     */
    private JsonWriter()
    {
        // The class is never instantiated.
    }

    /**
     * Writes the value of the current ValueMap to a builder.
     * @param builder builder to write the value to
     * @param tree current ValueMap
     */
    public static void writeValue(StringBuilder builder, ValueMap tree)
    {
        // A null tree is written as the JSON literal null.
        if (null == tree)
            builder.append("null");
        else
        {
            // Type codes are bit flags: 1 array, 2 object, 4 double, 8 long, 16 boolean, 32
            // string, 64 null. Any other code writes nothing.
            switch(tree.getType())
            {
                case 1: // array
                    writeArray(builder, tree);
                    break;

                case 2: // object
                    writeObject(builder, tree);
                    break;

                case 32: // string
                   {
                        String text = tree.getString();
                        // Empty text and text that escapes to empty are both written as "".
                        if(PhoneUtil.isEmpty(text))
                            builder.append("\"\"");
                        else
                        {
                            text = PhoneUtil.escapeString(text);
                            if(PhoneUtil.isEmpty(text))
                                builder.append("\"\"");
                            else
                            {
                                builder.append('\"');
                                builder.append(text);
                                builder.append('\"');
                            }
                        }
                    }
                    break;

                case 4: // double
                    {
                        double doubleValue = tree.getDouble();
                        // JSON has no NaN, so a NaN double is written as null.
                        if (Double.isNaN(doubleValue))
                            builder.append("null");
                        else
                            builder.append(doubleValue);
                    }
                    break;

                case 8: // long
                    builder.append(tree.getLong());
                    break;

                case 16: // boolean
                    if (tree.getBoolean())
                        builder.append("true");
                    else
                        builder.append("false");
                    break;

                case 64: // null
                    builder.append("null");
                    break;
            }
        }
    }

    /**
     * Writes a JSON array from the elements of the given ValueMap.
     * @param builder Current builder.
     * @param tree The current ValueMap.
     */
    private static void writeArray(StringBuilder builder, ValueMap tree)
    {
        // Encode a Json array.
        builder.append('[');
        int arraySize = tree.size();
        for (int i = 0; i < arraySize; i++)
        {
            writeValue(builder, tree.getMapAt(i));
            // A comma goes between elements only, so an empty array is written as [].
            if (i < (arraySize - 1))
                builder.append(',');
        }
        builder.append(']');
    }

    /**
     * Writes a JSON object from the members of the given ValueMap.
     * @param builder Current builder.
     * @param tree The current ValueMap.
     */
    static private void writeObject(StringBuilder builder, ValueMap tree)
    {
        Enumeration<String> keys = null;
        boolean moreElements = false;

        // Encode a Json object.
        builder.append('{');
        keys = tree.getKeys();
        // The key order follows the map's enumeration, and a comma goes in only when another key
        // follows.
        for (moreElements = keys.hasMoreElements(); moreElements;)
        {
            String key = keys.nextElement();
            builder.append('\"');
            // Keys are escaped the same way as string values.
            builder.append(PhoneUtil.escapeString(key));
            builder.append("\":");
            writeValue(builder, tree.getMapByKey(key));
            moreElements = keys.hasMoreElements();
            if (moreElements)
                builder.append(',');
        }

        builder.append('}');
    }
}
