package se.pridatra.android.client.billing.googleplay.util;

/**
 * Told how the consumption of a bought item went.
 */
public interface ConsumeFinishedListener {
	void onConsumeFinished(BillingPurchase purchase, BillingResult result);
}
