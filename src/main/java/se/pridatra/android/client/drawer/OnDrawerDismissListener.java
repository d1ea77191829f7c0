/*
 * Callback with one no-argument method for dismissing the drawer.
 */
package se.pridatra.android.client.drawer;

public interface OnDrawerDismissListener {    

    public void onDismiss();
}
