/*
 * Shows general preference checkboxes. Each box is shown or hidden according to language
 * capabilities, the Application.isQnx flag or the premium flag, and is ticked from the current
 * value in UserSettings. One shared OnCheckedChangeListener switches on the view id to write each
 * change back, and it sets settingsChanged, which onPause checks before scheduling a save. Ticking
 * traffic calls confirmAbroadModeOff, which asks before turning demo mode off. If the user
 * declines, the traffic box is reverted, so the traffic box and the abroad-mode box stay coupled
 * through settings.isDemoMode().
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.gps.LanguageInfo;
import se.pridatra.gps.UserSettings;

/**
 * General settings. Edits go straight into the shared UserSettings instance and are persisted once,
 * in onPause.
 */
public class SettingsGeneralActivity extends BaseActivity {

	/**
	 * Taken once when the activity is constructed, so every edit goes to the same instance that
	 * onPause saves.
	 */
	UserSettings settings = UserSettings.getInstance();
	/**
	 * Set by any checkbox change or by the dialog's OK button. It stays false when the user only
	 * looks, and then no save is scheduled.
	 */
	boolean settingsChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		if (!ensureStarted()) {
			return;
		}

		setContentView( R.layout.activity_settings_general );
		setTitle( getString( R.string.SETTINGS_GENERAL_SETTINGS) );

		LanguageInfo languageInfo = UserSettings.getInstance().getLanguage();
		
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.settingsGeneralListView);

		// The backlight spinner gets its options here but is hidden further down, together with
		// its label and header2.
		String[] items = getResources().getStringArray( R.array.backlight_options );
		ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, items );
		spinAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);

		final Spinner spinner = (Spinner) mainLayout.findViewById(R.id.settings_backlight);
		spinner.setAdapter(spinAdapter);

		// The imperial-units box shows only when the language has hasSpellcheck, and the 12-hour
		// clock only with hasHyphenation. A hidden box keeps its default state and is never ticked
		// from settings.
		if (languageInfo.hasSpellcheck) {
			
			((CheckBox) mainLayout.findViewById(R.id.settings_imperial_units)).setChecked(settings.isImperialUnits());
		} else {
			((CheckBox) mainLayout.findViewById(R.id.settings_imperial_units)).setVisibility(View.GONE);
		}
		if (languageInfo.hasHyphenation) {
			((CheckBox) mainLayout.findViewById(R.id.settings_12h_clock)).setChecked(settings.isTime12h());
		} else {
			((CheckBox) mainLayout.findViewById(R.id.settings_12h_clock)).setVisibility(View.GONE);
		}

		// The push-notification box appears only when Application.isQnx is set, and its state is
		// read from isDayMode().
		if (Application.isQnx) {
			((CheckBox) mainLayout.findViewById(R.id.settings_push_notifications)).setChecked(settings.isDayMode());
		} else {
			((CheckBox) mainLayout.findViewById(R.id.settings_push_notifications)).setVisibility(View.GONE);
			((TextView) mainLayout.findViewById(R.id.settings_push_notifications_text)).setVisibility(View.GONE);
		}

		((CheckBox) mainLayout.findViewById(R.id.settings_traffic_improvement)).setChecked(settings.isTrafficEnabled());
		((CheckBox) mainLayout.findViewById(R.id.settings_traffic_improvement)).setEnabled(true);

		if(settings.hasPremium) {
			((CheckBox) mainLayout.findViewById(R.id.settings_abroad_mode)).setChecked(settings.isDemoMode());
		} else {
			((LinearLayout) mainLayout.findViewById(R.id.header1)).setVisibility(View.GONE);
			((CheckBox) mainLayout.findViewById(R.id.settings_abroad_mode)).setVisibility(View.GONE);
			((TextView) mainLayout.findViewById(R.id.settings_abroad_mode_text)).setVisibility(View.GONE);
		}

		((LinearLayout) mainLayout.findViewById(R.id.header2)).setVisibility(View.GONE);

		((Spinner) mainLayout.findViewById(R.id.settings_backlight)).setVisibility(View.GONE);
		((TextView) mainLayout.findViewById(R.id.settings_backlight_text)).setVisibility(View.GONE);

		// Listeners are attached only after every box has its initial state, so the setChecked
		// calls above trigger no writes and do not mark settings as changed.
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				switch(buttonView.getId()) {
				case R.id.settings_imperial_units:
					settings.setImperialUnits(isChecked);
					break;
				case R.id.settings_12h_clock:
					settings.setTime12h(isChecked);
					break;
				case R.id.settings_push_notifications:
					// toggleDayMode flips the flag rather than setting it to isChecked. Push
					// registration then follows the new box state: unticking unregisters and
					// ticking registers.
					settings.toggleDayMode();
					if (!isChecked) {
						Application.unregisterPush(SettingsGeneralActivity.this);
					} else {
						Application.registerPush(SettingsGeneralActivity.this);
					}
					break;
				case R.id.settings_traffic_improvement:
					// The new value is stored before any dialog appears. If the user backs out,
					// the dialog's revert unticks the box, and this listener runs again with false
					// and stores that.
					settings.setTrafficEnabled(isChecked);
					if(isChecked) {
						confirmAbroadModeOff(buttonView);
					}
					break;
				case R.id.settings_abroad_mode:
					// Traffic is refreshed from settings after updateDemoMode(isChecked), since
					// demo mode hides the traffic flag.
					updateDemoMode(isChecked);
					((CheckBox) findViewById(R.id.settings_traffic_improvement)).setChecked(settings.isTrafficEnabled());
					((CheckBox) findViewById(R.id.settings_traffic_improvement)).setEnabled(true);
					break;
				}
				settingsChanged = true;

			}};

			((CheckBox) mainLayout.findViewById(R.id.settings_imperial_units)).setOnCheckedChangeListener(checkListener);
			((CheckBox) mainLayout.findViewById(R.id.settings_12h_clock)).setOnCheckedChangeListener(checkListener);
			((CheckBox) mainLayout.findViewById(R.id.settings_push_notifications)).setOnCheckedChangeListener(checkListener);
			((CheckBox) mainLayout.findViewById(R.id.settings_traffic_improvement)).setOnCheckedChangeListener(checkListener);
			((CheckBox) mainLayout.findViewById(R.id.settings_abroad_mode)).setOnCheckedChangeListener(checkListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if(finishing || !ensureStarted()) {
			return;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The save is deferred to scheduleSave and is requested only when a box changed.
		if(settingsChanged) {
			settings.scheduleSave();
		}
	}

	/**
	 * Does nothing unless demo mode is on, in which case traffic simply stays enabled. Otherwise a
	 * dialog offers Cancel and OK, or can be dismissed. Cancel and dismissal both invert the
	 * traffic box, which runs the listener again.
	 */
	public final void confirmAbroadModeOff(final Object compoundButton) {
		if(settings.isDemoMode()) {
			showChoiceDialog(null, getString( R.string.GENERALSETTINGS_ABROAD_MODE_WILL_BE_TURNED_OFF ), R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					((CompoundButton)compoundButton).setChecked(!((CompoundButton)compoundButton).isChecked());
				}
			}, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK turns demo mode off both in settings and through updateDemoMode(false),
					// then unticks its box. That untick runs the listener and calls
					// updateDemoMode(false) a second time.
					settings.setDemoMode(false);
					updateDemoMode(false);
					((CheckBox) findViewById(R.id.settings_abroad_mode)).setChecked(false);
					// Marks the change for onPause. The following setChecked(true) targets the
					// traffic box that the listener has just ticked, so its state does not change,
					// and CompoundButton notifies only on a change, so no listener runs.
					settingsChanged = true;
					((CompoundButton)compoundButton).setChecked(true);
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((CompoundButton)compoundButton).setChecked(!((CompoundButton)compoundButton).isChecked());
				}
			}).show();
		}

	}
}
