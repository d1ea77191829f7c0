package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseResponse: the answer to one purchase
 * request, with a receipt only when the purchase succeeded.
 */
public final class PurchaseResponse {
    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final String requestId;
    private final String userId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.userId = userId;
        this.status = status;
        this.receipt = receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
