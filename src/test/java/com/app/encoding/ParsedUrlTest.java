package com.app.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.app.errors.NullArgumentException;
import org.junit.Test;

public class ParsedUrlTest {

    @Test
    public void httpUrlsNormaliseDotSegmentsAndDefaultPorts() {
        ParsedUrl url = ParsedUrl.parse("HTTP://user:pw@host:8080/a/./b/../c");
        assertEquals("http://user:pw@host:8080/a/c", url.toString());
        assertEquals("a/c", url.getPath());
        assertEquals("a/c", ParsedUrl.parse("http://host/a/b/./../c").getPath());
        assertEquals(ParsedUrl.parse("https://host/x"), ParsedUrl.parse("https://host:443/x"));
        assertEquals("http://host/a/c.png", ParsedUrl.parse("http://host/a/b.html").resolve("c.png").toString());
        assertEquals("http://host/d", ParsedUrl.parse("http://host/a/b.html").resolve("/d").toString());
    }

    @Test
    public void filePathsAndFileUrlsMeetInOneForm() {
        assertEquals(ParsedUrl.parse("file:////sdcard/maps/x.map"), ParsedUrl.parse("/sdcard/maps/../maps/x.map"));
        assertEquals("/sdcard/maps/x.map", ParsedUrl.parse("/sdcard/maps//x.map").getPath());
        ParsedUrl drive = ParsedUrl.parse("C:\\Maps\\x.map");
        assertEquals("file:///c:/maps/x.map", drive.toString());
        assertEquals(drive, ParsedUrl.parse("file:/C|/Maps/x.map"));
        assertEquals(drive, ParsedUrl.parse("file://localhost/c:/maps/x.map"));
    }

    @Test
    public void resourceUrlsKeepALeadingSlashAndResolveAgainstTheirFolder() {
        ParsedUrl config = ParsedUrl.parse("resource:///assets/hybrid-config/map.xml");
        assertTrue(config.isResource());
        assertEquals("/assets/hybrid-config/map.xml", config.getPath());
        assertEquals("resource:///assets/hybrid-config/styles/a.xml", config.resolve("styles/a.xml").toString());
        assertEquals("file:///c:/x", config.resolve("file:///C:/x").toString());
    }

    @Test
    public void malformedOrUnsafeInputIsRejected() {
        assertThrows(NullArgumentException.class, () -> ParsedUrl.parse(null));
        assertThrows(IllegalArgumentException.class, () -> ParsedUrl.parse("maps/x.map"));
        assertThrows(IllegalArgumentException.class, () -> ParsedUrl.parse("file://otherhost/x"));
        assertThrows(IllegalArgumentException.class, () -> ParsedUrl.parse("file://localhost"));
        assertThrows(IllegalArgumentException.class, () -> ParsedUrl.parse("ftp://host/x"));
        assertThrows(IllegalArgumentException.class, () -> ParsedUrl.parse("http://host/../x"));
        assertThrows(IllegalArgumentException.class, () -> ParsedUrl.parse("resource://"));
        assertThrows(IllegalArgumentException.class, () -> ParsedUrl.parse("resource:///a b.xml"));
        assertThrows(IllegalArgumentException.class, () -> ParsedUrl.parse("resource:///a/../../b"));
    }
}
