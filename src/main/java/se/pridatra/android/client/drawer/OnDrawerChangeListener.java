/*
 * Callback with one no-argument method for a drawer change.
 */
package se.pridatra.android.client.drawer;

public interface OnDrawerChangeListener {

    public void onChange();
}
