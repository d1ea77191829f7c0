package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Play store's in-app billing service (IInAppBillingService, API version 3),
 * the other end of the program's Google Play billing. There is no store behind it: it answers
 * unpaid. Billing is reported as supported, nothing is owned and every purchase fails with
 * BILLING_RESPONSE_RESULT_ERROR. Only a test's own call to setPurchaseResponse makes purchases
 * answer otherwise; a purchase that succeeds is owned until it is consumed or the test's next call.
 */
public final class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final InAppBillingService instance = new InAppBillingService();
    private static volatile int purchaseResponse = BILLING_RESPONSE_RESULT_ERROR;

    /** Purchase data (the store's JSON) of the owned items, by purchase token. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    private InAppBillingService() {
    }

    /** The store's billing service as bound from the context's package. */
    public static InAppBillingService bind(Context context) {
        return instance;
    }

    /** API 3 with item type "inapp" or "subs" is supported. */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))
                ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * Buys sku. The answer holds RESPONSE_CODE; a purchase that went through also holds its
     * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE (this stand-in shows no purchase screen, so
     * there is no BUY_INTENT).
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, purchaseResponse);
        if (purchaseResponse == BILLING_RESPONSE_RESULT_OK) {
            String token = UUID.randomUUID().toString();
            String data = "{\"orderId\":\"" + UUID.randomUUID() + "\",\"packageName\":\"" + packageName
                    + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0,\"developerPayload\":\"" + (developerPayload == null ? "" : developerPayload)
                    + "\",\"purchaseToken\":\"" + token + "\"}";
            owned.put(token, data);
            answer.putString(INAPP_PURCHASE_DATA, data);
            answer.putString(INAPP_DATA_SIGNATURE, "");
        }
        return answer;
    }

    /** The owned items' purchase data and signatures. */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++) {
            signatures.add("");
        }
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return answer;
    }

    /** Uses up the owned item with this token so that it can be bought again. */
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    /** For tests only: the response code that later purchases answer with; nothing bought before stays owned. */
    public static void setPurchaseResponse(int responseCode) {
        purchaseResponse = responseCode;
        synchronized (instance) {
            instance.owned.clear();
        }
    }
}
