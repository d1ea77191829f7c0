/*
 * Listener notified of an event that carries no data.
 */
package se.pridatra.android.client.widget;

public interface VoidListener {
	void onEvent();
}
