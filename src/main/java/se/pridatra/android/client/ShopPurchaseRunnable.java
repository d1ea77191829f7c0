/*
 * Wraps one call, delivering event 217 with the stored payload to the given purchase-in-progress
 * screen's onEvent, so that the call can be run later as a Runnable.
 */
package se.pridatra.android.client;

import se.pridatra.android.client.activity.ShopPurchaseInProgressActivity;

final class ShopPurchaseRunnable implements Runnable {
    final ActivityEventRouter outer;
    final ShopPurchaseInProgressActivity activity;
    final Object payload;

    ShopPurchaseRunnable(ActivityEventRouter outer, ShopPurchaseInProgressActivity shopPurchaseInProgressActivity, Object payload) {
        this.outer = outer;
        this.activity = shopPurchaseInProgressActivity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        activity.onEvent((short) 217, payload);
    }
}
