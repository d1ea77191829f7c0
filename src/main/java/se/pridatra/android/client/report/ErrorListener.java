/*
 * Callback that receives the Throwable from a failed operation.
 */
package se.pridatra.android.client.report;

public interface ErrorListener {
    void onError(Throwable throwable);
}
