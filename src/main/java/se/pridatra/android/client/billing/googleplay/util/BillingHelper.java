package se.pridatra.android.client.billing.googleplay.util;

import org.json.JSONException;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

/**
 * Runs purchases of one screen through the store's billing service: setup, the purchase flow
 * and the consumption of bought items. Answers reach the listeners on the main thread.
 */
public final class BillingHelper {
	private static final String LOG_TAG = "BillingHelper";
	private static final int API_VERSION = 3;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InAppBillingService service;
	private boolean disposed = false;

	/** The purchase waiting for the store's purchase screen to answer. */
	private int requestCode = -1;
	private String itemType;
	private PurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Connects to the store's billing service and tells listener whether it sells in-app items.
	 */
	public void startSetup(final BillingSetupListener listener) {
		service = InAppBillingService.bind(context);
		final BillingResult result;
		if (service == null) {
			result = new BillingResult(InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		} else {
			int response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
			result = new BillingResult(response, response == InAppBillingService.BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
		}
		post(new Runnable() {
			public void run() {
				listener.onSetupFinished(result);
			}
		});
	}

	/**
	 * Buys sku (of itemType "inapp" or "subs"). Where the store shows a purchase screen, its
	 * answer comes back through handleActivityResult with requestCode.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			final PurchaseFinishedListener listener, String payload) {
		if (service == null || disposed) {
			deliverPurchase(listener, new BillingResult(InAppBillingService.BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up."), null);
			return;
		}
		Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload);
		int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
		if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			deliverPurchase(listener, new BillingResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent buyIntent = answer.getParcelable(InAppBillingService.BUY_INTENT);
		if (buyIntent != null) {
			this.requestCode = requestCode;
			this.itemType = itemType;
			this.purchaseListener = listener;
			try {
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.e(LOG_TAG, "Purchase screen failed to start", e);
				this.purchaseListener = null;
				deliverPurchase(listener, new BillingResult(InAppBillingService.BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent."), null);
			}
			return;
		}
		deliverPurchase(listener, itemType, answer.getInt(InAppBillingService.RESPONSE_CODE),
				answer.getString(InAppBillingService.INAPP_PURCHASE_DATA));
	}

	/**
	 * Takes the answer of the store's purchase screen.
	 *
	 * @return true when it was the answer of this helper's purchase
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		PurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			deliverPurchase(listener, new BillingResult(resultCode == Activity.RESULT_CANCELED ? 1 : InAppBillingService.BILLING_RESPONSE_RESULT_ERROR, "Purchase not completed."), null);
		} else {
			deliverPurchase(listener, itemType, data.getIntExtra(InAppBillingService.RESPONSE_CODE, 0),
					data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
		}
		return true;
	}

	/**
	 * Uses up a bought item at the store, so that it can be bought again.
	 */
	public void consumeAsync(final BillingPurchase purchase, final ConsumeFinishedListener listener) {
		final InAppBillingService store = service;
		new Thread(new Runnable() {
			public void run() {
				int response = (store == null) ? InAppBillingService.BILLING_RESPONSE_RESULT_ERROR
						: store.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				final BillingResult result = new BillingResult(response, response == InAppBillingService.BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "BillingHelper.consume").start();
	}

	/** Lets go of the store; the listeners hear nothing more. */
	public void dispose() {
		disposed = true;
		service = null;
		purchaseListener = null;
	}

	private void deliverPurchase(PurchaseFinishedListener listener, String type, int response, String purchaseData) {
		if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			deliverPurchase(listener, new BillingResult(response != 0 ? response : InAppBillingService.BILLING_RESPONSE_RESULT_ERROR, "Purchase failed."), null);
			return;
		}
		try {
			deliverPurchase(listener, new BillingResult(response, "Success"), new BillingPurchase(type, purchaseData));
		} catch (JSONException e) {
			deliverPurchase(listener, new BillingResult(InAppBillingService.BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
		}
	}

	private void deliverPurchase(final PurchaseFinishedListener listener, final BillingResult result, final BillingPurchase purchase) {
		post(new Runnable() {
			public void run() {
				listener.onPurchaseFinished(result, purchase);
			}
		});
	}

	private void post(final Runnable runnable) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					runnable.run();
				}
			}
		});
	}
}
