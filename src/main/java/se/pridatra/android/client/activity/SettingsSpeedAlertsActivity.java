/*
 * Builds the speed-alert settings screen from the shared UserSettings singleton: speed-camera
 * warnings, a choice of alert mode and the speed above the limit at which alerts fire. Each
 * section is hidden when its feature flag is off. Listeners copy each choice into settings and set
 * settingsChanged, and onBackPressed schedules a save only then. The threshold spinner lists "at
 * speed limit" followed by one entry per value of the unit array, so its position is stored as the
 * index into that list.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.gps.UserSettings;

public class SettingsSpeedAlertsActivity extends BaseActivity {

	/**
	 * Both arrays have six entries so the stored threshold index means the same position in either
	 * unit system: index 2 in the list is "+ 10" km/h or "+ 6" mph.
	 */
	public static int[] kmhAlertValues = {5, 10, 15, 20, 25, 30};
	public static int[] mphAlertValues = {3, 6, 9, 12, 15, 18};
	UserSettings settings = UserSettings.getInstance();
	boolean settingsChanged = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!ensureStarted())
			return;

		setContentView(R.layout.activity_settings_speedalerts);
		setTitle(getString(R.string.SETTINGS_SPEED_ALERTS));

		LinearLayout listLayout = (LinearLayout) findViewById(R.id.settingsSpeedAlertsListView);

		//Speed alert level
		Spinner alertLevelSpinner = (Spinner) listLayout.findViewById(R.id.settings_speed_alerts);
		String[] speedalert_options = getResources().getStringArray(R.array.speedalert_options);
		ArrayAdapter<String> alertLevelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, speedalert_options);
		alertLevelAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
		alertLevelSpinner.setAdapter(alertLevelAdapter);

		((Spinner) listLayout.findViewById(R.id.settings_speed_alerts)).setSelection(settings.cacheLevel);

		if (!settings.hasSpeedCameras) {
			((LinearLayout) listLayout.findViewById(R.id.header2)).setVisibility(View.GONE);
			((CheckBox)listLayout.findViewById(R.id.settings_speed_camera_warnings)).setVisibility(View.GONE);
			((TextView)listLayout.findViewById(R.id.speed_camera_info_text)).setVisibility(View.GONE);
		} else {
			((CheckBox)listLayout.findViewById(R.id.settings_speed_camera_warnings)).setChecked(settings.isSpeedCameraWarning());
		}
		
		// Without safe-lane support the whole alert section is hidden and the threshold spinner
		// gets no adapter or selection, though its listener is still attached below.
		if (!settings.hasSafeLane) {
			((LinearLayout) listLayout.findViewById(R.id.header1)).setVisibility(View.GONE);
			((TextView) listLayout.findViewById(R.id.alerts_with_text)).setVisibility(View.GONE);
			((Spinner) listLayout.findViewById(R.id.settings_speed_alerts)).setVisibility(View.GONE);
			((TextView) listLayout.findViewById(R.id.alerts_at_text)).setVisibility(View.GONE);
			((Spinner) listLayout.findViewById(R.id.settings_speed_values)).setVisibility(View.GONE);
		} else {
			//Speed values
			Spinner speedValuesSpinner = (Spinner) listLayout.findViewById(R.id.settings_speed_values);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			dataAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
			// Entry 0 is the at-limit choice, so entry k (k at least 1) means arr[k-1] above the
			// limit; the spinner has seven entries in all.
			dataAdapter.add(getString(R.string.GENERALSETTINGS_AT_SPEEDLIMIT));
			
			String units = "";
			
			int[] arr = null;
			
			if(settings.isImperialUnits()) {
				arr = mphAlertValues;
				units = getString(R.string.UNIT_MPH);			
			} else {
				arr = kmhAlertValues;
				units = getString(R.string.UNIT_KMH);		
			}

			for (int aa: arr) {
				dataAdapter.add("+ " + aa + " " + units);
			}

			speedValuesSpinner.setAdapter(dataAdapter);

			((Spinner) listLayout.findViewById(R.id.settings_speed_values)).setSelection(settings.cacheMode);
		}
		
		((CheckBox)listLayout.findViewById(R.id.settings_speed_camera_warnings)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setSpeedCameraWarning(isChecked);
				settingsChanged = true;
			}
		});
		
		((Spinner) listLayout.findViewById(R.id.settings_speed_alerts)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				settings.cacheLevel = position;

				settingsChanged = true;
				
				// Alert level 0 hides the threshold row and its label; any other level shows them.
				if (position == 0) {
					((TextView) findViewById(R.id.alerts_at_text)).setVisibility(View.GONE);
					((Spinner) findViewById(R.id.settings_speed_values)).setVisibility(View.GONE);
				} else {
					((TextView) findViewById(R.id.alerts_at_text)).setVisibility(View.VISIBLE);
					((Spinner) findViewById(R.id.settings_speed_values)).setVisibility(View.VISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		

		((Spinner) listLayout.findViewById(R.id.settings_speed_values)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				settings.cacheMode = position;

				settingsChanged = true;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!finishing && !ensureStarted())
			return;
	}
	
	/**
	 * Settings are saved only when leaving with the back button, and only if a listener set
	 * settingsChanged.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		if (settingsChanged) {
			settings.scheduleSave();
		}
	}

}
