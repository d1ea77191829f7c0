package com.amazon.inapp.purchasing;

import java.util.UUID;

import android.os.Handler;

/**
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingManager. There is no app store
 * behind it: it reports the store available (not a sandbox, so the program offers it) and answers
 * unpaid, so every purchase request comes back FAILED without a receipt.
 */
public final class PurchasingManager {
    private static BasePurchasingObserver observer;
    /** The store user of this stand-in, one for the process. */
    private static final String userId = UUID.randomUUID().toString();

    private PurchasingManager() {
    }

    /**
     * Makes the observer the one that receives all responses and tells it, on its main thread,
     * that the SDK is available, not in sandbox mode.
     */
    public static synchronized void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        new Handler(purchasingObserver.context.getMainLooper()).post(new Runnable() {
            public void run() {
                purchasingObserver.onSdkAvailable(false);
            }
        });
    }

    /**
     * Starts a purchase of the item and returns the request's id; the registered observer gets
     * the answer on its main thread.
     */
    public static synchronized String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver target = observer;
        if (target != null) {
            final PurchaseResponse response = new PurchaseResponse(requestId, userId,
                    PurchaseResponse.PurchaseRequestStatus.FAILED, null);
            new Handler(target.context.getMainLooper()).post(new Runnable() {
                public void run() {
                    target.onPurchaseResponse(response);
                }
            });
        }
        return requestId;
    }
}
