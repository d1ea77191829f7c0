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
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.model.MapMarker;

/** The shop's screens as the drawer, a banner and the product list open them; buying needs payment. */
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
    public void shopAndProductListOpenAsTheDrawerAndABannerOpenThem() {
        PurchaseManager.getInstance().reset();
        ShopActivity shop = open(ShopActivity.class).get();
        assertEquals(app.getString(R.string.MOBILE_SHOP_MY_SHOP), shop.getTitle().toString());
        assertEquals(1, ((ListView) shop.findViewById(android.R.id.list)).getHeaderViewsCount());

        Intent banner = new Intent(app, ShopProductActivity.class);
        ShopProductActivity.putCategoryExtra(banner, "maps");
        assertFalse(open(ShopProductActivity.class, banner).get().isFinishing());
    }

    @Test
    public void paymentMethodIsConfirmedBeforeThePurchaseStarts() {
        Intent intent = new Intent(app, ShopPaymentActivity.class);
        intent.putExtra("PaymentMethodsKey", ObjectStash.store(new MapMarker[] { method(5, "PayPal"), method(8, "Google Play") }));
        intent.putExtra("Header", "Maps");
        ShopPaymentActivity payment = open(ShopPaymentActivity.class, intent).get();
        ListView methods = payment.findViewById(android.R.id.list);
        assertEquals(2, methods.getAdapter().getCount());

        methods.performItemClick(null, 1, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(null, shadowOf(payment).getNextStartedActivity());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShopPurchaseInProgressActivity.class.getName(),
                shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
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
}
