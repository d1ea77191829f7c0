package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.report.ReportPrefs;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.gps.UserSettings;
import standin.programserver.ProgramServer;

/** Reports made on the guidance screen's report drawer, listed on the report screen. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {
    private ProgramServer server;

    @Before
    public void begin() throws Exception {
        server = BehindTheCheck.begin();
        UserSettings.getInstance().setImperialUnits(false);
    }

    @After
    public void stop() {
        BehindTheCheck.end(server);
    }

    /** Picks the report type's row in the drawer's menu, then lets its screen show. */
    private static View pick(GuidanceActivity guidance, int typeRow, int layout) {
        AbsListView menu = guidance.findViewById(R.id.report_list_portrait);
        ListAdapter rows = menu.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemId(i) == typeRow) {
                menu.performItemClick(rows.getView(i, null, menu), i, typeRow);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return guidance.findViewById(layout);
    }

    /** Lets the store on the worker thread end. */
    private static void stored(int count) throws InterruptedException {
        for (int i = 0; i < 100 && ReportPrefs.getInstance(RuntimeEnvironment.getApplication()).getUnsentCount() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speedLimitAndMapIssueAreListedWithWhatWasChosen() throws Exception {
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuidanceActivity.class)).setup().get();

        View speed = pick(guidance, 1, R.layout.report_speed_limit);
        ((WheelView) speed.findViewById(R.id.speed_limit)).setCurrentItem(10);
        speed.findViewById(R.id.later_button).performClick();
        stored(1);

        View issue = pick(guidance, 3, R.layout.report_map_issue);
        View send = issue.findViewById(R.id.send_button);
        assertFalse(send.isEnabled());
        ((WheelView) issue.findViewById(R.id.issue_header)).setCurrentItem(2);
        ((EditText) issue.findViewById(R.id.issue_text_message)).setText("Renamed last year");
        assertTrue(send.isEnabled());
        issue.findViewById(R.id.later_button).performClick();
        stored(2);

        ReportActivity reports = Robolectric.buildActivity(ReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)).setup().get();
        for (int i = 0; i < 50 && ((ListView) reports.findViewById(R.id.report_list)).getCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = reports.findViewById(R.id.report_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            RowItem row = (RowItem) list.getAdapter().getItem(i);
            titles.add(row.getTitle());
        }
        assertEquals("[Speed limit: 50 km/h, Map issue: Wrong road name]", titles.toString());
    }

    @Test
    public void aSentReportGoesToTheServer() throws Exception {
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuidanceActivity.class)).setup().get();

        View speed = pick(guidance, 1, R.layout.report_speed_limit);
        ((WheelView) speed.findViewById(R.id.speed_limit)).setCurrentItem(10);
        speed.findViewById(R.id.send_button).performClick();
        boolean sent = false;
        for (int i = 0; i < 500 && !sent; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            sent = server.getRequests().stream().anyMatch(request -> request.startsWith("Report?cmd=reportMapIssue"));
        }
        assertTrue(sent);
    }
}
