package se.pridatra.android.client.billing.googleplay;

/**
 * When the program last checked its purchases with the server.
 */
public final class BillingTimer {
	private static volatile long lastCheck = 0;

	private BillingTimer() {
	}

	/**
	 * @param checkResult the time of the server's check, in milliseconds
	 */
	public static void update(long checkResult) {
		lastCheck = checkResult;
	}
}
