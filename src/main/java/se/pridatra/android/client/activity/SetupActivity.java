/*
 * Runs a first-run setup flow as a small state machine. A short state field, from -1 to 8, selects
 * which views updateView puts on screen. Button clicks, event codes from handleEvent and the
 * public show and result methods move the flow between steps. Requests go out through
 * Core.getInstance().network, and most answers arrive through methods that post the state change
 * to the UI thread and then redraw. Dialog visibility and the collected EULA, error and activation
 * data are kept in fields and saved in onSaveInstanceState, so onCreate can restore the step,
 * re-issue that step's request and reopen any dialog that was showing.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.debug.DebugManager;
import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.core.request.UserManager;
import se.pridatra.util.Utils;

public class SetupActivity extends BaseActivity {
    /**
     * Set only when the SMS activation step starts; onDestroy unregisters it if it is set.
     */
    SmsFailReceiver smsReceiver;
    /**
     * Current setup step: updateView draws -1 as the error screen and 0 to 8 as the steps, and any
     * other value leaves setup_layout empty apart from a pending exit dialog.
     */
    short state = 0;
    /**
     * Mirrors the EULA checkbox; updateView uses it as the default enabled state of the continue
     * button, and it is saved across recreation.
     */
    boolean eulaChecked = false;
    /**
     * Each of these three flags is set when its dialog is shown and cleared by the dialog's
     * button, so a dialog open at recreation time is shown again by updateView.
     */
    boolean readEulaDialogUp;
    boolean exitDialogUp;
    boolean noConnectionDialogUp;
    /**
     * Asks the success screen to show the no-connection dialog exactly once; set when event 135
     * arrives during the account check.
     */
    boolean oneShotNoConnection;
    /**
     * Stored by onActivationResult; when non-null, accepting the EULA leads to the SMS activation
     * step 4 instead of the account check 7.
     */
    String activationData;
    /**
     * Text for the error screen; when null or blank, that screen picks a network or service
     * message instead.
     */
    String errorMessage;
    String eulaText;
    /**
     * Taken from the launching intent; when present, the done button starts it instead of the map
     * screen.
     */
    Intent overrideIntent;
    AlertDialog eulaDialog;
    AlertDialog exitDialog;
    AlertDialog noConnectionDialog;

    public SetupActivity() {
        this.readEulaDialogUp = false;
        this.exitDialogUp = false;
        this.noConnectionDialogUp = false;
        this.oneShotNoConnection = false;
        this.activationData = null;
        this.errorMessage = null;
        this.eulaText = "";
        this.overrideIntent = null;
        this.eulaDialog = null;
        this.exitDialog = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        short cachedState = 0;
        super.onCreate(savedInstanceState);
        // When ensureStarted returns false, nothing below runs and no content view is set.
        if (this.ensureStarted()) {
            if (savedInstanceState != null) {
                // Step 0 is never written to the bundle, and getShort returns 0 for a missing key,
                // so a saved step 0 restores as 0.
                this.state = savedInstanceState.getShort("State");
                if (this.state == 0) {
                    Core.getInstance().network.clearPending();
                    Core.getInstance().network.sendStatus();
                } else if (this.state == 1 && this.eulaText == "") {
                    Core.getInstance().network.clearPending();
                    Core.getInstance().network.requestUpdate();
                } else if (this.state == 7) {
                    Core.getInstance().network.clearPending();
                    if (Application.isQnx) {
                        final String serial = Build.SERIAL;
                        final UserManager network = Core.getInstance().network;
                        UserManager.showMessage(serial);
                    } else {
                        Core.getInstance().network.reportError();
                    }
                } else if (this.state == 5) {
                    Core.getInstance().network.clearPending();
                }
                // Only steps above 1 read the remaining fields back. For -1, 0 and 1 they keep
                // their constructor values, so a restored error screen has no errorMessage and
                // shows a network or service message instead.
                if (this.state > 1) {
                    this.eulaChecked = savedInstanceState.getBoolean("EULABoxChecked");
                    this.eulaText = savedInstanceState.getString("EULA");
                    this.errorMessage = savedInstanceState.getString("ErrorMessage");
                    this.readEulaDialogUp = savedInstanceState.getBoolean("ReadEULADialogIsUp", this.readEulaDialogUp);
                    this.exitDialogUp = savedInstanceState.getBoolean("ExitDialogIsUp", this.exitDialogUp);
                    this.noConnectionDialogUp = savedInstanceState.getBoolean("NoConnectionDialogIsUp", this.noConnectionDialogUp);
                    this.oneShotNoConnection = savedInstanceState.getBoolean("OneShotNoConnection", this.oneShotNoConnection);
                    this.activationData = savedInstanceState.getString("ActivationData");
                }
                // Step 2 was waiting for the EULA; if the restored text is blank, the request is
                // made again.
                if (this.state == 2 && this.eulaText.trim().length() == 0) {
                    Core.getInstance().network.clearPending();
                    Core.getInstance().network.sendEulaRequest();
                }
            } else {
                final Intent intent = this.getIntent();
                // Without an intent, cachedState is 0, so the flow starts at the status check.
                this.state = ((intent != null) ? intent.getShortExtra("state", (short)0) : cachedState);
                this.overrideIntent = (Intent)((intent != null) ? intent.getParcelableExtra("overrideIntent") : null);
                Core.getInstance().network.clearPending();
                // Step 2 asks for the EULA, and step 4 sends nothing because it waits for the
                // continue button; every other step starts with a status request.
                if (this.state == 2) {
                    Core.getInstance().network.sendEulaRequest();
                }
                else if (this.state != 4) {
                    Core.getInstance().network.sendStatus();
                }
            }
            this.updateView();
            this.setTitle(R.string.GENERAL_WELCOME);
        }
    }

    /**
     * Puts the flow back at step 0 on the UI thread and starts it over with a fresh status
     * request.
     */
    public final void resetToStart() {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SetupActivity.this.state = 0;
                Core.getInstance().network.clearPending();
                Core.getInstance().network.sendStatus();
                SetupActivity.this.updateView();
            }
        });
    }

    /**
     * Reacts to two event codes; the state test runs on the calling thread while each change is
     * posted to the UI thread. Code 134 in step 1 only clears pending requests and redraws, and in
     * step 7 it advances to 8. Code 135 in step 1 moves to the error screen, and in step 7 it
     * advances to 8 with the one-shot no-connection flag set. Any other code, or any other step,
     * changes nothing.
     */
    public final void handleEvent(final short code) {
        switch (code) {
            case 134: {
                // Runs for code 134 in every step, before the step checks.
                if (DebugManager.isDebugModeEnabled()) {
                    DebugSettings.getInstance(this.getApplicationContext()).setDebug(true);
                    DebugSettings.getInstance(this.getApplicationContext()).setAcraDisabled(false);
                }
                if (this.state == 1) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Core.getInstance().network.clearPending();
                            SetupActivity.this.updateView();
                        }
                    });
                    return;
                }
                if (this.state == 7) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            SetupActivity.this.oneShotNoConnection = false;
                            // Incrementing from 7 gives 8, the success screen; the flag is cleared
                            // so no dialog appears there.
                            ++SetupActivity.this.state;
                            SetupActivity.this.updateView();
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
            case 135: {
                if (this.state == 1) {
                    // Like the other branches this changes state and view through runOnUiThread.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            SetupActivity.this.state = -1;
                            SetupActivity.this.updateView();
                        }
                    });
                }
                else if (this.state == 7) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            SetupActivity.this.oneShotNoConnection = true;
                            // Reaching 8 with this flag set makes updateView show the
                            // no-connection dialog once and then clear the flag.
                            ++SetupActivity.this.state;
                            SetupActivity.this.updateView();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Omitting step 0 has no effect because the restore reads a missing key as 0.
        if (this.state != 0) {
            outState.putShort("State", this.state);
        }
        outState.putBoolean("EULABoxChecked", this.eulaChecked);
        if (this.eulaText != null) {
            outState.putString("EULA", this.eulaText);
        }
        if (this.errorMessage != null) {
            outState.putString("ErrorMessage", this.errorMessage);
        }
        if (this.activationData != null) {
            outState.putString("ActivationData", this.activationData);
        }
        outState.putBoolean("ReadEULADialogIsUp", this.readEulaDialogUp);
        outState.putBoolean("ExitDialogIsUp", this.exitDialogUp);
        outState.putBoolean("OneShotNoConnection", this.oneShotNoConnection);
        outState.putBoolean("NoConnectionDialogIsUp", this.noConnectionDialogUp);
        if (this.eulaDialog != null) {
            this.eulaDialog.dismiss();
        }
        if (this.exitDialog != null) {
            this.exitDialog.dismiss();
        }
        if (this.noConnectionDialog != null) {
            this.noConnectionDialog.dismiss();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the layout afresh on every call and wires both buttons. Child views are looked up
     * before setupLayout.removeAllViews so the ones the current step needs can be added back. Each
     * call therefore fully replaces the previous screen, and a state change appears only after
     * this runs.
     */
    final void updateView() {
        this.setContentView(R.layout.activity_setup);
        this.setTitle(R.string.GENERAL_WELCOME);
        final RelativeLayout setupLayout = (RelativeLayout)this.findViewById(R.id.setup_layout);
        final Button continueButton = (Button)this.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // On step 3, continuing stores eulaAccepted and schedules a save, then
                // activationData picks the next step. For example, with activationData null the
                // flow goes to 7, which triggers the account check below.
                if (SetupActivity.this.state == 3) {
                    UserSettings.getInstance().eulaAccepted = true;
                    UserSettings.getInstance().scheduleSave();
                    if (SetupActivity.this.activationData != null) {
                        SetupActivity.this.state = 4;
                    }
                    else {
                        SetupActivity.this.state = 7;
                    }
                }
                else if (SetupActivity.this.state == 4) {
                    // On step 4, SmsFailReceiver, built with this activity, is registered for the
                    // FAILED_SEND_SMS broadcast before the activation SMS is sent; step 5 is then
                    // shown while the flow waits.
                    final IntentFilter filter = new IntentFilter("FAILED_SEND_SMS");
                    SetupActivity.this.smsReceiver = new SmsFailReceiver(SetupActivity.this);
                    SetupActivity.this.registerReceiver(SetupActivity.this.smsReceiver, filter);
                    Core.getInstance().network.clearPending();
                    Core.getInstance().network.sendActivationSms(false);
                    SetupActivity.this.state = 5;
                }
                else {
                    // Any other step goes straight to the account check.
                    SetupActivity.this.state = 7;
                }
                SetupActivity.this.updateView();
                // The view is redrawn first, so step 7 is on screen before the account check
                // request goes out.
                if (SetupActivity.this.state == 7) {
                    if (Application.isQnx) {
                        final String serial = Build.SERIAL;
                        final UserManager network = Core.getInstance().network;
                        UserManager.showMessage(serial);
                    }
                    else {
                        Core.getInstance().network.reportError();
                    }
                }
            }
        });
        ((Button)this.findViewById(R.id.doneButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Starts the override intent with an added flag if one was given; otherwise the
                // map screen is started for a result with request code 0 through
                // ResultReceiverIntents.
                if (SetupActivity.this.overrideIntent != null) {
                    SetupActivity.this.overrideIntent.addFlags(67108864);
                    SetupActivity.this.startActivity(SetupActivity.this.overrideIntent);
                }
                else {
                    final Intent initIntent = ResultReceiverIntents.createIntent(SetupActivity.this, ShowMapActivity.class);
                    SetupActivity.this.startActivityForResult(initIntent, 0);
                }
            }
        });
        final LinearLayout registerProfileLayout = (LinearLayout)this.findViewById(R.id.registerProfileButton);
        final TextView registerProfileText = (TextView)this.findViewById(R.id.registerProfileButtonText);
        final LinearLayout readLayout = (LinearLayout)this.findViewById(R.id.readButton);
        final TextView readText = (TextView)this.findViewById(R.id.readButtonText);
        final ProgressBar progress = (ProgressBar)this.findViewById(R.id.eula_progress_bar);
        final CheckBox eulaCheck = (CheckBox)this.findViewById(R.id.eula_check);
        final TextView eulaTextView = (TextView)this.findViewById(R.id.eulaText);
        final ScrollView successScroll = (ScrollView)this.findViewById(R.id.successful_text_scroll);
        final RelativeLayout doneLayout = (RelativeLayout)this.findViewById(R.id.doneLayout);
        final RelativeLayout bottomBar = (RelativeLayout)this.findViewById(R.id.layout_bottom_bar);
        final ScrollView eulaImageScroll = (ScrollView)this.findViewById(R.id.setup_eula_image_scroll);
        setupLayout.removeAllViews();
        // This is only the default; steps 4, 5, 6 and 7 then force the button on or off.
        if (this.eulaChecked) {
            continueButton.setEnabled(true);
        }
        else {
            continueButton.setEnabled(false);
        }
        switch (this.state) {
            default: {
                break;
            }
            case 4: {
                // Step 4 shows a message formatted with the configured app name and enables
                // continue whatever the checkbox says, since pressing it sends the activation SMS.
                setupLayout.addView(eulaTextView);
                continueButton.setEnabled(true);
                eulaTextView.setText(Utils.formatMessage(772, Core.getInstance().settings.getString("configAppName")));
                setupLayout.addView(bottomBar);
                break;
            }
            // Steps 0, 1 and 2 share one layout: a progress bar, a waiting text and the bottom
            // bar.
            case 1: {
                setupLayout.addView(progress);
                setupLayout.addView(eulaTextView);
                setupLayout.addView(bottomBar);
                eulaTextView.setText(this.getString(R.string.ACTIVATION_REGISTERING_LICENSE_PLEASE_WAIT) + "...");
                break;
            }
            case 2: {
                setupLayout.addView(progress);
                setupLayout.addView(eulaTextView);
                setupLayout.addView(bottomBar);
                eulaTextView.setText(this.getString(R.string.ACTIVATION_RETRIEVING_END_USER_AGREEMENT_PLEASE_WAIT) + "...");
                break;
            }
            case 0: {
                setupLayout.addView(progress);
                setupLayout.addView(eulaTextView);
                setupLayout.addView(bottomBar);
                eulaTextView.setText(this.getString(R.string.ACTIVATION_CHECKING_INTERNET_SETTINGS_PLEASE_WAIT) + "...");
                break;
            }
            case 3: {
                // Step 3 shows the EULA scroll, the acceptance checkbox and a link that opens the
                // full text in a dialog.
                setupLayout.addView(eulaImageScroll);
                eulaImageScroll.post(new Runnable() {
                    @Override
                    public final void run() {
                        // 130 is View.FOCUS_DOWN: scroll to the bottom
                        eulaImageScroll.fullScroll(130);
                    }
                });
                // The checkbox updates both eulaChecked and the button, so the button is right now
                // and after the next redraw.
                eulaCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        if (((CheckBox)v).isChecked()) {
                            SetupActivity.this.eulaChecked = true;
                            continueButton.setEnabled(true);
                        }
                        else {
                            SetupActivity.this.eulaChecked = false;
                            continueButton.setEnabled(false);
                        }
                    }
                });
                // Underlines the existing label text so it reads as a link.
                final SpannableString content = new SpannableString(readText.getText());
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                readText.setText(content);
                readLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        SetupActivity.this.showEulaDialog();
                    }
                });
                setupLayout.addView(bottomBar);
                // Reopens the EULA dialog if it was showing when the activity was recreated.
                if (this.readEulaDialogUp) {
                    this.showEulaDialog();
                }
                break;
            }
            case 5: {
                setupLayout.addView(progress);
                setupLayout.addView(eulaTextView);
                setupLayout.addView(bottomBar);
                // Step 5 waits for the SMS activation result with continue disabled.
                continueButton.setEnabled(false);
                eulaTextView.setText(this.getString(R.string.ACTIVATION_IN_PROGRESS_PLEASE_WAIT) + "...");
                break;
            }
            case 6: {
                // Step 6, set by showSmsFailed, shows the failure text with continue disabled.
                setupLayout.addView(eulaTextView);
                continueButton.setEnabled(false);
                eulaTextView.setText(R.string.GENERAL_FAILED_TO_SEND_SMS);
                setupLayout.addView(bottomBar);
                break;
            }
            case -1: {
                // The message is chosen in this order: a non-blank errorMessage, then a network
                // failure text when ClientUtils reports no network, then a service-unavailable
                // text.
                setupLayout.addView(eulaTextView);
                if (this.errorMessage != null && this.errorMessage.trim().length() > 0) {
                    eulaTextView.setText(this.errorMessage);
                    setupLayout.addView(bottomBar);
                }
                else if (!ClientUtils.isNetworkAvailable(this)) {
                    eulaTextView.setText(R.string.INFO_NETWORK_COMMUNICATION_FAILURE);
                    setupLayout.addView(bottomBar);
                }
                else {
                    eulaTextView.setText(this.getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE));
                    setupLayout.addView(bottomBar);
                }
                break;
            }
            case 7: {
                // Step 7 waits for the account check; handleEvent moves it on to 8.
                setupLayout.addView(progress);
                setupLayout.addView(eulaTextView);
                continueButton.setEnabled(false);
                eulaTextView.setText(this.getString(R.string.ACTIVATION_YOUR_ACCOUNT_WILL_NOW_BE_CHECKED));
                setupLayout.addView(bottomBar);
                break;
            }
            case 8: {
                // Step 8 uses the header text from the network, or a default string resource when
                // that is null. The text is split into a title and a body and shown with a profile
                // link and the done button.
                final TextView successfulText = (TextView)successScroll.findViewById(R.id.successfulText);
                final TextView successfulTitle = (TextView)successScroll.findViewById(R.id.successfulTitle);
                setupLayout.addView(successScroll);
                String headerText;
                if (Core.getInstance().network.getHeaderText() != null) {
                    headerText = Core.getInstance().network.getHeaderText();
                }
                else {
                    headerText = this.getString(R.string.ACTIVATION_SETUP_SUCCESSFUL);
                }
                // The first sentence becomes the title, the rest the body text
                String title = "";
                // For "Setup done. Enjoy." the dot is at index 10, giving the title "Setup done"
                // and the body " Enjoy." with its leading space. For "Done." the length 5 is not
                // above 6, so the body becomes empty. With no dot, or a dot at index 0, the title
                // stays empty and the whole text becomes the body.
                final int dotIndex = headerText.indexOf(".");
                if (dotIndex > 0) {
                    title = headerText.substring(0, dotIndex);
                    if (headerText.length() > dotIndex + 2) {
                        headerText = headerText.substring(dotIndex + 1);
                    }
                    else {
                        headerText = "";
                    }
                }
                successfulTitle.setText(title);
                successfulText.setText(headerText);
                final SpannableString content2 = new SpannableString(registerProfileText.getText());
                content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
                registerProfileText.setText(content2);
                setupLayout.addView(registerProfileLayout);
                registerProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        SetupActivity.this.openProfile();
                    }
                });
                setupLayout.addView(doneLayout);
                // The one-shot flag is cleared after showing so later redraws do not repeat it,
                // whereas noConnectionDialogUp brings the dialog back until OK is pressed.
                if (this.oneShotNoConnection) {
                    this.showNoConnectionDialog();
                    this.oneShotNoConnection = false;
                }
                else if (this.noConnectionDialogUp) {
                    this.showNoConnectionDialog();
                }
                break;
            }
        }
        // Checked after the switch so a pending exit dialog reappears over any step.
        if (this.exitDialogUp) {
            this.showExitDialog();
        }
    }

    /**
     * Starts MyProfileActivity with makeRequest and goToHome set to true, plus an added intent
     * flag.
     */
    protected final void openProfile() {
        final Intent myProfileIntent = new Intent(this, MyProfileActivity.class);
        myProfileIntent.putExtra("makeRequest", true);
        myProfileIntent.putExtra("goToHome", true);
        myProfileIntent.addFlags(1073741824);
        this.startActivity(myProfileIntent);
    }

    /**
     * The flag is set before showing, so recreation while the dialog is open brings it back, and
     * OK clears it. Showing is skipped while finishing, and any Throwable from show() is
     * swallowed.
     */
    private void showNoConnectionDialog() {
        this.noConnectionDialogUp = true;
        this.noConnectionDialog = this.createAlertDialog(null, this.getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE), R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                SetupActivity.this.noConnectionDialogUp = false;
                SetupActivity.this.noConnectionDialog.cancel();
            }
        });
        if (!this.isFinishing()) {
            try {
                this.noConnectionDialog.show();
            }
            catch (Throwable t) {}
        }
    }

    /**
     * Shows the stored eulaText in a dialog, with the same flag handling and guarded show as the
     * no-connection dialog.
     */
    public final void showEulaDialog() {
        this.readEulaDialogUp = true;
        this.eulaDialog = this.createAlertDialog(this.getString(R.string.ACTIVATION_EULA), this.eulaText, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                SetupActivity.this.readEulaDialogUp = false;
                SetupActivity.this.eulaDialog.cancel();
            }
        });
        if (!this.isFinishing()) {
            try {
                this.eulaDialog.show();
            }
            catch (Throwable t) {}
        }
    }

    /**
     * Cancel clears the flag. Exit sends the whole task to the background when this activity is
     * not the task root, and finishes the activity when it is.
     */
    private void showExitDialog() {
        this.exitDialogUp = true;
        this.exitDialog = this.showChoiceDialog(null, this.getString(R.string.INFO_DO_YOU_WISH_TO_EXIT), R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                SetupActivity.this.exitDialogUp = false;
                SetupActivity.this.exitDialog.cancel();
            }
        }, R.string.GENERAL_EXIT, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                if (!SetupActivity.this.isTaskRoot()) {
                    SetupActivity.this.moveTaskToBack(true);
                }
                else {
                    SetupActivity.this.finish();
                }
            }
        });
        try {
            if (!this.isFinishing()) {
                this.exitDialog.show();
            }
        }
        catch (Exception e) {
            Log.d("SetupActivity", "Unable to show exit dialog.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.smsReceiver != null) {
            this.unregisterReceiver(this.smsReceiver);
        }
        if (this.exitDialog != null) {
            this.exitDialog.dismiss();
        }
    }

    /**
     * Enters step 1 and redraws before requesting an update.
     */
    public final void showRegistering() {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SetupActivity.this.state = 1;
                SetupActivity.this.updateView();
                Core.getInstance().network.requestUpdate();
            }
        });
    }

    /**
     * Stores both values and picks the next step: a EULA not yet accepted gives 3, accepted with
     * data gives 4, and accepted without data gives 7. Reaching 7 this way only redraws and sends
     * no account check request.
     */
    public final void onActivationResult(final String eula, final String data) {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SetupActivity.this.activationData = data;
                SetupActivity.this.eulaText = eula;
                int newState;
                if (!UserSettings.getInstance().eulaAccepted) {
                    newState = 3;
                }
                else if (data != null) {
                    newState = 4;
                }
                else {
                    newState = 7;
                }
                SetupActivity.this.state = (short)newState;
                SetupActivity.this.updateView();
            }
        });
    }

    /**
     * Moves to step 6, where continue stays disabled.
     */
    public final void showSmsFailed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SetupActivity.this.state = 6;
                SetupActivity.this.updateView();
            }
        });
    }

    /**
     * Enters step 7 and sends the same account check request as the continue button.
     */
    public final void showAccountCheck() {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SetupActivity.this.state = 7;
                SetupActivity.this.updateView();
                if (Application.isQnx) {
                    final String serial = Build.SERIAL;
                    final UserManager network = Core.getInstance().network;
                    UserManager.showMessage(serial);
                }
                else {
                    Core.getInstance().network.reportError();
                }
            }
        });
    }

    /**
     * A null text keeps the previous errorMessage, so an earlier message is shown again.
     */
    public final void showErrorMessage(final String text) {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (text != null) {
                    SetupActivity.this.errorMessage = text;
                }
                SetupActivity.this.state = -1;
                SetupActivity.this.updateView();
            }
        });
    }

    /**
     * Unlike showErrorMessage, this overwrites errorMessage even with null, and a null makes the
     * error screen fall back to the network or service message.
     */
    public final void showError(final String text) {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SetupActivity.this.errorMessage = text;
                SetupActivity.this.state = -1;
                SetupActivity.this.updateView();
            }
        });
    }

    /**
     * Jumps to step 3 with the given text without touching activationData, so accepting leads to
     * step 4 only if activationData was set earlier.
     */
    public final void showEulaText(final String text) {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SetupActivity.this.eulaText = text;
                SetupActivity.this.state = 3;
                SetupActivity.this.updateView();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (this.state != 8) {
            this.showExitDialog();
        }
    }
}
