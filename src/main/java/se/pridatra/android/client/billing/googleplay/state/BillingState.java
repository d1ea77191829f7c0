package se.pridatra.android.client.billing.googleplay.state;

/**
 * What GooglePlayBilling.setup found out about the store at startup.
 */
public final class BillingState {

	/** Whether the store's billing service is there. */
	public static volatile BillingSupport support = BillingSupport.UNKNOWN;

	/** Whether in-app purchases can be made through it. */
	public static volatile BillingStatus status = BillingStatus.UNKNOWN;

	private BillingState() {
	}

	/**
	 * @return true when purchases can go through the store's billing
	 */
	public static boolean isSupported() {
		return support == BillingSupport.SUPPORTED && status == BillingStatus.SUPPORTED;
	}
}
