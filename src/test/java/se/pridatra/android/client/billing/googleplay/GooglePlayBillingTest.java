package se.pridatra.android.client.billing.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.pridatra.android.client.billing.googleplay.util.BillingHelper;
import se.pridatra.android.client.billing.googleplay.util.BillingPurchase;
import se.pridatra.android.client.billing.googleplay.util.BillingResult;

/** Google Play billing against the store's stand-in: unpaid unless the test lets a purchase through. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    private final Object[] answer = new Object[2];

    @After
    public void unpaidAgain() {
        InAppBillingService.setPurchaseResponse(InAppBillingService.BILLING_RESPONSE_RESULT_ERROR);
    }

    private void await() throws InterruptedException {
        for (int i = 0; i < 100 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private BillingHelper buy(Activity activity) throws InterruptedException {
        BillingHelper helper = new BillingHelper(activity);
        helper.startSetup(result -> answer[0] = result);
        await();
        assertTrue(((BillingResult) answer[0]).isSuccess());
        answer[0] = null;
        helper.launchPurchaseFlow(activity, "premium", "inapp", 10001, (result, purchase) -> {
            answer[1] = purchase;
            answer[0] = result;
        }, "order-7");
        await();
        return helper;
    }

    private static int owned(InAppBillingService store, Activity activity) {
        return store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST).size();
    }

    @Test
    public void purchaseConfirmedByTheServerIsConsumed() throws Exception {
        InAppBillingService.setPurchaseResponse(InAppBillingService.BILLING_RESPONSE_RESULT_OK);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        BillingHelper helper = buy(activity);
        assertTrue(((BillingResult) answer[0]).isSuccess());
        BillingPurchase purchase = (BillingPurchase) answer[1];
        assertEquals("premium", purchase.getSku());
        assertEquals("inapp", purchase.getItemType());

        // A receipt for another purchase consumes nothing; the confirmed one is used up.
        InAppBillingService store = InAppBillingService.bind(activity);
        GooglePlayBilling.confirm(activity, new String[] {"another-token"});
        assertEquals(1, owned(store, activity));
        GooglePlayBilling.confirm(activity, new String[] {purchase.getToken()});
        assertEquals(0, owned(store, activity));
        answer[0] = null;
        helper.consumeAsync(purchase, (consumed, result) -> answer[0] = result);
        await();
        assertFalse(((BillingResult) answer[0]).isSuccess());
    }
}
