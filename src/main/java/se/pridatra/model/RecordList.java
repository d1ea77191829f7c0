package se.pridatra.model;

import se.pridatra.core.request.CountingDataInputStream;

/**
 * A page of the user's trip reports: the total number the server holds, then the reports of this
 * page in summary form.
 */
public final class RecordList {

    public int total;

    public Route2[] records;

    public RecordList(CountingDataInputStream in) {
        total = in.readInt();
        records = new Route2[in.readShort()];
        for (int i = 0; i < records.length; i++) {
            records[i] = new Route2(in, true);
        }
    }
}
