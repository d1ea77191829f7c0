/*
 * Opens the services database off the main thread. doInBackground calls getWritableDatabase and
 * stores the result on the owning ServicesDataSource. onPostExecute then passes the caught
 * Throwable, or null on success, to the owner's listener on the main thread.
 */
package se.pridatra.android.client.services;

import android.os.AsyncTask;

final class OpenDatabaseTask extends AsyncTask<Void, Void, Throwable> {

    final ServicesDataSource owner;

    OpenDatabaseTask(ServicesDataSource owner) {
        this.owner = owner;
    }

    @Override
    protected final Throwable doInBackground(Void[] arg) {
        return openDatabase();
    }

    @Override
    protected final void onPostExecute(Throwable result) {
        // The listener is read when the task finishes, so a null listener means the result is
        // dropped.
        if (owner.listener != null) {
            owner.listener.onError(result);
        }
    }

    private Throwable openDatabase() {
        Throwable t = null;

        try {
            owner.database = owner.helper.getWritableDatabase();
        } catch (Throwable th) {
            t = th;
        }
        return t;
    }
}
