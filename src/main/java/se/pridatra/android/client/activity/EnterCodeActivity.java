/*
 * Shows a screen where the user types an extension code for an Entry held in ObjectStash, titled
 * from the entry's first option. The stash key comes from the saved state or, failing that, from
 * the intent. On submit, the text is normalised. A 20-character code goes to the network core's
 * handleKeyResponse, other non-empty text goes out as an upgrade request with this activity as
 * listener, and empty text fails at once. Replies may come on request threads through
 * onResultReceived, onRequestError, onCodeResult and onRegistrationValid. These share
 * progressDialog and errorDialog, close the wait and put their dialogs on the UI thread.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.ActivityEventRouter;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.model.Entry;
import se.pridatra.model.MapMarker;
import se.pridatra.util.Utils;

public class EnterCodeActivity extends BaseActivity implements
        ResponseListener {

    private static final String TAG = "EnterCodeActivity";
    private ProgressDialog progressDialog;
    private Entry proposals = null;
    private MapMarker proposal = null;
    AlertDialog errorDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_enter_code);
        setTitle(getString(R.string.BUTTON_ENTER_EXTENSION_CODE));

        Intent intent = getIntent();

        // -1 marks "no saved key"; a key from the saved state wins over the intent so a recreated
        // screen uses the entry stored again in onSaveInstanceState.
        int proposalKey = -1;
        if (savedInstanceState != null) {
            proposalKey = savedInstanceState.getInt("Proposal", -1);
        }

        Integer dataKey = null;
        if (intent != null && proposalKey == -1) {
            // A missing extra yields key 0.
            dataKey = intent.getIntExtra(ObjectStash.dataPackage, 0);
            proposalKey = dataKey.intValue();
        }
        proposals = (Entry) ObjectStash.fetch(proposalKey);

        // The first option of the entry is taken as the marker, so the entry must hold at least
        // one option and it must be a MapMarker.
        proposal = (MapMarker) proposals.getOptions().get(0);
        // A description that is null, empty or only whitespace falls back to the group's name as
        // the title.
        if (proposal.description != null && !proposal.description.trim().equals("")) {
            setTitle(proposal.description);
        } else {
            setTitle(proposals.group.getName());
        }

        TextView descriptionText = (TextView) findViewById(R.id.descriptionText);
        // The marker's url field is what the description text view shows.
        descriptionText.setText(proposal.url);
        Button submitList = (Button) findViewById(R.id.submitButton);
        submitList.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                submitCode();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finishing || ensureStarted()) {
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The entry is put back into the stash and its new key saved under "Proposal", the same
        // key onCreate reads on recreation.
        outState.putInt("Proposal", ObjectStash.store(proposals));
        // Open dialogs are closed here; neither the error nor the wait dialog is rebuilt from the
        // bundle.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        dismissProgress();

        super.onSaveInstanceState(outState);
    }

    /**
     * The title argument is not used; a null title is passed on.
     */
    private void showProgress(String title, String message) {
        progressDialog = showProgressDialog(this,
                                                              null, message, false, false,
                                                              null);
    }

    public final void dismissProgress() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The answer on the request's own thread can come before submitCode shows the wait:
            // the wait is closed on the UI thread, after the code that showed it.
            runOnUiThread(new Runnable() {
                public final void run() {
                    dismissProgress();
                }
            });
            return;
        }
        // The null check and reset let repeated calls from several reply paths pass without
        // effect.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public final void showMessage(String message) {
        showDialog((String) null, message);
    }

    public final void showDialog(String title, final String message) {

        FavouritesManager.getInstance().getRequest(true, false);

        // Callers include request threads, so the dialog is built and shown on the UI thread after
        // any wait is closed.
        runOnUiThread(new Runnable() {
            public final void run() {
                dismissProgress();

                // Without a title, the extend button's text serves as the dialog title.
                if (title != null) {
                    errorDialog = createAlertDialog(title, message, R.string.BUTTON_OK);
                } else {
                    errorDialog = createAlertDialog(getString(R.string.BUTTON_EXTEND),
                                                    message, R.string.BUTTON_OK);
                }
                errorDialog.show();
            }
        });
    }

    /**
     * A null result is reported as a wrong code; any other result only closes the wait.
     */
    public final void onCodeResult(Object svarsVal) {
        dismissProgress();

        final Object result = svarsVal;

        runOnUiThread(new Runnable() {
            public final void run() {
                if (result == null) {
                    errorDialog = createAlertDialog(getString(R.string.BUTTON_EXTEND),
                                                    getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE), R.string.BUTTON_OK);
                    errorDialog.show();
                }
            }
        });
    }

    protected final void submitCode() {
        // Whitespace is trimmed, then formatting is stripped before the length test below.
        String extensionPassword = ClientUtils.stripFormatting(((EditText) findViewById(R.id.enterCodeField)).getText().toString().trim());

        // group a 20 character code into blocks of five
        if (extensionPassword.length() == 20) {
            // For example "ABCDEFGHIJKLMNOPQRST" becomes "ABCDE FGHIJ KLMNO PQRST", 23 characters,
            // within the buffer's 25.
            extensionPassword = new StringBuffer(25).append(
                    extensionPassword.substring(0, 5)).append(' ').append(
                    extensionPassword.substring(5, 10)).append(' ').append(
                    extensionPassword.substring(10, 15)).append(' ').append(
                    extensionPassword.substring(15, 20)).toString();
        }

        // The length is measured on the text stripped again, while the upgrade request below is
        // sent the grouped form.
        String strippedPassword = ClientUtils.stripFormatting(extensionPassword);
        int length = strippedPassword.length();
        ActivityEventRouter eventRouter = (ActivityEventRouter) Core.getInstance().network.getDelegate();

        // The router must point at this activity before either request is sent, so that the
        // replies reach onResultReceived and onRequestError here.
        eventRouter.setActivity(this);
        // A 20-character code is handed to the network core in stripped form, with the wait shown
        // first; other codes get the wait after the request is created, which dismissProgress's
        // posting to the UI thread allows for.
        if (length == 20) {
            showProgress(null, Utils.getString(324));
            Core.getInstance().network.handleKeyResponse(strippedPassword);
        } else if (length > 0) {
            ServerRequest.createUpgradeRequest(extensionPassword, this, null);
            showProgress(null, Utils.getString(324));
        } else {
            // Empty input shows the wrong-code message without sending anything.
            errorDialog = createAlertDialog(null, getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE), R.string.BUTTON_OK);
            errorDialog.show();
        }
    }

    @Override
    public final void onResultReceived(ServerRequest serverRequest, int eventType, Object data) {
        // Only event 19 is handled; its data is either a String or an array whose first element is
        // the message text, and other events are ignored.
        switch (eventType) {
            case 19:
                if (data instanceof Object[]) {
                    Object[] messageWithTimeout = (Object[]) data;
                    showDialog((String) null, (String) messageWithTimeout[0]);
                } else if (data instanceof String) {
                    showDialog((String) null, (String) data);
                } else {
                    Log.e(TAG, "Unknown type of data " + data);
                }
                break;
        }
    }

    @Override
    public final void onRequestError(ServerRequest request, int eventType, byte value, Object data) {
        dismissProgress();
        // An error byte of 'E' is shown as the wrong-code message; any other value goes to the
        // base handling.
        if (value == (byte) 'E') {
            runOnUiThread(new Runnable() {
                public final void run() {
                    showInfoDialog(null, getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE));
                }
            });
        } else {
            super.onRequestError(request, eventType, value, data);
        }
    }

    /**
     * Closes the wait and reports that the registration is valid.
     */
    public final void onRegistrationValid() {
        dismissProgress();
        showInfoDialog(null, getString(R.string.INFO_SETUP_PANEL_VALID_REG_INFO));
    }
}
