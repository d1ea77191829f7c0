package se.pridatra.android.client.billing.googleplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import se.pridatra.android.client.ActivityEventRouter;
import se.pridatra.android.client.activity.ShopPurchaseInProgressActivity;
import se.pridatra.android.client.billing.googleplay.state.BillingState;
import se.pridatra.android.client.billing.googleplay.state.BillingStatus;
import se.pridatra.android.client.billing.googleplay.state.BillingSupport;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;

/**
 * The program's side of the store's billing: finds out at startup whether the store sells
 * in-app items, buys a product the server chose, has the server verify the purchase, and
 * consumes it at the store once the server has confirmed it.
 */
public final class GooglePlayBilling {
	private static final String LOG_TAG = "GooglePlayBilling";
	private static final int API_VERSION = 3;

	private GooglePlayBilling() {
	}

	/**
	 * Connects to the store's billing service and records in BillingState whether it is there
	 * and sells in-app items.
	 */
	public static void setup(Application app) {
		InAppBillingService service = InAppBillingService.bind(app);
		if (service == null) {
			BillingState.support = BillingSupport.NOT_SUPPORTED;
			BillingState.status = BillingStatus.NOT_SUPPORTED;
			return;
		}
		BillingState.support = BillingSupport.SUPPORTED;
		int response = service.isBillingSupported(API_VERSION, app.getPackageName(), "inapp");
		BillingState.status = (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK)
				? BillingStatus.SUPPORTED : BillingStatus.NOT_SUPPORTED;
	}

	/**
	 * Buys sku at the store for the shop screen. A purchase that goes through is sent to the
	 * server for verification (request 68, answered to the event router); a failure is shown on
	 * the shop screen.
	 *
	 * @param payload the server's reference for the purchase, given back in the purchase data
	 */
	public static void purchase(ShopPurchaseInProgressActivity activity, String sku, String payload) {
		ActivityEventRouter router = (ActivityEventRouter) Core.getInstance().network.getDelegate();
		InAppBillingService service = InAppBillingService.bind(activity);
		Bundle answer = (service == null) ? null
				: service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, "inapp", payload);
		if (answer == null || answer.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			Log.w(LOG_TAG, "Purchase of " + sku + " failed: " + (answer == null ? "no billing service" : "response " + answer.getInt(InAppBillingService.RESPONSE_CODE)));
			router.showServicesError(null);
			return;
		}
		PendingIntent buyIntent = answer.getParcelable(InAppBillingService.BUY_INTENT);
		if (buyIntent != null) {
			// The store's purchase screen starts from the shop screen.
			router.forwardPendingIntent(buyIntent, new Intent());
			return;
		}
		ServerRequest.createAndroidPurchaseVerification(router,
				answer.getString(InAppBillingService.INAPP_PURCHASE_DATA),
				answer.getString(InAppBillingService.INAPP_DATA_SIGNATURE));
	}

	/**
	 * Consumes at the store the owned purchases that the server has confirmed.
	 *
	 * @param ids the purchases, each named by its purchase token, order id or product id
	 */
	public static void confirm(Context context, String[] ids) {
		InAppBillingService service = InAppBillingService.bind(context);
		if (service == null || ids == null) {
			return;
		}
		List<String> confirmed = Arrays.asList(ids);
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", null);
		ArrayList<String> purchases = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		if (purchases == null) {
			return;
		}
		for (String data : purchases) {
			try {
				JSONObject purchase = new JSONObject(data);
				String token = purchase.optString("purchaseToken");
				if (confirmed.contains(token) || confirmed.contains(purchase.optString("orderId"))
						|| confirmed.contains(purchase.optString("productId"))) {
					service.consumePurchase(API_VERSION, context.getPackageName(), token);
				}
			} catch (JSONException e) {
				Log.w(LOG_TAG, "Unreadable purchase data", e);
			}
		}
	}
}
