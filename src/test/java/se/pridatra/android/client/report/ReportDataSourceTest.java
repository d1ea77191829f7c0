package se.pridatra.android.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.platform.CalendarTime;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;

/** The report database: a stored report reads back, its sent state and its removal. */
@RunWith(RobolectricTestRunner.class)
public class ReportDataSourceTest {

    @Test
    public void storedReportReadsBack() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.initCore();
        ReportDataSource source = new ReportDataSource(app);
        source.open();

        Report report = new Report(-1, 2);
        report.setPosition(new GeoPoint(59.3293f, 18.0686f));
        report.setTimeStamp(new CalendarTime(1700000000000L));
        report.setMessage("Road closed for works");
        report.setMessageIndex(3);
        report.setStopIndex(50);
        source.save(report);

        List<Report> unsent = source.getUnsentReports(true);
        assertEquals(1, unsent.size());
        Report stored = unsent.get(0);
        assertEquals(2, stored.getType());
        assertEquals("Road closed for works", stored.getMessage());
        assertEquals(59.3293f, stored.getPosition().latitude, 1e-4f);
        assertEquals(18.0686f, stored.getPosition().longitude, 1e-4f);
        assertEquals(1700000000000L, stored.getTimeStamp().getMillis());
        assertEquals(3, stored.getMessageIndex());
        assertEquals(50, stored.getStopIndex());
        assertFalse(stored.isSent());
        assertEquals(1, ReportPrefs.getInstance(app).getUnsentCount());

        // Saving the stored report again updates its row instead of adding one.
        stored.setSent(true);
        source.save(stored);
        assertEquals(0, source.countUnsent());
        assertTrue(source.getReport(stored.getId()).isSent());

        assertTrue(source.deleteReport(stored.getId()));
        assertNull(source.getReport(stored.getId()));
        assertFalse(source.deleteReport(stored.getId()));
        source.close();
    }
}
