/*
 * Single-method callback, which PopupQueue.dismissAll invokes on the listener passed to
 * setListener.
 */
package se.pridatra.android.client.util;

public interface DismissListener {
	
	public void onDismissed();
}
