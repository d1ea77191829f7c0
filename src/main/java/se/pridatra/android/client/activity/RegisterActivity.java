/*
 * Screen where the user enters a license key and registers it with the server. While it is in
 * front it is the UserManager's delegate: onCreate saves the previous delegate in router, onResume
 * reinstalls this screen and onPause hands router back. A click shows a progress dialog and sends
 * the key, and the reply comes back through the delegate callbacks. onHeaders treats the reply as
 * success and moves on to the map screen. onWarning and onRequestError pass to BaseActivity's
 * error handling, and most other callbacks do nothing. The typed key is kept in private
 * preferences across pauses.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.gps.Core;
import se.pridatra.core.request.ClientCallback;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.UserManager;
import se.pridatra.core.request.UserManagerDelegate;
import se.pridatra.util.Utils;

public final class RegisterActivity extends BaseActivity implements UserManagerDelegate {

  /**
   * Read in onResume and onPause, and its text is saved under the "licenseKeyEditText" preference
   * key.
   */
  private EditText licenseKeyField;

  /**
   * Set by the register click and cleared by onHeaders or onWarning, whichever arrives first.
   */
  ProgressDialog progressDialog;

  /** The delegate this screen takes the network from, handed back while it is not in front. */
  private UserManagerDelegate router;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (ensureStarted()) {
      setContentView(R.layout.activity_register);
      licenseKeyField = (EditText)findViewById(R.id.licenseKeyEditText);
      licenseKeyField.setText("YOUR-LICENSE-KEY");

      View registerButton = findViewById(R.id.registerButton);
      registerButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          EditText textField = (EditText)findViewById(R.id.licenseKeyEditText);
          String licenseKey = textField.getText().toString();
          // The dialog is kept, before the key is sent, so that onHeaders or onWarning can dismiss
          // it when the response arrives on the request's own thread.
          progressDialog = showProgressDialog(RegisterActivity.this, Utils.getString(349), null);
          Core.getInstance().network.sendKeyRegistration(licenseKey);
        }
      });

      // The current delegate is read before it is replaced, so onPause can restore it.
      UserManager network = Core.getInstance().network;
      router = network.getDelegate();
      network.setDelegate(this);
    }
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#setSubtitle(java.lang.String)
   */
  @Override
  public final void setSubtitle(String subtitle) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onRequestError(byte, java.lang.Object)
   */
  @Override
  public final void onRequestError(byte requestType, Object data) {
    // Passes to BaseActivity's handler with a null first argument and code 20; onWarning uses 12
    // for the same handler.
    super.onRequestError(null, 20, requestType, data);
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onActivated(java.lang.String, java.lang.String)
   */
  @Override
  public final void onActivated(String licenseKey, String password) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onActivationRequired()
   */
  @Override
  public final void onActivationRequired() {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onConfigured()
   */
  @Override
  public final void onConfigured() {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onEula(java.lang.Object)
   */
  @Override
  public final void onEula(Object eulaText) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onEulaText(java.lang.String)
   */
  @Override
  public final void onEulaText(String text) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onHeaders(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public final void onHeaders(String registrationStatus, String registrationMessage, String eula, String version) {
    // The null check covers a reply with no dialog showing, and clearing the field stops a later
    // callback from dismissing it again.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    Log.v("RegisterActivity", "registerOk");

    // When Application.isQnx is set, the device serial from Build.SERIAL goes to showMessage;
    // otherwise reportError is called instead.
    if (Application.isQnx) {
      String imei = Build.SERIAL;
      UserManager network = Core.getInstance().network;
      network.showMessage(imei);
    } else {
      Core.getInstance().network.reportError();
    }
    // finish() after starting the map screen takes this screen off the back stack, so Back does
    // not return to it.
    startActivity(new Intent(this, ShowMapActivity.class));
    finish();
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onInvalidKey(java.lang.String)
   */
  @Override
  public final void onInvalidKey(String message) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onMessageData(java.lang.Object[], java.lang.Integer)
   */
  @Override
  public final void onMessageData(Object[] msgVector, Integer msgVersion) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onNotified(java.lang.Object)
   */
  @Override
  public final void onNotified(Object notifyPacket) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onOtherEvent(java.lang.Object)
   */
  @Override
  public final void onOtherEvent(Object eventData) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onRegistrationData(java.lang.Object)
   */
  @Override
  public final void onRegistrationData(Object registrationData) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onRequestRetry(byte, java.lang.Object)
   */
  @Override
  public final void onRequestRetry(byte requestType, Object data) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onRequestStarted(se.pridatra.core.request.ClientCallback)
   */
  @Override
  public final void onRequestStarted(ClientCallback requestData) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onResponse(java.lang.Object, se.pridatra.core.request.ResponseListener)
   */
  @Override
  public final void onResponse(Object response, ResponseListener sender) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onStatus(java.lang.Object)
   */
  @Override
  public final void onStatus(Object statusData) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onSubscriptionData(java.lang.String, java.lang.String, java.lang.String, boolean)
   */
  @Override
  public final void onSubscriptionData(String subscriptionDays, String subscriptionExpired, String expiryDate,
      boolean registration) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onSubscriptionInfo(java.lang.Object)
   */
  @Override
  public final void onSubscriptionInfo(Object subscriptionData) {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onTimeout()
   */
  @Override
  public final void onTimeout() {
  }

  /* (non-Javadoc)
   * @see se.pridatra.core.request.UserManagerDelegate#onWarning(byte, java.lang.Object)
   */
  @Override
  public final void onWarning(byte warningType, Object data) {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    // The dialog is closed first so the error is not shown under a spinning progress dialog.
    super.onRequestError(null, 12, warningType, data);
  }

  @Override
  public final void onDeliveryError(String receipt) {
  }

  @Override
  protected final void onResume() {
    super.onResume();
    // Reclaimed on every resume because onPause gave it away; router is not re-read here, so it
    // still holds the delegate captured in onCreate.
    Core.getInstance().network.setDelegate(this);
    String text = licenseKeyField.getText().toString();
    // The saved key only fills an empty field, so text the user has typed is never overwritten.
    if ("".equals(text)) {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      text = prefs.getString("licenseKeyEditText", "");
      licenseKeyField.setText(text);
    }
  }

  @Override
  protected final void onPause() {
    super.onPause();
    // The screen that comes to the front gets the delegate back.
    Core.getInstance().network.setDelegate(router);
    // Saving in onPause keeps the typed key even if the process is later killed; commit() writes
    // synchronously before onPause returns.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("licenseKeyEditText", licenseKeyField.getText().toString());
    editor.commit();
  }

}
