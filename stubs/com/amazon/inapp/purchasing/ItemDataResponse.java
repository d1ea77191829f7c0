package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK's ItemDataResponse: the answer to an item-data request. The stand-in
 * PurchasingManager starts no such request, so none is ever made.
 */
public final class ItemDataResponse {
    private ItemDataResponse() {
    }
}
