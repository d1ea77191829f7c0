/*
 * Builds a report from the form being shown and stores it locally. The position and millisecond
 * timestamp saved earlier in ReportPrefs supply place and time, and the current type decides which
 * widgets are read. The finished report goes to a StoreReportTask, then the drawer is set open.
 * SendReportClickListener follows the same steps, differing in the final hand-off and in logging
 * no analytics events.
 */
package se.pridatra.android.client.report;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import kankan.wheel.widget.WheelView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.platform.CalendarTime;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;

final class SaveReportClickListener implements android.view.View.OnClickListener
{
    final ReportComponent owner;

    SaveReportClickListener(ReportComponent value)
    {
        owner = value;
    }


    @Override
    public final void onClick(View view)
    {
        GeoPoint exactLocation = ReportPrefs.getInstance(
            owner.activity).loadLocation();
        long timestamp = ReportPrefs.getInstance(owner.activity).getTimestamp();
        CalendarTime recordTime = new CalendarTime(timestamp);

        Report location = null;
        // The second Report argument encodes the type: 0 is speed limit, 1 is turn restriction,
        // 2 is map issue.
        switch (owner.currentType)
        {
            case SPEED_LIMIT:
                location = new Report(-1, 0);
                // The speed wheel's item index is scaled by 5, so item 6 gives 30.
                location.setStopIndex(
                    ((WheelView)owner.activity.findViewById(
                        R.id.speed_limit)).getCurrentItem() * 5);
                FlurryAgent.logEvent("Saved speed limit map report");
                break;
            case TURN_RESTRICTION:
                location = new Report(-1, 1);
                // The turn form supplies its free text plus the index of the header chosen on its
                // wheel.
                location.setMessage(((EditText)owner.activity.findViewById(
                    R.id.turn_text_message)).getText().toString());
                location.setMessageIndex(((WheelView)owner.activity.findViewById(
                    R.id.turn_restriction_header)).getCurrentItem());
                FlurryAgent.logEvent("Saved turn not allowed map report");
                break;
            case MAP_ISSUE:
                location = new Report(-1, 2);
                location.setMessage(((EditText)owner.activity.findViewById(
                    R.id.issue_text_message)).getText().toString());
                location.setMessageIndex(((WheelView)owner.activity.findViewById(
                    R.id.issue_header)).getCurrentItem());
                FlurryAgent.logEvent("Saved general map report");
                break;
            // Any other type, such as MENU, has no form to read. Returning here also keeps
            // location from being null when setPosition runs below.
            default:
                Toast.makeText(owner.activity,
                    owner.activity.getString(R.string.SAVE_REPORT_FAIL),
                    Toast.LENGTH_SHORT).show();
                Log.e("ReportComponent", "Tried to save a report in an invalid state " + owner.currentType);
                return; // break out completely
        }

        location.setPosition(exactLocation);
        location.setTimeStamp(recordTime);

        // Store the report
        new StoreReportTask(owner, false).execute(location);

        // Reached only after a report was built, since the default branch returns first.
        owner.setDrawerOpen(true);
    }
}
