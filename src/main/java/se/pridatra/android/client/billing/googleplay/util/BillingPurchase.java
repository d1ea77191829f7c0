package se.pridatra.android.client.billing.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought through the store, read from the store's purchase data.
 */
public final class BillingPurchase {
	private final String itemType;
	private final String sku;
	private final String token;

	public BillingPurchase(String itemType, String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		this.itemType = itemType;
		this.sku = json.optString("productId");
		this.token = json.optString("purchaseToken");
	}

	/** "inapp" or "subs". */
	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	/** The purchase token the store consumes it by. */
	public String getToken() {
		return token;
	}
}
