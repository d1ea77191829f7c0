package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.util.Shape;

/**
 * A directory search and the page of records it found. The fields are the query the lookup
 * sends; readAll fills the page.
 */
public final class MenuPage extends PlaceList {

    /** 0 for persons, 1 for companies. */
    public int type;

    /** Version of the directory provider. */
    public int provider;

    /** Country code. */
    public String id;

    public String logo;
    public String name;
    public String category;

    /** City, or a query for the current location. */
    public String url;

    public String iconUrl;
    public String color;
    public String themeColor;
    public GeoPoint location;
    public String parentId;
    public String owner;

    /** Sort position of this page's records. */
    public int ordinal = 0;

    public MenuPage(String id, String name, String url, int type, int provider) {
        super(4, 10);
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = type;
        this.provider = provider;
    }

    /**
     * Reads a result page: its icons (a count byte, then shapes), then a count and that many
     * records, each naming its icon by index.
     */
    public final void readAll(CountingDataInputStream in) throws IOException {
        final Shape[] resources = new Shape[in.read()];
        for (int i = 0; i < resources.length; i++) {
            resources[i] = new Shape(in, resources);
        }
        final int count = in.readShort();
        for (int i = 0; i < count; i++) {
            addPart(new DirectoryRecord(this, in, resources));
        }
    }
}
