/*
 * Callback with one no-argument method for a drawer action.
 */
package se.pridatra.android.client.drawer;

public interface OnDrawerActionListener {

    public void onAction();
}
