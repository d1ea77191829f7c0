package se.pridatra.model;

import se.pridatra.core.request.CountingDataInputStream;

/**
 * A page of the user's trip reports: the total number the server holds, then the reports of this
 * page in summary form.
 */
public final class RecordList {

    public int total;

    public TripReport[] records;

    public RecordList(CountingDataInputStream in) {
        total = in.readInt();
        records = new TripReport[in.readShort()];
        for (int i = 0; i < records.length; i++) {
            records[i] = new TripReport(in, true);
        }
    }
}
