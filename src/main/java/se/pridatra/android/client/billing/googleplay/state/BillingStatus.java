package se.pridatra.android.client.billing.googleplay.state;

/**
 * Whether the store's billing service sells in-app items to this program.
 */
public enum BillingStatus {
	UNKNOWN, SUPPORTED, NOT_SUPPORTED
}
