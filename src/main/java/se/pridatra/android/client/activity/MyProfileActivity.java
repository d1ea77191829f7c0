/*
 * Shows the user's login details and an editable email address, and saves the email through a
 * profile update server request. Three boolean flags record which dialogs are up.
 * onSaveInstanceState stores them before dismissing the dialogs, onCreate restores them, and
 * populateFields shows those dialogs again. Server answers arrive through ResponseListener.
 * Request 16 fills the login text and email from a Venue, and request 58 shows the server's
 * profile update message. Back can lead to the map screen instead of the previous one, controlled
 * by goToHome.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.Core;
import se.pridatra.model.Venue;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

public class MyProfileActivity extends BaseActivity implements ResponseListener {

	boolean progressDialogShowing = false;
	boolean profileUpdatedDialogShowing = false;
	boolean emailInvalidDialogShowing = false;

	private String profileUpdatedMessage = "";
	private String credentials = null;
	String email = null;

	private AlertDialog profileUpdatedDialog = null;
	private AlertDialog invalidEmailDialog = null;
	ProgressDialog progressDialog = null;

	boolean goToHome = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!ensureStarted())
			return;

		setContentView(R.layout.activity_my_profile);
		setTitle(getString(R.string.MOBILE_SHOP_MY_PROFILE));

		if (savedInstanceState != null) {
			progressDialogShowing = savedInstanceState.getBoolean("ProgressDialogIsUp");
			profileUpdatedDialogShowing = savedInstanceState.getBoolean("ProfileUpdatedDialogIsUp");
			emailInvalidDialogShowing = savedInstanceState.getBoolean("EmailInvalidDialogIsUp");

			profileUpdatedMessage = savedInstanceState.getString("ProfileUpdatedMessage");
			goToHome = savedInstanceState.getBoolean("goToHome");
		}

		// Intent extras are read after the saved state, so the intent's goToHome, false when the
		// extra is absent, replaces the restored value.
		Intent i = getIntent();

		if (i != null) {
			credentials = i.getStringExtra("credentials");
			email = i.getStringExtra("email");
			goToHome = i.getBooleanExtra("goToHome", false);
		}

		// With the makeRequest extra, a handler is created through PurchaseManager with id 1 and
		// runs behind a progress dialog. Its answer is expected to refill the fields.
		if (i != null && i.getBooleanExtra("makeRequest", false)) {
			ServerRequest request = PurchaseManager.createHandler(this, 1, this);
			showProgressDialog(null, Utils.getString(324), request);
		}

		populateFields();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!finishing && !ensureStarted())
			return;
	}

	final void populateFields() {

		TextView loginView = (TextView) findViewById(R.id.login_text);
		if (credentials != null && credentials.trim().length() > 0)
			loginView.setText(credentials);

		final EditText emailText = (EditText) findViewById(R.id.email_edit);
		if (email != null && email.trim().length() > 0)
			emailText.setText(email);
		else
			emailText.setText("");

		// After a restore with the progress flag set, a new profile update is sent with the
		// current text. The earlier request is not reattached.
		if (progressDialogShowing) {
			ServerRequest request = ServerRequest.createProfileUpdate(null, emailText.getText().toString(), this);
			showProgressDialog(null, getString(R.string.GENERAL_UPDATING_PROFILE), request);
		}

		if (profileUpdatedDialogShowing) {
			showProfileUpdatedDialog();
		}

		if (emailInvalidDialogShowing) {
			showInvalidEmailDialog();
		}

		Button saveBtn = (Button) findViewById(R.id.save_button);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// An empty field is accepted and saves an empty email. Any other text must pass
				// Utils.isEmailAddress.
				if (emailText.getText().length() == 0 || Utils.isEmailAddress(emailText.getText().toString())) {
					email = emailText.getText().toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							EditText view = (EditText) findViewById(R.id.email_edit);
							view.setText(email);
						}
					});
					ServerRequest request = ServerRequest.createProfileUpdate(null, emailText.getText().toString(),
							MyProfileActivity.this);
					showProgressDialog(null, getString(R.string.GENERAL_UPDATING_PROFILE), request);
					// The flag is set after the dialog is shown, so onSaveInstanceState records
					// the pending update.
					progressDialogShowing = true;

				} else {
					showInvalidEmailDialog();
					emailInvalidDialogShowing = true;
				}
			}
		};

		saveBtn.setOnClickListener(listener);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("ProgressDialogIsUp", progressDialogShowing);
		outState.putBoolean("ProfileUpdatedDialogIsUp", profileUpdatedDialogShowing);
		outState.putBoolean("EmailInvalidDialogIsUp", emailInvalidDialogShowing);

		outState.putString("ProfileUpdatedMessage", profileUpdatedMessage);

		// The flags are written to the bundle before the dismiss calls clear them, so the restored
		// activity shows the same dialogs again.
		dismissProgressDialog();
		dismissProfileUpdatedDialog();
		dismissInvalidEmailDialog();

		outState.putBoolean("goToHome", goToHome);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onRequestError(ServerRequest source, int requestId, byte eventId, Object data) {
		// The progress dialog and its flag are cleared before the base class handles the error.
		dismissProgressDialog();
		progressDialogShowing = false;
		super.onRequestError(source, requestId, eventId, data);
	}

	public final void showInvalidEmailDialog() {
		invalidEmailDialog = createAlertDialog(null, getString(R.string.INFO_PLEASE_ENTER_A_VALID_EMAIL_ADRESS), R.string.BUTTON_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dismissInvalidEmailDialog();
					}
				});
		// No dialog is shown while finishing, and any Throwable from show is ignored.
		if (!isFinishing()) {
			try {
				invalidEmailDialog.show();
			} catch (Throwable t) {
			}
		}
	}

	public final void showProfileUpdatedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		profileUpdatedDialog = builder.create();
		profileUpdatedDialog.setMessage(profileUpdatedMessage);

		profileUpdatedDialog.setButton(getString(R.string.BUTTON_OK), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dismissProfileUpdatedDialog();
			}
		});

		if (!isFinishing()) {
			try {
				profileUpdatedDialog.show();
			} catch (Throwable t) {
			}
		}
	}

	final void showProgressDialog(String title, String message, final ServerRequest request) {
		progressDialog = showProgressDialog(this, title, message, false, true, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Cancelling the progress dialog also cancels the request and clears the flag, so
				// a restore does not resend it.
				request.cancel();
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialogShowing = false;
			}
		});
	}

	private void dismissProgressDialog() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// The answer on the request's own thread can come before the wait is shown: the wait
			// is closed on the UI thread, after the code that showed it. The flag is cleared now, and
			// what the caller sets after this call is kept.
			progressDialogShowing = false;
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// The flag is saved here so that closing the dialog does not erase a value a
					// caller set after the cross-thread call.
					boolean showing = progressDialogShowing;
					dismissProgressDialog();
					progressDialogShowing = showing;
				}
			});
			return;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialogShowing = false;
	}

	final void dismissProfileUpdatedDialog() {
		if (profileUpdatedDialog != null) {
			profileUpdatedDialog.dismiss();
			profileUpdatedDialog = null;
		}
		profileUpdatedDialogShowing = false;
	}

	final void dismissInvalidEmailDialog() {
		if (invalidEmailDialog != null) {
			invalidEmailDialog.dismiss();
			invalidEmailDialog = null;
		}
		emailInvalidDialogShowing = false;
	}

	@Override
	public final void onResultReceived(ServerRequest source, int requestId, Object data) {
		switch (requestId) {
		// Request 58 carries a String message. It is stored before the dialog is built on the UI
		// thread, so the dialog and the saved state both have it.
		case 58:
			dismissProgressDialog();
			profileUpdatedMessage = (String) data;
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					showProfileUpdatedDialog();
					profileUpdatedDialogShowing = true;
				}
			});
			break;
		// Request 16 carries a Venue. The website goes on its own line, getPhone is shown under
		// the login label, getEmail under the password label, and getNotes becomes the email
		// field. Other request ids are ignored.
		case 16:
			dismissProgressDialog();
			Venue p = (Venue) data;

			StringBuffer loginBuffer = new StringBuffer();

			// The text always starts with the user id from Core's network key number, followed by
			// a blank line.
			loginBuffer.append(getString(R.string.GENERAL_USER_ID) + ": " + Core.getInstance().network.getKeyNumber());
			loginBuffer.append("\n\n");

			if (p.getWebsite() != null && p.getWebsite().length() > 0) {
				loginBuffer.append(p.getWebsite());
				loginBuffer.append("\n");
			}

			if (p.getPhone() != null && p.getPhone().length() > 0) {
				loginBuffer.append(getString(R.string.GENERAL_LOGIN) + ": " + p.getPhone());
				loginBuffer.append("\n");
			}

			if (p.getEmail() != null && p.getEmail().length() > 0) {
				loginBuffer.append(getString(R.string.GENERAL_PASSWORD) + ": " + p.getEmail());
			}

			credentials = loginBuffer.toString();
			email = p.getNotes();
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					populateFields();
				}
			});
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// When goToHome is set, back opens ShowMapActivity through ResultReceiverIntents instead
		// of the default back behaviour.
		if (goToHome) {
			startActivity(ResultReceiverIntents.createIntent(this, ShowMapActivity.class));
		} else {
			super.onBackPressed();
		}
	}

}
