package se.pridatra.core.model;

import se.pridatra.core.request.CountingDataInputStream;

/**
 * One file the server offers for download: its name and size in bytes.
 */
public final class DownloadItem {

    public String name;

    public long size;

    public DownloadItem(CountingDataInputStream in) {
        name = in.readString();
        size = in.readLong();
    }
}
