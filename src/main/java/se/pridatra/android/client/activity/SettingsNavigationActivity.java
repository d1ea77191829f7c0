/*
 * Builds the navigation settings screen from the shared UserSettings singleton and writes each
 * change back to it as the user edits. onCreate fills the route-type and audio spinners and the
 * checkboxes from settings, hides the rows this screen does not show, then attaches listeners that
 * copy each new value into settings and set settingsChanged. A route-type change on an active
 * route first asks whether to recalculate through the Navigation instance taken from Core. Turning
 * on voice, TTS or junction views while demo mode is active goes through onOptionToggled's
 * confirmation dialog. onPause schedules a save only when something changed.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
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

import se.pridatra.gps.Core;
import se.pridatra.gps.Navigation;
import se.pridatra.gps.UserSettings;
import se.pridatra.route.guide.Route;

public class SettingsNavigationActivity extends BaseActivity {

	/**
	 * Root of the settings rows; the listeners look up child views through it after onCreate
	 * returns.
	 */
	LinearLayout listLayout;
	UserSettings settings = UserSettings.getInstance();
	/**
	 * Navigator from Core, used to read the current route and to request a recalculation in the
	 * new mode.
	 */
	Navigation routeController;
	/**
	 * Index of the route mode last accepted; the Cancel button of the recalculation dialog selects
	 * it again to undo the user's pick.
	 */
	int routeModeIndex = -1;
	/**
	 * Set by every listener and never cleared, so once any value changes, each later onPause
	 * schedules a save.
	 */
	boolean settingsChanged = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When ensureStarted fails, setup stops here and none of the fields or views below are
		// initialised.
		if (!ensureStarted())
			return;

		setContentView(R.layout.activity_settings_navigation);
		setTitle(getString(R.string.SETTINGS_NAVIGATION_SETTINGS));

		listLayout = (LinearLayout) findViewById(R.id.settingsNavigationListView);

		//Route Type
		routeController = Core.getInstance().navigator;
		String[] routeModes = getResources().getStringArray(R.array.navigation_options);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routeModes);
		dataAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);

		Spinner spinner = (Spinner) listLayout.findViewById(R.id.settings_routeType);
		// The route-type spinner and its header are hidden, but the spinner still gets an adapter,
		// a selection and a listener below.
		spinner.setVisibility(View.GONE);
		listLayout.findViewById(R.id.header_routeType).setVisibility(View.GONE);
		spinner.setAdapter(dataAdapter); 
		// The saved route mode is matched to a spinner entry by its display text, so the array
		// labels must equal Route.getKindName output exactly; if none matches,
		// routeModeIndex stays -1 and the spinner keeps its default selection.
		String currentRouteMode = Route.getKindName(settings.volume);
		routeModes = getResources().getStringArray(R.array.navigation_options);

		int s = routeModes.length;
		for (int i = 0; i < s; i++) {
			if (routeModes[i].equals(currentRouteMode)) {
				spinner.setSelection(i);
				routeModeIndex = i;
				break;
			}
		}

		((CheckBox)listLayout.findViewById(R.id.settings_automatic_nightmode)).setChecked(settings.voiceGuidance);
		findViewById(R.id.settings_automatic_nightmode).setVisibility(View.GONE);
		
		((CheckBox)listLayout.findViewById(R.id.settings_save_trips)).setChecked(settings.routeAvoidHighways);
		
		((TextView) listLayout.findViewById(R.id.settings_manageTrips)).setText(R.string.NAVIGATIONSETTINGS_VIEW_AND_MANAGE_YOUR_TRIPS_UNDER_MORE);

		// Without turn instructions the box is disabled rather than hidden, and it keeps its
		// layout default.
		if (settings.hasTurnInstructions)
			((CheckBox)listLayout.findViewById(R.id.settings_traffic_along_routes)).setChecked(settings.isVoiceEnabled());
		else 
			((CheckBox)listLayout.findViewById(R.id.settings_traffic_along_routes)).setEnabled(false);
		
		// TTS needs both the feature flag and support in the selected language; otherwise the box
		// and its label are removed.
		if (settings.hasTts && settings.getLanguage().ttsSupported)
		{
			((CheckBox)listLayout.findViewById(R.id.settings_tts)).setChecked(settings.isTtsEnabled());
			((TextView)listLayout.findViewById(R.id.text_tts)).setVisibility(View.VISIBLE);
			
		}
		else
		{
			((CheckBox)listLayout.findViewById(R.id.settings_tts)).setVisibility(View.GONE);
			((TextView)listLayout.findViewById(R.id.text_tts)).setVisibility(View.GONE);
		}
		
		if (settings.hasJavaVideo)
			((CheckBox)listLayout.findViewById(R.id.settings_show_junction_views)).setChecked(settings.isCompassEnabled());
		else 
			((CheckBox)listLayout.findViewById(R.id.settings_show_junction_views)).setEnabled(false);

		((CheckBox)listLayout.findViewById(R.id.settings_show_3d_map)).setChecked(settings.showRoadNames);
		listLayout.findViewById(R.id.settings_show_3d_map).setVisibility(View.GONE);
		((CheckBox)listLayout.findViewById(R.id.settings_show_street_names)).setChecked(settings.showPoi);
		
		// 5200 means POIs are shown, 5100 that they are hidden
		((CheckBox)listLayout.findViewById(R.id.settings_show_pois)).setChecked(settings.mapTileSize == 5200);
		
		((CheckBox)listLayout.findViewById(R.id.settings_show_current_speed)).setVisibility(View.GONE);
		
		String[] audioOptions = getResources().getStringArray(R.array.navigation_sound_options);
		ArrayAdapter<String> audioAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, audioOptions);
		audioAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
		Spinner audioOptionsChoice = (Spinner) listLayout.findViewById(R.id.settings_navigation_audio);
		audioOptionsChoice.setAdapter(audioAdapter);
		
		// The audio spinner's two entries map onto the routeAvoidTolls boolean: true selects
		// position 1, false selects position 0.
		int uSelection = settings.routeAvoidTolls ? 1 : 0;
		audioOptionsChoice.setSelection(uSelection );

		// One listener serves every checkbox and tells them apart by view id. Three boxes call
		// onOptionToggled only when they are switched on. Their setter runs first, so a cancelled
		// demo-mode dialog has to undo the change by toggling the box back.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch (buttonView.getId()) {

				case R.id.settings_automatic_nightmode:
					settings.voiceGuidance = isChecked;
					break;
					
				case R.id.settings_traffic_along_routes:
					settings.setVoiceEnabled(isChecked);
					if (isChecked)
						onOptionToggled(buttonView);
					break;
					
				case R.id.settings_tts:
					settings.setTtsEnabled(isChecked);
					if (isChecked)
						onOptionToggled(buttonView);
					break;
					
				case R.id.settings_show_3d_map:
					settings.showRoadNames = isChecked;
					break;
					
				case R.id.settings_save_trips:
					settings.routeAvoidHighways = isChecked;
					break;
					
				case R.id.settings_show_junction_views:
					settings.setCompassEnabled(isChecked);
					if (isChecked)
						onOptionToggled(buttonView);
					break;
					
				case R.id.settings_show_street_names:
					settings.showPoi = isChecked;
					break;
					
				case R.id.settings_show_pois:
					settings.mapTileSize = isChecked ? 5200 : 5100;
					break;
				}

				settingsChanged = true;
			}
		};

		// Only direct CheckBox children of listLayout get the listener; a checkbox nested inside
		// another layout would not be wired up.
		for(int i=0;i < listLayout.getChildCount(); i++ ) {

			View v = listLayout.getChildAt(i);
			if (v instanceof CheckBox) {
				((CheckBox)v).setOnCheckedChangeListener(listener);
			}
		}

		((Spinner) listLayout.findViewById(R.id.settings_routeType)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

				// Maps the selected label back to a route kind by testing kinds -1 through 9 in
				// order and taking the first whose Route.getKindName matches. If none matches,
				// routeType stays 0. For example, a label equal to getKindName(2) gives routeType
				// 2.
				String newMode = (String)(((Spinner) listLayout.findViewById(R.id.settings_routeType)).getSelectedItem());
				int routeType = 0;
				for (int i=-1; i<10; i++) {
					if(Route.getKindName(i).equals(newMode)) {
						routeType = i;
						break;
					}
				}

				final int modeIndex = routeType;

				// The recalculation prompt appears only if the mode differs from the accepted one,
				// a route exists, the stored mode is not -1 and no calculation is already running.
				// In every other case the new mode is stored at once.
				if (modeIndex != routeModeIndex && routeController.getRoute() != null && settings.volume != -1 && !routeController.isCalculating()) {

					DialogInterface.OnClickListener onNegativeListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Spinner) listLayout.findViewById(R.id.settings_routeType)).setSelection(routeModeIndex);
						}
					};

					DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The route is read again because it may have changed while the dialog
							// was open. The new request reuses the current route's segments,
							// finished flag and reversed flag with the new mode.
							if (routeController.getRoute() != null) {
								Route route = routeController.getRoute();
								routeController.createRouteRequest(null, route.getSegments(), modeIndex, true, route, route.finished, false, route.reversed, 0, false);
							}
							
							// The new mode is stored even when the route has disappeared in the
							// meantime and no request was made.
							settings.volume = modeIndex;
							routeModeIndex = modeIndex;
							settingsChanged = true;
						}
					};

					// Title and prompt use the same string.
					String prompt = getString(R.string.INFO_ROUTE_MODE_CHANGED_RECALCULATE);	
					String title = getString(R.string.INFO_ROUTE_MODE_CHANGED_RECALCULATE);						
					showChoiceDialog(title, prompt, R.string.BUTTON_NO, onNegativeListener, R.string.BUTTON_YES, onPositiveListener).show();
				} else {
					settings.volume = modeIndex;
					routeModeIndex = modeIndex;
					settingsChanged = true;
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		((Spinner) listLayout.findViewById(R.id.settings_navigation_audio)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Position 1 stores true and any other position stores false.
				settings.routeAvoidTolls = (position == 1);
				settingsChanged = true;
				
				// Choosing position 0 shows the TTS box again only if TTS is available. Position 1
				// hides the box and unchecks it, and that uncheck fires the checkbox listener,
				// which stores TTS as disabled. The text_tts label is not changed here.
				if (position == 0 && settings.hasTts && settings.getLanguage().ttsSupported)
					((CheckBox)listLayout.findViewById(R.id.settings_tts)).setVisibility(View.VISIBLE);
				else if (position == 1)
				{
					((CheckBox)listLayout.findViewById(R.id.settings_tts)).setVisibility(View.GONE);
					((CheckBox)listLayout.findViewById(R.id.settings_tts)).setChecked(false);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks startup on every resume unless the activity is already finishing.
		if (!finishing && !ensureStarted())
			return;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (settingsChanged) {
			settings.scheduleSave();
		}
	}
	
	/**
	 * Called only after one of the three boxes has been switched on. In demo mode the user must
	 * agree to leave demo mode, or the switch is reverted. Outside demo mode, only the traffic box
	 * has an extra effect: it resets the route's traffic cost.
	 */
	public final void onOptionToggled(final CompoundButton button) {
		if (settings.isDemoMode()) 
		{
			showChoiceDialog(null, getString(R.string.GENERALSETTINGS_ABROAD_MODE_WILL_BE_TURNED_OFF),R.string.BUTTON_CANCEL, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel, and dismissing the dialog in onCancel below, flip the box
							// back; the listener then fires with false and stores the setting as
							// off.
							button.setChecked(!button.isChecked());
						} }, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								settings.setDemoMode(false);
								updateDemoMode(false);
								settingsChanged = true;
								
								// After demo mode is turned off, the three feature boxes are
								// reloaded from settings before the confirmed box is set on again.
								if (settings.hasTurnInstructions)
									((CheckBox)listLayout.findViewById(R.id.settings_traffic_along_routes)).setChecked(settings.isVoiceEnabled());
								if (settings.hasJavaVideo)
									((CheckBox)listLayout.findViewById(R.id.settings_show_junction_views)).setChecked(settings.isCompassEnabled());
								if (settings.hasTts && settings.getLanguage().ttsSupported)
									((CheckBox)listLayout.findViewById(R.id.settings_tts)).setChecked(settings.isTtsEnabled());	
								
								button.setChecked(true);
								
								if (button.getId() == R.id.settings_traffic_along_routes)
									resetTrafficCost();
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								button.setChecked(!button.isChecked());
							}
						}).show();
		}
		else 
		{
			if (button.getId() == R.id.settings_traffic_along_routes && button.isChecked())
				resetTrafficCost();
		}
	}
	
	/*
	 * Zeroes the traffic info value of the current route, if there is one
	 */
	protected final void resetTrafficCost() { 
		// Every link of the chain is null-checked, so this does nothing when there is no
		// navigator, no route or no guidance.
		if (routeController != null && routeController.getRoute() != null && routeController.getRoute().getGuidance() != null)
			routeController.getRoute().getGuidance().loadedAt = 0L;
	}
}
