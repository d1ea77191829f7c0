/*
 * Routes server-request results, purchase events and setup errors to the one screen currently
 * registered, casting it to the screen type each event concerns. setActivity replaces the stored
 * screen and clearActivity drops it only when that same screen asks. Most callbacks test the
 * stored screen with instanceof, so an event with no matching screen is ignored or, in a few
 * cases, passed to Core's callback instead. Shop events set the purchase screen's state field,
 * start polling through Core's network, and on completion log an analytics event and call
 * FavouritesManager.getRequest(true, false).
 */
package se.pridatra.android.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.gps.Core;
import se.pridatra.model.MapMarker;
import se.pridatra.core.request.ClientCallback;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.core.request.UserManagerDelegate;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ByteStore;
import se.pridatra.util.Utils;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.EnterCodeActivity;
import se.pridatra.android.client.activity.SetupActivity;
import se.pridatra.android.client.activity.ShopPurchaseInProgressActivity;
import se.pridatra.android.client.billing.googleplay.BillingTimer;
import se.pridatra.android.client.billing.googleplay.GooglePlayBilling;
import se.pridatra.android.client.util.ClientUtils;

public final class ActivityEventRouter implements ResponseListener, UserManagerDelegate {

    /**
     * Kept for string resources and billing calls, which must still work when no screen is
     * registered.
     */
    private Context context;

    /**
     * The one screen that currently receives events; null when none is set, and overwritten rather
     * than stacked by setActivity.
     */
    private Activity activity;

    private ClientCallback callback = null;

    /**
     * Constructs a new ActivityEventRouter.
     *
     * @param context the context
     */
    public ActivityEventRouter(Context context) {
        super();

        this.context = context;
    }

    /**
     * Sets a new activity to which all events and messages can be sent.
     *
     * @param activity the activity
     */
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears references to an activity. An attempt to clear an otherwise active activity out will be ignored.
     */
    public final void clearActivity(Activity activity) {
        // Comparing with equals means an old screen being torn down after a newer one registered
        // cannot clear the newer one's slot.
        if ((this.activity != null) && this.activity.equals(activity)) {
            this.activity = null;
        }
    }

    @Override
    public final void onRequestError(byte task, Object extra) {
        // Task 60 removes stored key 257 and rewrites several keys with a single zero byte before
        // sending the setup screen back to its start.
        if (task == 60) {
            ByteStore.remove(257);
            // A failure while rewriting is swallowed, so the favourites reload may be skipped but
            // the setup screen is still reset below.
            try {
                byte[] resetData = {0};
                ByteStore.store(257, resetData, true);
                ByteStore.store(1, resetData, true);
                ByteStore.store(258, resetData, true);
                ByteStore.store(8, resetData, true);
                ByteStore.store(3, resetData, true);
                // Favourites are reloaded only after every key is rewritten, so they read the
                // reset values.
                FavouritesManager.getInstance().reload();
            } catch (Throwable t) {

            }

            // Returning here keeps task 60 from also showing extra as an error text; on any other
            // screen the code falls through to the check below, which then does nothing.
            if (activity instanceof SetupActivity) {
                ((SetupActivity)activity).resetToStart();
                return;
            }
        }

        // extra is cast to String, so any error routed to the setup screen must carry a String or
        // null.
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).showErrorMessage((String)extra);
        }
    }

    @Override
    public final void onConfigured() {
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).showRegistering();
        }
    }

    @Override
    public final void onEulaText(String eulaText) {
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).showEulaText(eulaText);
        }
    }

    @Override
    public final void onEula(Object extra) {
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).showError((String)extra);
        }
    }

    @Override
    public final void onMessageData(Object[] values, Integer type) {

        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;

            // Type 0 opens the URL in values[1] and starts polling; any other type only shows
            // values[1] as text with the progress bar hidden.
            if (type == 0) {
                if (ClientUtils.isNetworkAvailable(shopActivity)) {
                    // State values used in this class: 0 while processing, 1 when the network is
                    // unavailable, 2 when a result is shown; only 0 and 1 are also copied into the
                    // intent extra "State".
                    shopActivity.state = 0;
                    shopActivity.getIntent().putExtra("State", shopActivity.state);

                    shopActivity.showProcessing();
                    shopActivity.openUrl(((String) values[1]));

                    // polls the shop for the purchase result
                    Core.getInstance().network.beginRequest("mobileShopPolling", shopActivity);

                } else {
                    shopActivity.state = 1;
                    shopActivity.getIntent().putExtra("State", shopActivity.state);

                    // display error if network is unavailable
                    shopActivity.showUnavailable();
                }
            } else {
                // Hide the progress bar
                shopActivity.setTitle(R.string.GENERAL_INFO);

                // Both views are looked up by id on the shop screen, so its layout must contain
                // them or the calls below fail on null.
                ProgressBar progressBar = (ProgressBar)shopActivity.findViewById(R.id.purchase_progress_bar);
                TextView initText = (TextView)shopActivity.findViewById(R.id.purchase_init_text);

                progressBar.setVisibility(View.INVISIBLE);
                shopActivity.message = (String)values[1];
                initText.setText(shopActivity.message);
            }
        }
    }

    @Override
    public final void onSubscriptionData(String shortReceipt, String smsNumber, String smsMessage, boolean polling) {

        AppServices.logger.log("deliverSubscriptionExtension message:" + shortReceipt +
                " smsNumber:" + smsNumber +
                " smsMessage:" + smsMessage +
                " showPopup:" + polling +
                " currentActivity:" + activity);

        FavouritesManager manager = FavouritesManager.getInstance();
        // The same getRequest(true, false) call follows each completed purchase in
        // onResultReceived.
        manager.getRequest(true, false);

        if (activity instanceof EnterCodeActivity) {
            ((EnterCodeActivity)activity).showMessage(shortReceipt);

        } else if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            shopActivity.state = 2;
            shopActivity.title = Utils.getString(126);
            shopActivity.message = shortReceipt;

            shopActivity.showMessage(shopActivity.title, shopActivity.message);
        }
    }

    @Override
    public final void onInvalidKey(String extra) {
        // The code failed its format or checksum test: the enter-code screen shows the refusal.
        if (activity instanceof EnterCodeActivity) {
            ((EnterCodeActivity)activity).onCodeResult(null);
        }
    }

    @Override
    public final void onNotified(Object extra) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            // extra must be a MapMarker or null; null only logs an error and leaves the screen
            // unchanged.
            MapMarker paymentMethod = (MapMarker)extra;

            if (paymentMethod != null) {
                // set state
                shopActivity.state = 0;
                shopActivity.getIntent().putExtra("State", shopActivity.state);

                shopActivity.showProcessing();
                // The timestamp is recorded before polling starts, just as onActivationRequired
                // records lastReportTimeA.
                Application.lastReportTimeB = System.currentTimeMillis();
                ShopPurchaseInProgressActivity.notifyPaymentMethod(paymentMethod);
                Core.getInstance().network.beginRequest("mobileShopPolling", shopActivity);
            } else {
                Log.e("AndroidUserManager", "PaymentMethod was null in purchaseProduct_TYPE_SMS");
            }
        }
    }

    @Override
    public final void onSubscriptionInfo(Object extra) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            MapMarker paymentMethod = (MapMarker)extra;

            // Google Play purchase takes the marker's note and openingHours fields; on QNX
            // openingHours is also used as the request name passed to Core's network.
            if (paymentMethod != null) {
                shopActivity.state = 0;
                shopActivity.getIntent().putExtra("State", shopActivity.state);

                shopActivity.showProcessing();
                GooglePlayBilling.purchase(shopActivity, paymentMethod.note, paymentMethod.openingHours);
                if (Application.isQnx) {
                    Core.getInstance().network.beginRequest(paymentMethod.openingHours, shopActivity);
                }
            }
        }
    }

    @Override
    public final void onStatus(Object extra) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            MapMarker paymentMethod = (MapMarker)extra;

            if (paymentMethod != null) {
                shopActivity.state = 0;
                shopActivity.getIntent().putExtra("State", shopActivity.state);

                shopActivity.showProcessing();

                // The Amazon purchase call and the remote log share one try, so an exception from
                // either posts the "service temporarily unavailable" text to the UI thread through
                // ShopPurchaseRunnable.
                try {
                    PurchasingManager.initiatePurchaseRequest(paymentMethod.note);

                    Calendar cal = Calendar.getInstance();
                    // Clearing the Calendar zeroes the time fields, so the cutoff is midnight at
                    // the start of the set day and the remote log only runs before then.
                    cal.clear();
                    cal.set(2013, Calendar.OCTOBER, 1);
                    Date cutoff = cal.getTime();
                    if (new Date().before(cutoff)) {
                        ClientUtils.logRemotely(this.getClass().getName(),
                                "ricost: amazonsku: " + paymentMethod.note + " introText: " + paymentMethod.name);
                    }

                } catch (Exception e) {
                    shopActivity.runOnUiThread(new ShopPurchaseRunnable(this, shopActivity,
                            (Object) context.getResources().getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE)));
                }
            }
        }
    }

    @Override
    public final void onRegistrationData(Object extra) {
        // Only on QNX does registration data take the same purchase path as onSubscriptionInfo;
        // elsewhere it is ignored.
        if (Application.isQnx) {
            onSubscriptionInfo(extra);
        }
    }

    public final void showServicesError(String errorText) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;

            // A null text falls back to the generic failure string; onRequestError relies on this
            // for every request number other than 70.
            if (errorText == null) {
                errorText = context.getString(R.string.FAILED_TO_GET_SERVICES);
            }

            String infoHeader = context.getString(R.string.GENERAL_INFO);
            shopActivity.showMessage(infoHeader, errorText);
        }
    }

    /**
     * Runs whatever screen is current, because it uses only the router's context.
     */
    public final void onServicesReady(long checkResult, String[] skuArray) {
        BillingTimer.update(checkResult);
        GooglePlayBilling.confirm(context, skuArray);
    }

    public final void forwardPendingIntent(PendingIntent pendingIntent, Intent intent) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ((ShopPurchaseInProgressActivity)activity).startPendingIntent(pendingIntent, intent);
        }
    }

    @Override
    public final void onOtherEvent(Object extra) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            MapMarker paymentMethod = (MapMarker)extra;

            // extra must be a non-null MapMarker whenever the shop screen is current; its phone
            // field is the URL opened.
            if (ClientUtils.isNetworkAvailable(shopActivity)) {
                shopActivity.state = 0;
                shopActivity.getIntent().putExtra("State", shopActivity.state);

                shopActivity.showProcessing();
                shopActivity.openUrl(paymentMethod.phone);
                Core.getInstance().network.beginRequest("mobileShopPolling", (ShopPurchaseInProgressActivity)activity);

            } else {
                shopActivity.state = 1;
                shopActivity.getIntent().putExtra("State", shopActivity.state);

                // display error if network is unavailable
                shopActivity.showUnavailable();
            }
        }
    }

    /**
     * The final branch casts to BaseActivity, so a current activity that matches neither screen
     * type must be a BaseActivity.
     */
    @Override
    public final void onWarning(byte type, Object extra) {
        // Screen order matters: the setup and code screens get their own handling before the
        // generic info dialog.
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).showErrorMessage((String)extra);

        } else if (activity instanceof EnterCodeActivity) {
            ((EnterCodeActivity)activity).onCodeResult(extra);

        } else if (activity != null) {
            // Error message
            BaseActivity baseActivity = (BaseActivity)activity;
            // The progress indicator is dismissed first so the dialog does not appear under it.
            baseActivity.dismissProgress();
            baseActivity.showInfoDialog(null, baseActivity.getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE));
        }
    }

    @Override
    public final void onHeaders(String title, String message, String dialogTitle, String dialogMessage) {
        // Each screen type takes a different pair: setup gets title and message, the code screen
        // gets dialogTitle and dialogMessage, any other screen shows only message.
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).onActivationResult(title, message);

        } else if (activity instanceof EnterCodeActivity) {
            ((EnterCodeActivity)activity).showDialog(dialogTitle, dialogMessage);

        } else if (activity != null) {
            BaseActivity baseActivity = (BaseActivity)activity;
            baseActivity.dismissProgress();
            baseActivity.showInfoDialog(null, message);
        }
    }

    @Override
    public final void onRequestStarted(ClientCallback callback) {
        // Stores the request's callback, replacing the previous one.
        this.callback = callback;
    }

    @Override
    public final void onTimeout() {
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).showSmsFailed();
        }
    }

    @Override
    public final void onActivated(String title, String message) {
        // On the setup screen activation only moves on to the account check; with any other
        // screen, or none, it counts as a completed purchase.
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).showAccountCheck();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "Purchase polling OK");
            FlurryAgent.logEvent("Purchase completed", params);

            // On QNX the device serial is passed to Core's network; elsewhere reportError is
            // called.
            if (Application.isQnx) {
                String androidId = android.os.Build.SERIAL;
                Core.getInstance().network.showMessage(androidId);

            } else {
                Core.getInstance().network.reportError();
            }

            if (activity instanceof ShopPurchaseInProgressActivity) {
                ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;

                shopActivity.state = 2;
                shopActivity.title = title;
                shopActivity.message = message;

                shopActivity.showMessage(shopActivity.title, shopActivity.message);
            }
        }
    }

    @Override
    public final void onActivationRequired() {
        // Records when activation was last required, kept in a static field of Application.
        Application.lastReportTimeA = System.currentTimeMillis();
    }

    @Override
    public final void onDeliveryError(String receipt) {
    }

    @Override
    public final void onRequestError(ServerRequest request, int requestNo, byte errorCode, Object extra) {
        // Error message text (string)
        String errorHeader = (requestNo == 70) ? (String)extra : null;
        // Request 70 passes its extra as the error text; any other number passes null, so the
        // generic message shows and the error also goes to Core's callback. Example: 70 with
        // "Declined" shows "Declined" and stops; 68 shows FAILED_TO_GET_SERVICES and forwards
        // errorCode.
        showServicesError(errorHeader);
        if (errorHeader == null) {
            Core.getInstance().sendToCallback(errorCode, extra);
        }
    }

    @Override
    public final void onResultReceived(ServerRequest request, int requestNo, Object extra) {
        // The cast happens before the switch, so extra must be an Object array or null for every
        // request number, even those the switch ignores.
        Object[] objects = (Object[])extra;

        switch (requestNo) {
            case 68:
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "Android Market");
                FlurryAgent.logEvent("Purchase completed", params);

                // For request 68 the array holds the receipt at index 0, the header text at 1, and
                // Integers at 5 and 7, index 7 being the product id.
                String header2 = (String)objects[1];
                String receipt = (String)objects[0];

                // Confirmation with Google Play is skipped when no receipt came back, but the
                // success message is still shown.
                if (receipt != null) {
                    String[] receiptArray = { receipt };
                    GooglePlayBilling.confirm(context, receiptArray);
                }

                ((Integer)objects[5]).intValue();

                //// adwords conversion tracking
                int productId = ((Integer)objects[7]).intValue();

                // Only products 401, 402 and 403 report a conversion, each with its own label and
                // value; any other id reports nothing.
                if (productId == 402) {
                    // Uses the router's context, so no activity needs to be set when request 68
                    // succeeds.
                    AdWordsConversionReporter.a(context.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_1", "12.70", true);
                } else if (productId == 401) {
                    AdWordsConversionReporter.a(context.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_2", "7.00", true);
                } else if (productId == 403) {
                    AdWordsConversionReporter.a(context.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL_3", "72.00", true);
                }
                ////

                FavouritesManager manager = FavouritesManager.getInstance();
                manager.getRequest(true, false);

                if (activity instanceof ShopPurchaseInProgressActivity) {
                    ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
                    shopActivity.state = 2;

                    // handles in-app purchases / android shop
                    shopActivity.showMessage(context.getString(R.string.GENERAL_RECEIPT), header2);
                }
                break;

            // The Amazon path shows index 0 itself as the message, whereas case 68 shows index 1.
            case 70:
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("type", "Amazon Purchase");
                FlurryAgent.logEvent("Purchase completed", params1);

                String receipt0 = (String)objects[0];

                FavouritesManager manager0 = FavouritesManager.getInstance();
                manager0.getRequest(true, false);

                if (activity instanceof ShopPurchaseInProgressActivity) {
                    ShopPurchaseInProgressActivity shopActivity0 = (ShopPurchaseInProgressActivity)activity;

                    shopActivity0.state = 2;

                    // handles in-app purchases / amazon shop
                    shopActivity0.showMessage(context.getString(R.string.GENERAL_RECEIPT), receipt0);
                }
                break;
        }
    }

    @Override
    public final void onResponse(Object extra, ResponseListener listener) {
        // extra must be a non-null MapMarker; polling starts only when openingHours is set and the
        // shop screen is current.
        MapMarker paymentMethod = (MapMarker)extra;

        ServerRequest.createUpgradeRequest(paymentMethod.note, listener, paymentMethod.openingHours);

        if (paymentMethod.openingHours != null && (activity instanceof ShopPurchaseInProgressActivity)) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;

            // polls the shop for the purchase result
            Core.getInstance().network.beginRequest("mobileShopPolling", shopActivity);
        }
    }

    @Override
    public final void onRequestRetry(byte errorCode, final Object extra) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            final ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;

            // runOnUiThread makes the dialog run on the UI thread whatever thread delivers the
            // retry.
            shopActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shopActivity.showMessage(context.getString(R.string.GENERAL_INFO), (String)extra);
                }
            });

        } else {
            // With no shop screen the retry is passed to Core's callback as an error.
            Core.getInstance().sendToCallback(errorCode, extra);
        }

    }
}
