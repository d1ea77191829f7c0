/*
 * Receives the server's answer for a report sent from the Send button and, in every outcome, hands
 * the report to a silent StoreReportTask, which writes it to the database only while it is still
 * unsent. A failed request keeps the report and shows the failure toast. A result with code 90 and
 * response code 0 marks the report sent with the returned priority, and that result's details text
 * is shown as a toast. Toasts go through runOnUiThread so they appear on the UI thread whichever
 * thread delivers the response.
 */
package se.pridatra.android.client.report;

import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.model.Report;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;

/** after sending a report to server, save to database if unsuccessful */
final class ReportSendCallback implements ResponseListener
{
    final ReportComponent component;
    private Report report;

    public ReportSendCallback(final ReportComponent component, final Report report)
    {
        this.component = component;
        this.report = report;
    }

    @Override
    public final void onRequestError(final ServerRequest serverRequest, final int i, final byte b, final Object o)
    {
        Log.e("ReportComponent", "Failed to send report, storing it locally");
        // store report locally
        new StoreReportTask(this.component, true).execute(new Report[]{report});
        component.activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ReportSendCallback.this.component.activity,
                        ReportSendCallback.this.component.activity.getString(R.string.SEND_REPORT_FAIL),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public final void onResultReceived(final ServerRequest serverRequest, final int i, final Object o)
    {
        if (i == 90) {
            Object[] results = (Object[]) o;
            int responseCode = (Integer) results[0];
            // usually success, failure etc..
            final String details = (String) results [1];
            if (responseCode == 0)
            {
                // results holds the response code at 0, the details text at 1, and at 4 an int
                // array whose first value becomes the priority.
                int[] prioAndOsmId = (int[])results[4];
                report.setPriority(prioAndOsmId[0]);
                report.setSent(true);
            }
            // flurry registration of report sent
            switch(report.getType()) {
                case 0:
                    FlurryAgent.logEvent("Sent speed limit map report from guidance");
                    break;
                case 1:
                    FlurryAgent.logEvent("Sent turn not allowed map report from guidance");
                    break;
                case 2:
                    FlurryAgent.logEvent("Sent general map report from guidance");
                    break;
            }
            component.activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ReportSendCallback.this.component.activity, details, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // report returned from server, save
        new StoreReportTask(this.component, true).execute(new Report[]{report});
    }
}
