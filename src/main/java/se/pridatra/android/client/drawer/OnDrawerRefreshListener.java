/*
 * Callback with one no-argument method for refreshing the drawer.
 */
package se.pridatra.android.client.drawer;

public interface OnDrawerRefreshListener {
    
    public void onRefresh();
}
