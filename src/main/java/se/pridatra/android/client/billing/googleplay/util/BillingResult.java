package se.pridatra.android.client.billing.googleplay.util;

import com.android.vending.billing.InAppBillingService;

/**
 * The outcome of a billing call: the store's response code and a text for it.
 */
public final class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = (message == null) ? describe(response) : message + " (response: " + describe(response) + ")";
	}

	public boolean isSuccess() {
		return response == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
	}

	public String getMessage() {
		return message;
	}

	private static String describe(int response) {
		switch (response) {
			case 0: return "OK";
			case 1: return "User canceled";
			case 2: return "Service unavailable";
			case 3: return "Billing unavailable";
			case 4: return "Item unavailable";
			case 5: return "Developer error";
			case 6: return "Error";
			case 7: return "Item already owned";
			case 8: return "Item not owned";
			default: return "Unknown response " + response;
		}
	}
}
