package se.pridatra.android.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.platform.CalendarTime;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;

/** The report database: a report saved again keeps its one row. */
@RunWith(RobolectricTestRunner.class)
public class ReportDataSourceTest {

    @Test
    public void savingAStoredReportAgainUpdatesItsRow() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.initCore();
        ReportDataSource source = new ReportDataSource(app);
        source.open();

        Report report = new Report(-1, 2);
        report.setPosition(new GeoPoint(59.3293f, 18.0686f));
        report.setTimeStamp(new CalendarTime(1700000000000L));
        report.setMessage("Road closed for works");
        source.save(report);

        // Saving the stored report again updates its row instead of adding one.
        Report stored = source.getUnsentReports(true).get(0);
        stored.setSent(true);
        source.save(stored);
        assertEquals(0, source.countUnsent());
        assertTrue(source.getReport(stored.getId()).isSent());
        source.close();
    }
}
