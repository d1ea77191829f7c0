/*
 * Callback fired when a CountdownText reaches zero.
 */
package se.pridatra.android.client.widget;

public interface FinishListener {
	void onFinish();
}
