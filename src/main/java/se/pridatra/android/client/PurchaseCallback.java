package se.pridatra.android.client;

import se.pridatra.model.Venue;

/**
 * Callback for processed purchase result.
 */
public interface PurchaseCallback {

	/**
	 * @param venue purchased venue
	 */
	void onResult(Venue venue);
}
