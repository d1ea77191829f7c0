/*
 * Shows the progress and result of a shop purchase for the payment method passed in the intent. On
 * first creation, onCreate either hands that payment method to the network core or, for type 8
 * when Application.isQnx is false, runs an in-app billing flow. The billing flow runs in this
 * order: onSetupFinished, then onPurchaseFinished, then (for "inapp" items) onConsumeFinished,
 * which asks the server to verify the consumption, and finally onResultReceived, which shows the
 * receipt. Server events in onEvent can also switch the screen to a receipt or an error. The
 * state, title and message fields are saved in the instance bundle so a recreated activity shows
 * the same screen without restarting the purchase.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.ActivityEventRouter;
import se.pridatra.android.client.billing.googleplay.util.BillingHelper;
import se.pridatra.android.client.billing.googleplay.util.BillingPurchase;
import se.pridatra.android.client.billing.googleplay.util.BillingResult;
import se.pridatra.android.client.billing.googleplay.util.BillingSetupListener;
import se.pridatra.android.client.billing.googleplay.util.ConsumeFinishedListener;
import se.pridatra.android.client.billing.googleplay.util.PurchaseFinishedListener;
import se.pridatra.android.client.platform.AndroidNetwork;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.core.request.ClientCallback;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.model.MapMarker;
import se.pridatra.palette.api.AppServices;

/**
 * Takes server responses, client callbacks and the three billing listener roles itself, so every
 * step of the purchase reports back to this one activity.
 */
public class ShopPurchaseInProgressActivity extends BaseActivity implements ResponseListener, ClientCallback, BillingSetupListener, PurchaseFinishedListener, ConsumeFinishedListener {

    private static final String LOG_TAG = "ShopPurchaseInProgressA";

    /**
     * Screen states that are saved across recreation; onCreate maps each saved value back to the
     * matching display (spinner, unavailable text, or the stored title and message).
     */
    private static final short STATE_INITIALIZED = 0;
    private static final short STATE_MESSAGE_SHOWN = 1;
    private static final short STATE_HEADER_RECEIVED = 2;
    private static final short STATE_ERROR = 3;

    private static final String TITLE_TAG = "Title";
    private static final String MESSAGE_TAG = "Message";
    private static final String STATE_TAG = "State";
    private static final String SUBSCRIPTION_TAG = "com.pridatra.extra.SUBSCRIPTION";

    /**
     * The purchase flow is launched with request code BILL_EVENT_RANGE_BASE + 1 (10001), which
     * billingHelper.handleActivityResult has to recognise when the result comes back in
     * onActivityResult.
     */
    private static final int BILL_EVENT_RANGE_BASE = 10000;

    // payment method passed in the intent
    private MapMarker paymentMethod;

    // google play billing
    private BillingHelper billingHelper = null;
    /**
     * Read from the SUBSCRIPTION_TAG extra, defaulting to false; it selects the "subs" or "inapp"
     * item type in onSetupFinished.
     */
    private boolean subscription = false;

    /**
     * Written by showMessage on the UI thread and persisted in onSaveInstanceState, so
     * restoreState can redisplay the last message after recreation.
     */
    public short state;
    public String title;
    public String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When ensureStarted reports false, onCreate returns before the layout, listeners or
        // purchase are set up.
        if (!ensureStarted()) {
            return;
        }

        setContentView(R.layout.activity_shop_purchase_in_progress);
        setTitle(getString(R.string.GENERAL_INFO));
        ((ActivityEventRouter) Core.getInstance().network.getDelegate()).setActivity(this);

        // Saving intent data
        subscription = getIntent().getExtras() != null && getIntent().getExtras().getBoolean(SUBSCRIPTION_TAG, false);

        try {
            paymentMethod = ResultReceiverIntents.getSerialized(getIntent(), "PaymentMethod", MapMarker.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only a fresh start begins a purchase; a recreated activity only redraws its saved state,
        // so a rotation does not launch the purchase a second time.
        if (savedInstanceState == null) {
            // Showing processing text, when activity loaded 1st time
            showProcessing();

            // Payment type 8 goes through in-app billing unless Application.isQnx is set; every
            // other combination is passed straight to the network core's handleResponse.
            if (paymentMethod.type != 8 || Application.isQnx) {
                Core.getInstance().network.handleResponse(paymentMethod);
            } else {
                // Storing state and showing processing dialog
                state = STATE_INITIALIZED;
                getIntent().putExtra(STATE_TAG, this.state);
                showProcessing();

                // Initializing GooglePlay purchase
                billingHelper = new BillingHelper(this);
                // Setup completes asynchronously, and the flow continues in onSetupFinished.
                billingHelper.startSetup(this);
            }
        } else {
            // STATE_ERROR and STATE_HEADER_RECEIVED redisplay the saved title and message,
            // STATE_INITIALIZED shows the spinner again, and STATE_MESSAGE_SHOWN shows the
            // unavailable text; any other value leaves the layout as inflated.
            state = savedInstanceState.getShort(STATE_TAG);
            switch (state) {
                case STATE_ERROR:
                case STATE_HEADER_RECEIVED: {
                    restoreState(savedInstanceState);
                    break;
                }
                case STATE_INITIALIZED: {
                    showProcessing();
                    break;
                }
                case STATE_MESSAGE_SHOWN:
                    showUnavailable();
                    break;
            }
        }

        ((Button) findViewById(R.id.purchase_back_button)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP makes Android remove the activities stacked above an
                // existing ShowMapActivity, so this screen is closed on the way back to the map.
                Intent intent = ResultReceiverIntents.createIntent(ShopPurchaseInProgressActivity.this, ShowMapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!finishing && !ensureStarted()) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Setting the helper to null makes onActivityResult, onSetupFinished and
        // onPurchaseFinished skip the billing calls if they arrive after disposal.
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These three keys are the ones onCreate and restoreState read back.
        outState.putShort(STATE_TAG, state);
        outState.putString(TITLE_TAG, title);
        outState.putString(MESSAGE_TAG, message);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets STATE_ERROR at once. A null msg is replaced by the generic FAILED_TO_GET_SERVICES text.
     * The local title and message are only copied into the fields when showMessage runs.
     */
    private void showError(String msg) {
        state = STATE_ERROR;
        final String title = getString(R.string.GENERAL_INFO);
        final String message = msg == null ? getString(R.string.FAILED_TO_GET_SERVICES) : msg;

        runOnUiThread(new Runnable() {
            public final void run() {
                showMessage(title, message);
            }
        });
    }

    /**
     * Keeps the current title field and replaces only the message text.
     */
    public final void showUnavailable() {
        runOnUiThread(new Runnable() {
            public final void run() {
                showMessage(title, getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE));
            }
        });
    }

    public final void showProcessing() {
        runOnUiThread(new Runnable() {
            public final void run() {
                ((TextView) findViewById(R.id.purchase_init_text)).setText(R.string.MOBILE_SHOP_YOUR_PURCHASE_IS_PROCESSED_CONFIRMATION_WHEN_PURCHASE_IS_FINISHED);
                ((ProgressBar) findViewById(R.id.purchase_progress_bar)).setVisibility(View.VISIBLE);
            }
        });
    }

    private void restoreState(Bundle savedInstanceState) {
        title = savedInstanceState.getString(TITLE_TAG);
        message = savedInstanceState.getString(MESSAGE_TAG);
        showMessage(title, message);
    }

    /**
     * Callers include billing and network callbacks, so all view work is posted to the UI thread.
     * The fields are set there as well, so a later onSaveInstanceState captures what is on screen;
     * the progress bar is hidden and the back button becomes "Done".
     */
    public final void showMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            public final void run() {
                ShopPurchaseInProgressActivity.this.title = title;
                ShopPurchaseInProgressActivity.this.message = message;
                setTitle(title);
                final ProgressBar progressBar = ((ProgressBar) findViewById(R.id.purchase_progress_bar));
                final TextView messageTextView = ((TextView) findViewById(R.id.purchase_init_text));
                final Button backButton = ((Button) findViewById(R.id.purchase_back_button));
                progressBar.setVisibility(View.INVISIBLE);
                messageTextView.setText(message);
                backButton.setText(R.string.BUTTON_DONE);
            }
        });
    }

    /**
     * Filled in again on each startPendingIntent call; the array is static, so all instances share
     * it.
     */
    private static Object[] intentSenderArgs = new Object[5];
    private static final Class[] startIntentSenderSignature = new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };
    public static int startNotSticky;
    private static Method startIntentSenderMethod;

    static {
        int val;
        try {
            // Reads Service.START_NOT_STICKY by reflection and uses 2 if the field cannot be read.
            val = Service.class.getField("START_NOT_STICKY").getInt(null);
        } catch (Exception e) {
            val = 2;
        }
        startNotSticky = val;

        Method m;
        try {
            // Left null when Activity has no startIntentSender with this signature;
            // startPendingIntent then falls back to PendingIntent.send.
            m = Activity.class.getMethod("startIntentSender", startIntentSenderSignature);
        } catch (SecurityException e) {
            m = null;
        } catch (NoSuchMethodException e) {
            m = null;
        }
        startIntentSenderMethod = m;
    }

    /**
     * With the reflected method, this calls startIntentSender(sender, intent, 0, 0, 0), meaning no
     * flag mask, flag values or extra flags. Otherwise it sends the PendingIntent with code 0. In
     * both paths a failure is only logged.
     */
    public final void startPendingIntent(PendingIntent pi, Intent intent) {
        if (startIntentSenderMethod != null) {
            try {
                intentSenderArgs[0] = pi.getIntentSender();
                intentSenderArgs[1] = intent;
                intentSenderArgs[2] = Integer.valueOf(0);
                intentSenderArgs[3] = Integer.valueOf(0);
                intentSenderArgs[4] = Integer.valueOf(0);
                startIntentSenderMethod.invoke(this, intentSenderArgs);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error starting activity", e);
            }
        } else {
            try {
                pi.send(this, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(LOG_TAG, "error starting activity", e);
            }
        }
    }

    public final void openUrl(String url) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Casts AppServices.config to AndroidNetwork, so that config must be an AndroidNetwork
     * instance or a ClassCastException is thrown; it passes the marker's fax and email fields to
     * matches.
     */
    public static void notifyPaymentMethod(MapMarker money) {
        AndroidNetwork network = (AndroidNetwork) AppServices.config;
        network.matches(money.fax, money.email);
    }

    @Override
    public final void onEvent(short event, Object data) {
        switch (event) {
            // Event 177 is acted on only when the runtime class is exactly this one, so subclasses
            // ignore it. It refreshes through FavouritesManager and shows data as the receipt
            // text.
            case 177: {
                if (getClass() != ShopPurchaseInProgressActivity.class) {
                    break;
                }
                // Refreshes data after a successful purchase before the receipt is shown. The same
                // call is repeated in onResultReceived.
                FavouritesManager.getInstance().getRequest(true, false);
                state = STATE_HEADER_RECEIVED;
                showMessage(getString(R.string.GENERAL_RECEIPT), (String) data);
                break;
            }
            // Event 217 shows data as an error message under the current title.
            case 217: {
                state = STATE_ERROR;
                showMessage(title, (String) data);
                break;
            }
        }
    }

    // Google play billing

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the result first; only results it does not handle are passed to
        // the default implementation.
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (billingHelper != null) {
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d(LOG_TAG, "onActivityResult handled by iabHelper.");
            }
        }
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        // A failed setup shows the generic error. On success it starts the purchase using the
        // payment method's note and openingHours fields and the request code 10001.
        boolean success = result.isSuccess();
        if (!success) {
            showError(null);
        } else {
            if (billingHelper != null) {
                String type = subscription ? "subs" : "inapp";
                billingHelper.launchPurchaseFlow(this, paymentMethod.note, type, BILL_EVENT_RANGE_BASE + 1, this, paymentMethod.openingHours);
            }
        }
    }

    @Override
    public final void onPurchaseFinished(BillingResult result, BillingPurchase inventory) {
        // A failure shows the helper's message. Only "inapp" purchases are consumed; a successful
        // subscription purchase does nothing more here.
        boolean success = result.isSuccess();
        if (!success) {
            showError(result.getMessage());
        } else {
            if (inventory.getItemType().equals("inapp")) {
                if (billingHelper != null) {
                    billingHelper.consumeAsync(inventory, this);
                }
            }
        }
    }

    @Override
    public final void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
        // The verification request carries one product id and one token, each in its own Vector,
        // with the same index linking the two.
        boolean success = result.isSuccess();
        if (!success) {
            showError(result.getMessage());
        } else {
            Vector<String> productIds = new Vector<String>();
            productIds.addElement(purchase.getSku());
            Vector<String> tokens = new Vector<String>();
            tokens.addElement(purchase.getToken());
            // The server verification reply arrives in onResultReceived.
            ServerRequest.createConsumptionVerification(this, productIds, tokens);
        }
    }
    @Override
    public final void onResultReceived(ServerRequest serverRequest, int eventId, Object data) {
        // Events 74 and 75 expect an Object[] of at least five elements: index 0 a Boolean
        // transaction flag, index 1 the receipt String and index 4 an Integer product id. Other
        // shapes throw a ClassCastException or an index error.
        if (eventId == 74 || eventId == 75) {
            Object[] params = (Object[]) data;
            Map<String, String> purshaseEventParams = new HashMap<String, String>();
            purshaseEventParams.put("type", "Android Market");

            FlurryAgent.logEvent("Purchase completed", purshaseEventParams);

            // google conversion code
            boolean transaction = ((Boolean)params[0]).booleanValue();
            int productId = ((Integer)params[4]).intValue();

            // A conversion is reported only for a true transaction flag together with product 402,
            // 401 or 403, each with its own label and value (12.70, 7.00 or 72.00).
            if (transaction && productId == 402) {
                AdWordsConversionReporter.a(this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_1", "12.70", true);
            }
            else if (transaction && productId == 401) {
                AdWordsConversionReporter.a(this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_2", "7.00", true);
            }
            else if (transaction && productId == 403) {
                AdWordsConversionReporter.a(this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_3", "72.00", true);
            }

            String receipt = (String) params[1];
            // Refreshes through FavouritesManager and marks the header as received, so a rotation
            // after this point redisplays the receipt.
            FavouritesManager.getInstance().getRequest(true, false);
            state = STATE_HEADER_RECEIVED;
            showMessage(getString(R.string.GENERAL_RECEIPT), receipt);
        }
    }
}
