/*
 * Lists the payment methods handed over by the previous screen and asks for confirmation when one
 * is tapped. The methods arrive through ObjectStash on first creation and through the saved state
 * afterwards, together with any selection; if no list is found, the activity finishes.
 * showPurchaseConfirm builds the dialog from the selected method. A nonzero type offers buy and
 * cancel, where buy starts the purchase-in-progress screen and passes on the subscription flag;
 * type zero shows only OK. onStart registers an Amazon in-app purchase observer for the matching
 * build configuration.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.billing.amazon.AmazonPurchaseObserver;
import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.gps.Core;
import se.pridatra.model.MapMarker;

public class ShopPaymentActivity extends BaseActivity
{
    /** Menu adapter */
    private CompositeAdapter<RowItem> adapter;
    /**
     * Set by a list tap or restored from the saved state; cancel clears it. A non-null value is
     * saved and reopens the dialog after recreation.
     */
    MapMarker selectedPaymentMethod;
    
    /** Payment methods if applicable */
    private MapMarker[] paymentMethods = null;

    /**
     * The latest confirmation dialog; onSaveInstanceState dismisses it.
     */
    private AlertDialog dialog;
    
    @Override
    protected void onStart() {
        super.onStart();

        try {
            // The observer is registered on every start while the build suffix setting matches;
            // any exception from reading the settings is logged and the activity carries on.
            if ("AMAZAPPSTORE".equals(Core.getInstance().settings.getString("configBuildSuffix")))
            {
                PurchasingManager.registerObserver(new AmazonPurchaseObserver(getApplicationContext()));
            }
        } catch (Exception e) {
            Log.e("ShopPaymentActivity", "Borked core?", e);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ensureStarted())
        {
            setContentView(R.layout.activity_shop_payment);
            // Title and subtitle come from the launching intent.
            setTitle(getIntent().getStringExtra("Header"));
            setSubtitle(getIntent().getStringExtra("Subtitle"));

            final ListView list = (ListView)findViewById(android.R.id.list);

            adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_level_2_with_arrow_with_icon);
            
            final LinearLayout header = (LinearLayout)findViewById(R.id.payment_header);
            final TextView headerText = (TextView)header.findViewById(R.id.headerTextView);
            headerText.setText(R.string.MOBILE_SHOP_SELECT_PAYMENT_METHOD);

            if (savedInstanceState != null)
            {
                // See if we already have the payment methods in our bundle.
                try
                {
                    paymentMethods = BundleSerializer.getStreamableArray(
                            savedInstanceState, "PaymentMethodList", MapMarker.class);
                }
                catch (IOException e)
                {
                }
            }
            else
            {
                // If not, fetch them from our parent
                final Intent parentIntent = getIntent();
                // When the extra is missing, key -1 is used for the stash lookup.
                paymentMethods = (MapMarker[])ObjectStash.fetch(parentIntent.getIntExtra("PaymentMethodsKey", -1));
            }
            
            // Without a list there is nothing to show, so the activity closes before the adapter
            // and click listener are wired.
            if (paymentMethods == null)
            {
                finish();
                return;
            }
            
            // One row per method, in array order.
            final MapMarker[] payments = paymentMethods;
            for (int i = 0; i < payments.length; i++)
            {
                final MapMarker paymentMethod = payments[i];
                adapter.addItem(new PaymentItem(this, paymentMethod));
            }

            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Each row is a PaymentItem wrapping one MapMarker.
                    final PaymentItem paymentItem = (PaymentItem)parent.getItemAtPosition(position);
                    selectedPaymentMethod = paymentItem.getMethod();
                    showPurchaseConfirm();
                }
            });
            
            // A selection saved while the dialog was open is restored and the dialog shown again,
            // because onSaveInstanceState dismissed it.
            if (savedInstanceState != null)
            {
                // See if we have a payment method in the bundle.
                try
                {
                    selectedPaymentMethod = BundleSerializer.getStreamable(
                            savedInstanceState, "PaymentMethod", MapMarker.class);
                    
                    if (selectedPaymentMethod != null)
                    {
                        showPurchaseConfirm();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (!finishing && !ensureStarted()) {
        }
    }
    
    /**
     * Persist state.
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Saving the selection lets onCreate reopen the dialog; if serialization fails, it is
        // simply left out.
        if (selectedPaymentMethod != null) {
            // Persist data.
            try
            {
                BundleSerializer.putStreamable(outState, "PaymentMethod", selectedPaymentMethod);
            }
            catch (IOException e)
            {
            }
        }
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed here and rebuilt later from the saved selection.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (paymentMethods != null) {
            try
            {
                // Saved so that recreation does not need the stash handle again.
                BundleSerializer.putStreamableArray(outState, "PaymentMethodList", paymentMethods);
            }
            catch (IOException e)
            {
            }
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Requires selectedPaymentMethod to be set; each call builds a new dialog and keeps it in
     * dialog.
     */
    final void showPurchaseConfirm() {
        // show a confirmation dialog
        String buyButtonText = getResources().getText(R.string.GENERAL_BUY).toString();
        String cancelButtonText = getResources().getText(R.string.BUTTON_CANCEL).toString();
        // The method's url text is the message, with literal backslash-n sequences removed; null
        // falls back to the standard confirmation string.
        String comment = selectedPaymentMethod.url;

        if (comment == null)
        {
            comment = getString(R.string.CONFIRM_PURCHASE_MESSAGE);
        }
        else
        {
            comment = comment.replace("\\n", "");
        }

        Builder builder = createDialog(null, comment);
        dialog = builder.create();

        // Type 0 is shown for information only, with an OK button; every other type can be bought.
        if (selectedPaymentMethod.type != 0) {
            dialog.setButton(buyButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = ResultReceiverIntents.createIntent(ShopPaymentActivity.this, ShopPurchaseInProgressActivity.class);
                    try
                    {
                        ResultReceiverIntents.putSerialized(intent, "PaymentMethod", selectedPaymentMethod);
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                    }
                    // Passes on the subscription flag this screen was opened with, or false when
                    // the flag is absent.
                    intent.putExtra("com.pridatra.extra.SUBSCRIPTION", getIntent().getBooleanExtra("com.pridatra.extra.SUBSCRIPTION", false));

                    startActivityForResult(intent, 0);
                }
            });
            dialog.setButton2(cancelButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the selection keeps it from being saved, so the dialog does not
                    // come back after recreation.
                    selectedPaymentMethod = null;
                }
            });
        }
        else
        {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.BUTTON_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK only closes the dialog; the selection stays set, so a later recreation
                    // shows the dialog again.
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }
}
