/*
 * Callback that takes no arguments and returns nothing.
 */
package se.pridatra.android.client.widget;

public interface VoidCallback {
	void run();
}
