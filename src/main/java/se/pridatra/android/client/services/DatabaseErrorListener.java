/*
 * Callback that OpenDatabaseTask invokes after an asynchronous open, with the thrown error or null
 * on success.
 */
package se.pridatra.android.client.services;

public interface DatabaseErrorListener {
    void onError(Throwable throwable);
}
