/*
 * Lets a popup ask its queue to drop only the current popup or every queued popup; PopupQueue
 * implements it.
 */
package se.pridatra.android.client.util;

public interface PopupCallback {
	public void dismissCurrent();
	public void dismissAll();
}
