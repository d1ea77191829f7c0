/*
 * Reads text lines one char at a time from an InputStreamReader, accepting "\n", "\r" or "\r\n" as
 * line ends, and percent-encodes strings for URLs. readLine keeps its lookahead char and read
 * count in fields, so calls on one instance share that state and must run in order.
 */
package com.app.encoding;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class LineReader
{
    public LineReader(InputStreamReader in)
    {
        readCount = 0;
        eof = false;
        reader = in;
    }

    private LineReader()
    {
        readCount = 0;
        eof = false;
    }

    public final boolean isEof()
    {
        return eof;
    }

    public final String readLine() throws IOException
    {
        String s = new String();
        // A single-char buffer is reused across calls, so the last char read stays in it between
        // lines: a char read after a lone '\r' (readCount 1) starts the next line.
        if (buffer == null) {
            buffer = new char[1];
        }
        if (readCount != 1) {
            readCount = reader.read(buffer, 0, 1);
        }
        // isEof turns true only when a read returns -1 here or after a '\r'. A last line without a
        // line end comes back with isEof still false, and the next call returns an empty string
        // and sets it.
        if (readCount == -1) {
            eof = true;
        }
        for (; buffer[0] != '\r' && buffer[0] != '\n' && readCount != -1; readCount = reader.read(buffer, 0, 1)) {
            if (readCount == 1) {
                char ch = buffer[0];
                s = (new StringBuilder()).append(s).append(ch).toString();
            }
        }

        readCount = 0;
        if (buffer[0] == '\r') {
            readCount = reader.read(buffer, 0, 1);
            if (readCount == -1) {
                eof = true;
            }
            // For "\r\n" the '\n' is consumed by resetting readCount, so the next line starts with
            // a fresh read.
            if (buffer[0] == '\n') {
                readCount = 0;
            }
        }
        return s;
    }

    public static String urlEncode(String url) {
        StringBuffer buf = null;
        for(int i=0;i<url.length();i++) {
            char ch = url.charAt(i);
            // Only ASCII letters, digits, '_', '-' and '.' pass through; others become lowercase
            // hex of their UTF-8 bytes, so "a b" gives "a%20b" and "\n" gives "%0a".
            boolean isSafe = 
                   (ch >= 'a' && ch <= 'z') ?  true : 
                   (ch >= 'A' && ch <= 'Z') ?  true : 
                   (ch >= '0' && ch <= '9') ?  true : 
                   (ch == '_') ?               true : 
                   (ch == '-') ?               true : 
                   (ch == '.') ?               true : false;
            if(!isSafe) {
                // The buffer is made only at the first unsafe char and seeded with the prefix
                // before it, so an input with no unsafe chars comes back as the same string.
                if(buf == null) {
                    buf = new StringBuffer(2 * url.length());
                    buf.append(url.substring(0, i));
                }
                try {
                  byte[] utf8 = (ch + "").getBytes("UTF-8");
                  for(int j=0;j<utf8.length;j++) {
                    buf.append((utf8[j] & 0xFF) < 0x10 ? "%0" : "%");
                    buf.append(Integer.toHexString(utf8[j] & 0xFF));
                  }
                } catch(UnsupportedEncodingException ex) {}
            }
            else if(buf != null) buf.append(url.charAt(i));

        }

        return buf == null ? url : buf.toString();
    }

    private char buffer[];
    private InputStreamReader reader;
    private int readCount;
    private boolean eof;
}
