/*
 * Named-file storage for text and bytes; writeBytes takes an explicit length beside the array, and
 * listFiles returns the file names in a VectorArray.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>FileStore</code> reads and writes named files.
 */
public interface FileStore extends GCommon
{
    public boolean fileExists(String filename);

    public boolean deleteFile(String filename);

    public boolean writeText(String filename, String text);

    public String readText(String filename);

    public boolean writeBytes(String filename, byte [] bytes, int bytesLen);

    public byte [] readBytes(String filename);

    public VectorArray<String> listFiles();
}
