package se.pridatra.android.client.billing.googleplay.util;

/**
 * Told when the store's billing is set up, or failed to be.
 */
public interface BillingSetupListener {
	void onSetupFinished(BillingResult result);
}
