/*
 * Receives in-app purchasing callbacks and acts on two of them. A successful purchase response
 * sends a server verification request carrying the user id, request id, SKU and purchase token,
 * routed through the network delegate. onSdkAvailable writes a preference flag that supportsAmazon
 * reads back. Item data, user id and purchase update responses are ignored.
 */
package se.pridatra.android.client.billing.amazon;

import android.content.Context;
import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import se.pridatra.gps.Core;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.android.client.ActivityEventRouter;

public final class AmazonPurchaseObserver extends BasePurchasingObserver {
    /**
     * Cast from the network delegate on the first successful purchase and then shared by all
     * instances.
     */
    private static ActivityEventRouter account = null;
    private Context context;

    public AmazonPurchaseObserver(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final void onItemDataResponse(ItemDataResponse resp) {
    }

    @Override
    public final void onPurchaseResponse(PurchaseResponse resp) {
        // Any status other than SUCCESSFUL is ignored.
        switch (resp.getPurchaseRequestStatus()) {
        case SUCCESSFUL:
        	if (account == null) {
        		account = (ActivityEventRouter) Core.getInstance().network.getDelegate();
        	}
            ServerRequest.createAmazonPurchaseVerification(account, resp.getUserId(), resp.getRequestId(),
            		resp.getReceipt().getSku(), resp.getReceipt().getPurchaseToken());
        	break;
        }
    }

    @Override
    public final void onGetUserIdResponse(GetUserIdResponse resp) {
    }

    @Override
    public final void onPurchaseUpdatesResponse(PurchaseUpdatesResponse resp) {
    }

    @Override
    public final void onSdkAvailable(boolean available) {
        if (!available) {
    		// Written only when available is false; commit saves synchronously, and nothing here
    		// sets the flag back to false.
    		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("wisepilot.supportsAmazon", true).commit();
    	}
    }

    public static boolean supportsAmazon(Context context) {
    	// Returns false if the flag was never written.
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wisepilot.supportsAmazon", false);
    }
}
