/*
 * Opens the report database on a background thread, then on the UI thread refreshes the cached
 * unsent count and reports the outcome to the data source's listener.
 */
package se.pridatra.android.client.report;

import android.os.AsyncTask;

/** opens database in background and sets status message on completion */
final class OpenDatabaseTask extends AsyncTask
{

    final ReportDataSource dataSource;

    OpenDatabaseTask(final ReportDataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    @Override
    protected final Object doInBackground(final Object[] objects)
    {
        return openDatabase();
    }

    @Override
    protected final void onPostExecute(final Object o)
    {
        Throwable errorCode = (Throwable) o;
        if (errorCode == null)
            dataSource.cache.saveUnsentCount(dataSource.countUnsent());
        // The listener receives null after a successful open, or else the exception thrown by
        // getWritableDatabase.
        if (dataSource.listener != null)
            dataSource.listener.onError(errorCode);
    }

    private Throwable openDatabase()
    {
        Throwable errorCode = null;
        // Any Throwable is caught and returned, so a failure reaches onPostExecute instead of
        // ending the task.
        try
        {
            dataSource.database = dataSource.helper.getWritableDatabase();
        } catch (Throwable ex)
        {
            errorCode = ex;
        }
        return errorCode;
    }
}
