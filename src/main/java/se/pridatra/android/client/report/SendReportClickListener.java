/*
 * Builds a report from the form being shown and submits it to the server instead of storing it.
 * Position and time come from the values saved earlier in ReportPrefs, and the current type
 * selects which widgets fill the report. The result goes to ServerRequest.createMapIssueReport
 * together with a ReportSendCallback that holds the same report.
 */
package se.pridatra.android.client.report;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import kankan.wheel.widget.WheelView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.platform.CalendarTime;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;
import se.pridatra.core.request.ServerRequest;

final class SendReportClickListener implements android.view.View.OnClickListener
{
    final ReportComponent owner;

    SendReportClickListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onClick(View view)
    {
        // Load the saved location and its time
        GeoPoint exactLocation = ReportPrefs.getInstance(
            owner.activity).loadLocation();
        long timestamp = ReportPrefs.getInstance(owner.activity).getTimestamp();
        CalendarTime recordTime = new CalendarTime(timestamp);

        // Build the report for the selected type
        Report location = null;
        switch (owner.currentType)
        {
            case SPEED_LIMIT:
                // The speed is the wheel index times 5, so item 8 becomes 40.
                location = new Report(-1, 0);
                location.setStopIndex(((WheelView)owner.activity.findViewById(
                    R.id.speed_limit)).getCurrentItem() * 5);
                break;
            case TURN_RESTRICTION:
                // Its message and header index come from the turn form's text field and wheel.
                location = new Report(-1, 1);
                location.setMessage(((EditText)owner.activity.findViewById(
                    R.id.turn_text_message)).getText().toString());
                location.setMessageIndex(((WheelView)owner.activity.findViewById(
                    R.id.turn_restriction_header)).getCurrentItem());
                break;
            case MAP_ISSUE:
                location = new Report(-1, 2);
                location.setMessage(((EditText)owner.activity.findViewById(
                    R.id.issue_text_message)).getText().toString());
                location.setMessageIndex(((WheelView)owner.activity.findViewById(
                    R.id.issue_header)).getCurrentItem());
                break;
            // MENU or any other type has nothing to send. The user gets a failure toast, and the
            // method returns before the still-null location would be used.
            default:
                Toast.makeText(owner.activity,
                    owner.activity.getString(R.string.SEND_REPORT_FAIL),
                    Toast.LENGTH_SHORT).show();
                Log.e("ReportComponent", "Tried to save a report in an invalid state " + owner.currentType);
                return; // break out completely
        }

        location.setPosition(exactLocation);
        location.setTimeStamp(recordTime);

        // The request takes an array, so the single report is wrapped in one.
        ServerRequest.createMapIssueReport(new Report[] { location }, new ReportSendCallback(owner, location));

        owner.setDrawerOpen(true);
    }
}
