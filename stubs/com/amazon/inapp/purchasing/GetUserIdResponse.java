package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK's GetUserIdResponse: the answer to a user-id request. The stand-in
 * PurchasingManager starts no such request, so none is ever made.
 */
public final class GetUserIdResponse {
    private GetUserIdResponse() {
    }
}
