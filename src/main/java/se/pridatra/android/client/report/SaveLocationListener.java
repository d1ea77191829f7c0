/*
 * Records where and when a report begins. The last known position from Core's events and the
 * current time are stored in ReportPrefs. The save and send click listeners later read them back
 * to place and stamp the report. A short toast confirms the save, and an analytics event is
 * logged.
 */
package se.pridatra.android.client.report;

import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.VoidListener;
import se.pridatra.gps.Core;

final class SaveLocationListener implements VoidListener
{
    final ReportComponent owner;

    SaveLocationListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onEvent()
    {
        ReportPrefs.getInstance(owner.activity).saveLocation(Core.getInstance().events.getLastPosition());
        // The timestamp is taken in milliseconds here and later turned into the report's time stamp.
        ReportPrefs.getInstance(owner.activity).saveTimestamp(
            System.currentTimeMillis());
        Toast.makeText(
            owner.activity,
            owner.activity.getResources().getString(
                R.string.LOCATION_SAVED_TOAST), Toast.LENGTH_SHORT).show();
        FlurryAgent.logEvent("Select map error type");
    }
}
