package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.model.MapMarker;

/** Buying through the store needs payment. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    private static MapMarker method(int type, String name) {
        MapMarker method = new MapMarker();
        method.type = type;
        method.name = name;
        method.comment = name;
        method.note = "premium";
        method.openingHours = "order-7";
        return method;
    }

    @Test
    public void unpaidStorePurchaseIsRefused() throws Exception {
        Intent intent = new Intent(app, ShopPurchaseInProgressActivity.class);
        ResultReceiverIntents.putSerialized(intent, "PaymentMethod", method(8, "Google Play"));
        ShopPurchaseInProgressActivity purchase = open(ShopPurchaseInProgressActivity.class, intent).get();
        // The store answers on its own thread; the screen shows the refusal on the UI thread.
        for (int i = 0; i < 100 && purchase.state != 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, purchase.state);
        assertEquals(View.INVISIBLE, purchase.findViewById(R.id.purchase_progress_bar).getVisibility());
        assertFalse(app.getString(R.string.GENERAL_RECEIPT).equals(purchase.getTitle().toString()));
        assertEquals(purchase.message, ((TextView) purchase.findViewById(R.id.purchase_init_text)).getText().toString());
    }

    @Test
    public void subscriptionChosenFromThePaymentListIsBoughtAsOne() {
        Intent intent = new Intent(app, ShopPaymentActivity.class);
        intent.putExtra("PaymentMethodsKey", ObjectStash.store(new MapMarker[] { method(8, "Google Play"), method(2, "Card") }));
        intent.putExtra("com.pridatra.extra.SUBSCRIPTION", true);
        ShopPaymentActivity payment = open(ShopPaymentActivity.class, intent).get();
        ((ListView) payment.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent purchase = shadowOf(payment).getNextStartedActivity();
        assertEquals(ShopPurchaseInProgressActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(purchase.getBooleanExtra("com.pridatra.extra.SUBSCRIPTION", false));
    }
}
