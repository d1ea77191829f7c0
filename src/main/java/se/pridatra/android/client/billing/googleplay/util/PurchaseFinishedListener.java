package se.pridatra.android.client.billing.googleplay.util;

/**
 * Told how a purchase went; purchase is null when it failed.
 */
public interface PurchaseFinishedListener {
	void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
}
