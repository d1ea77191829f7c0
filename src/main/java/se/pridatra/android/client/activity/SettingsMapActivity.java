/*
 * Shows and applies the map settings screen: a spinner that picks one map layer from those the
 * user's settings allow, checkboxes for traffic, favourites, a named destination list and speed
 * cameras, and a row that clears the map cache. Each checkbox change is written to UserSettings at
 * once by a shared listener. The spinner choice is only read by applySettings, which onPause runs
 * when settingsChanged is set. Clearing the cache goes through handler messages 3 then 0, and the
 * wait dialog is closed by onResultReceived or onLoaded, which also refreshes the shown cache
 * size. listName comes from the intent extras and survives recreation through the saved state.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.hybrid.HybridMap;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.MapCache;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.Utils;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

public class SettingsMapActivity extends BaseActivity implements prirotor.map.MapLoadListener, ResponseListener {
   
   private int mapMode = -1;

   LinearLayout layout;
   ProgressDialog progressDialog;

   String listName;

   /**
    * Set by every checkbox change, by any spinner selection and by an accepted demo-mode dialog;
    * onPause calls applySettings only while it is true, and nothing shown here sets it back to
    * false.
    */
   boolean settingsChanged = false;

   /**
    * Message codes: 3 asks the user to confirm clearing the cache, 0 starts the clear and shows
    * the wait dialog, and 2 applies settings at once; the confirm dialog's OK button posts 0, so a
    * clear always runs after message 3.
    */
   Handler handler = new Handler() {

      @Override
      public final void handleMessage(Message m) {
         switch (m.what) {
            case 2:
               applySettings();
               break;
            case 3:
               showChoiceDialog(getString(R.string.INFO_CLEAR_MAP_CACHE), getString(R.string.INFO_CLEAR_MAP_CACHE), R.string.BUTTON_CANCEL,
                     null, R.string.BUTTON_OK, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           handler.sendEmptyMessage(0);
                        }
                     }).show();
               break;
            case 0:
               // The clear starts before progressDialog is assigned on the next line, which is why
               // the reply handling in onResultReceived checks it for null.
               MapCache.clearMatching(SettingsMapActivity.this, null);
               progressDialog = showProgressDialog(SettingsMapActivity.this, null, getString(R.string.GENERAL_PLEASE_WAIT));
               break;
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // All view setup, listeners and the cache-size text depend on ensureStarted returning true;
      // otherwise the content view is never set.
      if (ensureStarted()) {

         setContentView(R.layout.activity_settings_map);
         setTitle(R.string.SETTINGS_MAP_SETTINGS);

         layout = (LinearLayout) findViewById(R.id.settingsMapView);
         ArrayAdapter adapter;
         UserSettings appSettings = UserSettings.getInstance();

         Spinner s = (Spinner) layout.findViewById(R.id.settings_hybrid_choice);
         // Entries are added in a fixed order, and later lookups find positions by the entry's
         // text, so the order only matters for the default selection at position 0.
         adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
         adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
         s.setAdapter(adapter);

         // When none of the three layer features is present, the label and spinner are hidden and
         // the adapter stays empty; applySettings handles this case first, without reading the
         // spinner.
         if (!appSettings.hasHbrd && !appSettings.hasFeatureFour && !appSettings.hasFeatureEight) {
            findViewById(R.id.settings_hybrid_maps_text).setVisibility(View.GONE);

            findViewById(R.id.settings_hybrid_choice).setVisibility(View.GONE);
         }
         else {
            // This entry is always first whenever any layer feature exists, so it is what position
            // 0 and the final else in applySettings stand for.
            adapter.add(Utils.getString(913));

            if (HybridMap.getInstance().hasData()) {
               adapter.add(Utils.getString(912));
            }
            if (appSettings.hasFeatureFour)
               adapter.add(Utils.getString(734));
            if (appSettings.hasFeatureEight)
               adapter.add(Utils.getString(736));

            adapter.notifyDataSetChanged();


            // Layer Spinner
            if (s.getAdapter().getCount() < 2) {
               s.setSelection(0);
               s.setEnabled(false);
            }
            else {
               s.setEnabled(true);
               // These checks run in order and each later match overrides the selection, so a
               // recentLimit of 1 or 3 wins over an enabled hybrid map.
               if (HybridSettings.isEnabled()) {
                  s.setSelection(adapter.getPosition(Utils.getString(912)));
               }
               if (appSettings.recentLimit == 1) {
                  AppServices.logger.log("mapdev: terrain pos: " + adapter.getPosition(Utils.getString(734)));
                  s.setSelection(adapter.getPosition(Utils.getString(734)));
               }
               if (appSettings.recentLimit == 3) {
                  s.setSelection(adapter.getPosition(Utils.getString(736)));
               }

            }
         }

         // While a route exists the layer choice is locked, even if the branch above enabled it.
         if (Core.getInstance().navigator.getRoute() != null) {
            s.setEnabled(false);
         }

         if (appSettings.hasTurnInstructions) {
            int primaryThreshold = appSettings.getPrimaryThreshold();
            appSettings.getSecondaryThreshold();

            // 65535 means traffic is shown
            ((CheckBox) layout.findViewById(R.id.settings_show_traffic)).setChecked(primaryThreshold == 65535 ? true : false);
            ((CheckBox) layout.findViewById(R.id.settings_show_traffic)).setOnCheckedChangeListener(createCheckedListener());
         }
         else {
            ((CheckBox) layout.findViewById(R.id.settings_show_traffic)).setVisibility(View.GONE);
         }

         ((CheckBox) layout.findViewById(R.id.settings_show_favourites)).setChecked(appSettings.speedAlerts);
         ((CheckBox) layout.findViewById(R.id.settings_show_favourites)).setOnCheckedChangeListener(createCheckedListener());

         // Extras are read only on the first creation; after recreation the value written by
         // onSaveInstanceState is used instead.
         Bundle b = null;
         if (savedInstanceState == null) {
            b = getIntent().getExtras();
         }
         else {
            b = savedInstanceState;
         }

         if (b != null) {
            listName = b.getString("listName");
         }

         ((CheckBox) layout.findViewById(R.id.settings_show_destination_list)).setChecked(NavigationGLEngine.routeActive);
         ((CheckBox) layout.findViewById(R.id.settings_show_destination_list)).setVisibility(View.GONE);
         // The destination-list box stays hidden and gets no listener unless a list name was
         // passed in.
         if (listName != null) {
            ((CheckBox) layout.findViewById(R.id.settings_show_destination_list)).setText(listName);
            ((CheckBox) layout.findViewById(R.id.settings_show_destination_list)).setOnCheckedChangeListener(createCheckedListener());
            ((CheckBox) layout.findViewById(R.id.settings_show_destination_list)).setVisibility(View.VISIBLE);
         }

         if (appSettings.hasSpeedCameras) {
            ((CheckBox) layout.findViewById(R.id.settings_show_speed_cameras)).setChecked(appSettings.isSpeedAlertsEnabled());
            ((CheckBox) layout.findViewById(R.id.settings_show_speed_cameras)).setOnCheckedChangeListener(createCheckedListener());
         }
         else {
            ((CheckBox) layout.findViewById(R.id.settings_show_speed_cameras)).setVisibility(View.GONE);
         }

         ((LinearLayout) layout.findViewById(R.id.settings_clear_map_cache)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               handler.sendEmptyMessage(3);
            }
         });

         // Either shows the cache size on the clear row or hides the row when the cache is empty
         // or absent.
         updateCacheSize();
      }
   }

   @Override
   protected void onResume() {
      super.onResume();

      if (!finishing) {
         if (!ensureStarted()) {
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();

      // onCreate assigns layout only when ensureStarted succeeds, so it is looked up again here.
      if (layout == null) {
         layout = (LinearLayout) findViewById(R.id.settingsMapView);
      }

      Spinner s = (Spinner) layout.findViewById(R.id.settings_hybrid_choice);
      // The listener is attached after onCreate has set the initial selection; a Spinner usually
      // reports that initial selection once laid out, which also sets settingsChanged.
      s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            settingsChanged = true;
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
   }

   /**
    * Each call builds a new listener that routes by the button's view id, so one listener type
    * serves all four checkboxes.
    */
   private CompoundButton.OnCheckedChangeListener createCheckedListener() {
      return new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            UserSettings appSettings = UserSettings.getInstance();
            switch (button.getId()) {
               case R.id.settings_show_traffic:
                  // Traffic on stores 65535 and off stores 0, and the secondary threshold is reset
                  // to 0 either way.
                  appSettings.setPrimaryThreshold(((CheckBox) layout.findViewById(R.id.settings_show_traffic)).isChecked() ? 65535
                        : 0);
                  appSettings.setSecondaryThreshold(0);
                  // Only turning a box on asks about demo mode; the dialog's revert unchecks the
                  // box, which re-enters this listener with false and does not prompt again.
                  if (isChecked) {
                     confirmAbroadMode(button);
                  }
                  break;
               case R.id.settings_show_favourites:
                  // Written straight to the field, not through a setter.
                  appSettings.speedAlerts = isChecked;
                  break;
               case R.id.settings_show_speed_cameras:
                  appSettings.setSpeedAlertsEnabled(isChecked);
                  if (isChecked) {
                     confirmAbroadMode(button);
                  }
                  break;
               case R.id.settings_show_destination_list:
                  // This is a static flag, so it is shared with every other user of
                  // NavigationGLEngine.
                  NavigationGLEngine.routeActive = isChecked;
                  break;
            }
            // setChecked calls from confirmAbroadMode fire this listener too, so they also mark
            // settings as changed.
            settingsChanged = true;
         }
      };
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putString("listName", listName);
   }

   /**
    * Converts bytes to megabytes and truncates to one decimal: 3,500,000 bytes is about 3.337,
    * shown as "3.3", and 52,428 bytes is 0.05, raised to the 0.1 floor.
    */
   void updateCacheSize() {
      TextView tvCache = (TextView) ((LinearLayout) layout.findViewById(R.id.settings_clear_map_cache)).findViewById(R.id.mapCacheButtonText);

      if (MapCache.getInstance() != null && MapCache.getCacheSize() > 0) {
         double mb = (double) MapCache.getCacheSize() / (1024 * 1024);
         String cacheSize = Double.toString(mb < 0.1 ? 0.1 : mb);

         // Keeps one digit after the point by cutting the string, so the value is truncated, not
         // rounded.
         if (cacheSize.indexOf(".") != -1) {
            cacheSize = cacheSize.substring(0, cacheSize.indexOf(".") + 2);
         }

         SpannableString s = new SpannableString(getString(R.string.MAPSETTINGS_CLEAR_MAP_CACHE) + " (" + cacheSize + " "
               + getString(R.string.GENERAL_MEGABYTE) + ")");
         s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
         tvCache.setText(s);
      }
      else {
         ((LinearLayout) layout.findViewById(R.id.settings_clear_map_cache)).setVisibility(View.GONE);
      }
   }

   /**
    * Only acts in demo mode, where turning on traffic or speed cameras asks to leave it. Cancel,
    * back or touching outside flips the box back. OK turns demo mode off, reloads every checkbox
    * from the settings and leaves the triggering box checked.
    */
   public void confirmAbroadMode(Object checkbox) {
      if (UserSettings.getInstance().isDemoMode()) {
         showChoiceDialog(null, getString(R.string.GENERALSETTINGS_ABROAD_MODE_WILL_BE_TURNED_OFF), R.string.BUTTON_CANCEL,
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     ((CompoundButton) checkbox).setChecked(!((CompoundButton) checkbox).isChecked());
                  }
               }, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // Demo mode is switched off in the settings and on screen before the boxes
                     // are reloaded, so they show the values that apply outside demo mode.
                     UserSettings.getInstance().setDemoMode(false);
                     updateDemoMode(false);
                     settingsChanged = true;
                     UserSettings appSettings = UserSettings.getInstance();
                     if (appSettings.hasTurnInstructions) {
                        int primaryThreshold = appSettings.getPrimaryThreshold();
                        appSettings.getSecondaryThreshold();

                        ((CheckBox) layout.findViewById(R.id.settings_show_traffic)).setChecked((primaryThreshold == 65535));
                     }

                     ((CheckBox) layout.findViewById(R.id.settings_show_favourites)).setChecked(appSettings.speedAlerts);
                     ((CheckBox) layout.findViewById(R.id.settings_show_destination_list)).setChecked(NavigationGLEngine.routeActive);
                     if (listName != null) {
                        ((CheckBox) layout.findViewById(R.id.settings_show_destination_list)).setText(listName);
                     }

                     if (appSettings.hasSpeedCameras) {
                        ((CheckBox) layout.findViewById(R.id.settings_show_speed_cameras)).setChecked(appSettings.isSpeedAlertsEnabled());
                     }

                     ((CompoundButton) checkbox).setChecked(true);
                  }
               }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     ((CompoundButton) checkbox).setChecked(!((CompoundButton) checkbox).isChecked());
                  }
               }).show();
      }
   }
   
   @Override
   public void onResultReceived(ServerRequest serverRequest, int requestId, Object response) {
      // Request 67 is the cache-clear reply; the wait's close and the size update are posted to
      // the UI thread because this callback comes from the clearing thread, which can answer
      // before the handler shows the wait.
      if (requestId == 67) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (progressDialog != null) {
                  progressDialog.dismiss();
               }
               updateCacheSize();
            }
         });
      }
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Settings are applied when leaving the screen, not on each spinner change.
      if (settingsChanged) {
         applySettings();
      }
   }

   /**
    * Maps the spinner's text, compared ignoring case, to settings: 734 sets recentLimit to 1, 736
    * sets it to 3, 912 sets 0 with the hybrid map on, and anything else sets 0 with it off.
    * canUseService is read before and after the hybrid flag changes to detect a switch of online
    * state.
    */
   void applySettings() {
      UserSettings appSettings = UserSettings.getInstance();

      // Hybrid map
      final boolean boolWasUsingOnline = Utils.canUseService();

      // Despite its name this becomes the hybrid-enabled flag passed to HybridSettings.setEnabled.
      boolean valChanged = true;

      // No extra map layers available
      if (!appSettings.hasHbrd && !appSettings.hasFeatureFour && !appSettings.hasFeatureEight) {
         Core.getInstance().preferences.recentLimit = 0;
         valChanged = false;
      }
      else if (((String) ((Spinner) layout.findViewById(R.id.settings_hybrid_choice)).getSelectedItem()).compareToIgnoreCase(Utils.getString(734)) == 0) {
         Core.getInstance().preferences.recentLimit = 1;
         valChanged = false;
      }
      else if (((String) ((Spinner) layout.findViewById(R.id.settings_hybrid_choice)).getSelectedItem()).compareToIgnoreCase(Utils.getString(736)) == 0) {
         Core.getInstance().preferences.recentLimit = 3;
         valChanged = false;
      }
      else if (((String) ((Spinner) layout.findViewById(R.id.settings_hybrid_choice)).getSelectedItem()).compareToIgnoreCase(Utils.getString(912)) == 0) {
         Core.getInstance().preferences.recentLimit = 0;
         valChanged = true;
      }
      else {
         Core.getInstance().preferences.recentLimit = 0;
         valChanged = false;
      }

      HybridSettings.setEnabled(valChanged);

      // True only when online service was usable before the change and is not now, which makes an
      // active navigation refresh its route.
      final boolean doRecalc = boolWasUsingOnline && !Utils.canUseService();

      if (Core.getInstance().navigator.isActive() && doRecalc) {
         Core.getInstance().navigator.refresh();
      }
      else if (!boolWasUsingOnline && Utils.canUseService()) {
         // Wait for hybrid module to be ready
         HybridMap.getInstance().waitUntilReady(3000);
      }

      // Saving is scheduled whichever branch ran, including when only checkboxes changed.
      appSettings.scheduleSave();
   }

   @Override
   public void onError(Exception exception) {
   }

   /**
    * A finished map load also closes the cache-clear wait dialog, if one was shown.
    */
   @Override
   public void onLoaded(prirotor.map.GeoMap map) {
      if (progressDialog != null) {
         progressDialog.dismiss();
      }
   }
}
