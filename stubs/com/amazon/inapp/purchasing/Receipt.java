package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK's Receipt: the item bought and the token that
 * proves the purchase.
 */
public final class Receipt {
    private final String sku;
    private final String purchaseToken;

    Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
