/*
 * Callback told whether a text view's last line ended up ellipsized.
 */
package se.pridatra.android.client.widget;

public interface EllipsisListener {
	void onEllipsisChanged(boolean isEllipsized);
}
