package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseUpdatesResponse: the answer to a purchase-updates request. The stand-in
 * PurchasingManager starts no such request, so none is ever made.
 */
public final class PurchaseUpdatesResponse {
    private PurchaseUpdatesResponse() {
    }
}
