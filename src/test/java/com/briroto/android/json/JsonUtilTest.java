package com.briroto.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.core.ObjectFactory;
import com.briroto.android.core.ValueMap;

import org.junit.Test;

/**
 * The kit's JSON reading (JsonUtil.parseJson through JsonParserImpl and JsonTreeBuilder) and
 * writing (JsonUtil.toJsonString through JsonWriter).
 */
public class JsonUtilTest
{
    @Test
    public void serverAnswerIsReadIntoATreeAndWrittenBackAsIs()
    {
        String text = "{\"result\":\"ok\",\"response\":{\"tickets\":[{\"id\":\"t1\",\"dur\":3600,"
                + "\"lat\":59.5,\"open\":true,\"msg\":null,\"inv\":[]},{}],\"count\":2}}";

        ValueMap root = JsonUtil.parseJson(text);

        assertEquals("ok", root.getString("result"));
        ValueMap response = root.getMapByKey("response");
        assertEquals(2L, response.getLong("count"));
        ValueMap tickets = response.getMapByKey("tickets");
        assertTrue(tickets.isArray());
        assertEquals(2, tickets.size());
        ValueMap first = tickets.getMapAt(0);
        assertEquals("t1", first.getString("id"));
        assertTrue(first.getMapByKey("dur").isLong());
        assertEquals(3600L, first.getLong("dur"));
        assertTrue(first.getMapByKey("lat").isDouble());
        assertEquals(59.5, first.getDouble("lat"), 0.0);
        assertTrue(first.getMapByKey("open").getBoolean());
        assertTrue(first.isNullKey("msg"));
        assertEquals(0, first.getMapByKey("inv").size());
        assertTrue(tickets.getMapAt(1).isMap());

        // Member order is kept, so the same text comes back.
        assertEquals(text, JsonUtil.toJsonString(root));
    }

    @Test
    public void stringsAreUnescapedOnReadAndEscapedOnWrite()
    {
        ValueMap root = JsonUtil.parseJson(
                "[\"a\\\"b\\\\c\\/d\\n\\t\", \"\\u00e9\\ud83d\\ude00\", \"\", \"k\\u0001\"]");

        assertEquals("a\"b\\c/d\n\t", root.getString(0));
        assertEquals("\u00e9\ud83d\ude00", root.getString(1));
        assertEquals("", root.getString(2));
        assertEquals("k\u0001", root.getString(3));
        assertEquals("[\"a\\\"b\\\\c/d\\n\\t\",\"\u00e9\ud83d\ude00\",\"\",\"k\\u0001\"]",
                JsonUtil.toJsonString(root));

        // Member names are kept as written, escapes included.
        assertTrue(JsonUtil.parseJson("{\"a\\nb\":1}").hasKey("a\\nb"));
    }

    @Test
    public void numbersKeepTheirKindAndRange()
    {
        ValueMap root = JsonUtil.parseJson(
                "{\"max\":9223372036854775807,\"min\":-9223372036854775808,\"exp\":-2.5e3,\"zero\":0}");

        assertEquals(Long.MAX_VALUE, root.getLong("max"));
        assertEquals(Long.MIN_VALUE, root.getLong("min"));
        assertTrue(root.getMapByKey("exp").isDouble());
        assertEquals(-2500.0, root.getDouble("exp"), 0.0);
        assertEquals("{\"max\":9223372036854775807,\"min\":-9223372036854775808,\"exp\":-2500.0,\"zero\":0}",
                JsonUtil.toJsonString(root));
    }

    @Test
    public void treesBuiltInCodeAreWrittenAsJson()
    {
        ValueMap root = ObjectFactory.newIntValue(2);
        ValueMap list = ObjectFactory.newIntValue(1);
        list.appendMap(ObjectFactory.newLongValue(7));
        list.appendMap(ObjectFactory.newBooleanValue(false));
        list.appendMap(ObjectFactory.newEmptyValue());
        root.putMap("list", list);
        root.put("name", "x\"y");
        // JSON has no NaN: it is written as null.
        root.putMap("nan", ObjectFactory.newDoubleValue(Double.NaN));
        root.putMap("empty", ObjectFactory.newIntValue(2));

        assertEquals("{\"list\":[7,false,null],\"name\":\"x\\\"y\",\"nan\":null,\"empty\":{}}",
                JsonUtil.toJsonString(root));
        assertEquals("null", JsonUtil.toJsonString(null));
    }

    @Test
    public void malformedOrCutOffInputGivesNoTree()
    {
        String[] bad = {
            "{\"a\":1", "{\"a\":1,", "{\"a\" 1}", "{\"a\":}", "{\"a\":tru}", "{1:2}",
            "[1 2]", "[1,2", "[\"a\\q\"]", "[\"open]", "{\"a\":1 /* open", "", null,
        };
        for (String text : bad)
            assertNull(text, JsonUtil.parseJson(text));

        // Comments and whitespace are skipped, and reading ends with the first complete value.
        assertEquals("{\"a\":[1]}", JsonUtil.toJsonString(
                JsonUtil.parseJson(" /* c */ {\"a\" : [ 1 ] // x\n } trailing")));
    }

    @Test
    public void aHandlerThatStopsEndsTheParseWithoutFailure()
    {
        final int[] keys = {0};
        JsonParser parser = new JsonParserImpl();
        parser.pushHandler(new JsonHandlerAdapter()
        {
            @Override
            public boolean key(int depth, String key)
            {
                return ++keys[0] < 2;
            }
        });

        assertTrue(parser.parse("{\"a\":1,\"b\":2,\"c\":3}"));
        assertEquals(2, keys[0]);
    }

    @Test
    public void aHandlerThatStopsOnAnErrorFailsTheParse()
    {
        JsonParser parser = new JsonParserImpl();
        parser.pushHandler(new JsonHandlerAdapter()
        {
            @Override
            public boolean error(String text)
            {
                return false;
            }
        });

        assertFalse(parser.parse("{\"a\" 1}"));
    }
}
