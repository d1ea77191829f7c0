/*
 * Writes one report to the local database off the UI thread, opening the database synchronously
 * first if needed. Afterwards it shows a success or failure toast, unless the task was built as
 * silent.
 */
package se.pridatra.android.client.report;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.model.Report;

/** stores a single report in the database */
final class StoreReportTask extends AsyncTask
{
    final ReportComponent component;
    private boolean silent = false;

    @Override
    protected final Object doInBackground(Object[] objects)
    {
        return storeReport((Report[]) objects);
    }

    @Override
    protected final void onPostExecute(Object o)
    {
        Boolean result = (Boolean) o;
        if (result && !silent)
            Toast.makeText(component.activity, component.activity.getString(R.string.REPORT_SAVED_TOAST), Toast.LENGTH_SHORT).show();
        else if (!result && !silent)
            Toast.makeText(component.activity, component.activity.getString(R.string.SAVE_REPORT_FAIL), Toast.LENGTH_SHORT).show();
    }

    public StoreReportTask(final ReportComponent component, final boolean silent)
    {
        this.component = component;
        this.silent = silent;
    }

    private Boolean storeReport(final Report... reports)
    {
        // check if database is opened
        if (!component.dataSource.isOpen()) {
            try {
                // If the open fails, the task returns false, and a non-silent task shows the
                // failure toast.
                component.dataSource.open();
            } catch (Exception ex) {
                Log.e("StoreReportTask", "Failed to open database", ex);
                return false;
            }
        }
        // Only the first array element is used.
        Report report = reports[0];
        // only store unsent reports
        if (!report.isSent())
            component.dataSource.save(report);
        // A report already marked sent is not saved but still counts as success.
        return true;
    }
}
