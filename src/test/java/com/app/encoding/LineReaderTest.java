package com.app.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import org.junit.Test;

public class LineReaderTest {

    private static LineReader reader(String text) throws IOException {
        return new LineReader(new InputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8"));
    }

    @Test
    public void linesEndAtLfCrLfOrLoneCr() throws IOException {
        LineReader lines = reader("first\r\nsecond\n\nthird\rfourth\räö");
        assertEquals("first", lines.readLine());
        assertEquals("second", lines.readLine());
        assertEquals("", lines.readLine());
        assertEquals("third", lines.readLine());
        assertEquals("fourth", lines.readLine());
        assertEquals("äö", lines.readLine());
        assertFalse(lines.isEof());
        assertEquals("", lines.readLine());
        assertTrue(lines.isEof());
    }

    @Test
    public void urlEncodeWritesTwoHexDigitsForEachUtf8Byte() {
        String plain = "map_v1-2.xml";
        assertTrue(plain == LineReader.urlEncode(plain));
        assertEquals("a%20b%2fc%0a%c3%a4", LineReader.urlEncode("a b/c\nä"));
    }
}
