package se.pridatra.android.client.billing.googleplay.state;

/**
 * Whether the device has the store's billing service.
 */
public enum BillingSupport {
	UNKNOWN, SUPPORTED, NOT_SUPPORTED
}
