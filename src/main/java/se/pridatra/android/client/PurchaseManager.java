package se.pridatra.android.client;

import se.pridatra.gps.Core;
import se.pridatra.model.Venue;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.Utils;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.billing.amazon.AmazonPurchaseObserver;
import se.pridatra.android.client.billing.googleplay.state.BillingState;
import se.pridatra.android.client.billing.googleplay.state.BillingStatus;
import se.pridatra.android.client.billing.googleplay.state.BillingSupport;
import se.pridatra.android.sprites.SpriteAtlas;

/**
 * Handles purchase of venue.
 */
public final class PurchaseManager implements ResponseListener {
	
	/**
	 * Request handler. Is set if a purchase is ongoing. null otherwise.
	 */
	private ServerRequest handler = null;

	/**
	 * Callback for processed purchase result.
	 */
	private PurchaseCallback listener = null;

	/**
	 * Result from a successful purchase, null if no purchase has successfully taken place.
	 */
	private Venue result = null;
	
	/**
	 * Current activity, null if no activity set.
	 */
	private BaseActivity activity = null;

	/**
	 * Singleton instance.
	 */
	private static PurchaseManager instance = null;

	/**
	 * Factory access method.
	 * 
	 * @return singleton instance
	 */
	public static PurchaseManager getInstance() {
		// Lazy creation without synchronization, so the first call must not race with another
		// thread.
		if (instance == null) {
			instance = new PurchaseManager();
		}
		return instance;
	}
	
	/**
	 * Creates a request handler for purchases.
	 * 
	 * @param activity current activity
	 * @param productId product to prepare for purchase
	 * @return request handler
	 */
	public static ServerRequest createHandler(BaseActivity activity, int productId, ResponseListener listener) {
		// Google Play support, Amazon support, QNX and collection points are combined into one
		// subscription-info request.
		boolean playServicesAvailable = BillingState.support == BillingSupport.SUPPORTED;
		boolean amazonSupported = AmazonPurchaseObserver.supportsAmazon(activity);

		boolean qnx = Application.isQnx;

		boolean collectionPointsEnabled = AppServices.locator != null && AppServices.locator.isVisible();

		BillingStatus billingStatus = BillingState.status;

		// This value is computed but not passed to the request.
		boolean canInAppPurchases = (billingStatus == BillingStatus.SUPPORTED);

		return ServerRequest.createSubscriptionInfoRequest(productId, SpriteAtlas.defaultSpriteSizes[64], collectionPointsEnabled, playServicesAvailable, qnx, amazonSupported, listener);
	}
	
	/**
	 * Starts a purchase, or delivers the result of an earlier successful one.
	 */
	public final synchronized void startPurchase(BaseActivity activity, PurchaseCallback listener) {
		this.activity = activity;
		this.listener = listener;

		// A cached successful result is delivered again without a new request until reset() clears
		// it.
		if (result != null) {
			deliverResult(result);
			
		} else {
			// The handler is reused while a purchase is pending and recreated after it finishes,
			// so repeated taps do not build a new request each time.
			if (handler == null) {
                handler = createHandler(activity, -1, this);
            }

            // Strings entry 324 is shown as the progress text while the request runs.
            activity.runRequest(null, Utils.getString(324), handler);
        }
	}

	/**
	 * @param venue purchased venue
	 */
	private void deliverResult(Venue venue) {
		listener.onResult(venue);
	}

	@Override
	public final synchronized void onRequestError(ServerRequest request, int requestNo, byte errorCode, Object param4) {
		// Clearing the handler lets the next startPurchase build a new request.
		handler = null;
		
		PurchaseCallback tmp = listener;
		// activity must have been set by startPurchase before any response arrives.
		activity.dismissProgress();
		
		Core.getInstance().sendToCallback(errorCode, param4);
	}

	@Override
	public final synchronized void onResultReceived(ServerRequest request, int requestNo, Object param4) {
		activity.dismissProgress();
		handler = null;

		// The result is kept so a later startPurchase can deliver it without a new request.
		result = (Venue)param4;
		deliverResult(result);
	}

	/**
	 * Resets purchase state.
	 */
	public final synchronized void reset() {
		// Clears both the pending handler and the cached result; listener and activity stay set.
		handler = null;
		result = null;
	}
}
