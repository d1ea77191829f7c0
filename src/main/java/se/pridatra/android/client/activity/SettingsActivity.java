/*
 * Builds the top-level settings menu as a list of SettingsItem rows and opens a screen for
 * whichever row is tapped. onCreate fills a CompositeAdapter with rows chosen from flags on the
 * shared UserSettings instance, then attaches a click listener that maps each row's id to an
 * Intent. onResume runs after onCreate and again on every return to this screen. When
 * DebugSettings reports debug mode, it points ACRA's report sender at external storage or HTTP and
 * adds a debug row; otherwise it removes that row. Both lifecycle methods stop early when
 * ensureStarted() fails.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.acra.ACRA;
import org.acra.sender.HttpSender;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.debug.crashreport.ExternalStorageSender;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.gps.LanguageInfo;
import se.pridatra.gps.UserSettings;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;

public class SettingsActivity extends BaseActivity implements ResponseListener {
	
	/**
	 * Holds the rows in display order; clicks read items back by position, and onResume appends or
	 * removes the debug row at the end.
	 */
	CompositeAdapter<RowItem> adapter;

	/**
	 * The debug row currently in the adapter, or null when none was added; kept so onResume can
	 * find and remove that same object.
	 */
	private SettingsItem debugItem = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When ensureStarted() is false the layout is never set, so adapter stays null. onResume bails out on
		// the same check before touching it.
		if (!ensureStarted()) {
			return;
		}
		
		setContentView( R.layout.activity_settings );
		setTitle( getString( R.string.BUTTON_SETTINGS) );
		
		adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_level_1_no_icon);

		final LanguageInfo languageInfo = UserSettings.getInstance().getLanguage();
		
		if( languageInfo.hasSpellcheck || languageInfo.hasHyphenation || UserSettings.getInstance().hasAbAccess ) {
		}

		// Add the General Settings button
		adapter.addItem(new SettingsItem(this, "settings_general_sic", getString( R.string.SETTINGS_GENERAL), 2131231542L));

		if( UserSettings.getInstance().hasSpeedCameras || UserSettings.getInstance().hasSafeLane) {
			// Add the Speed Alerts button
			adapter.addItem(new SettingsItem(this, "settings_speed_alert_sic", getString( R.string.SETTINGS_SPEED_ALERTS), 2131231544L));
		}
		
		if( UserSettings.getInstance().hasTbt ) {
			// Add the Navigation button
			adapter.addItem(new SettingsItem(this, "settings_navigation_sic", getString( R.string.SETTINGS_NAVIGATION), 2131231543L));
		}
		
		// Add the Map button
		adapter.addItem(new SettingsItem(this, "settings_map_sic", getString( R.string.SETTINGS_MAP), 2131231540L));
		
		// Add the GPS button
		adapter.addItem(new SettingsItem(this, "settings_gps_sic", getString( R.string.SETTINGS_GPS), 2131231541L));

		ListView list = (ListView) findViewById(R.id.settingsMenuListView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> list,View view,int position,long pid) {
				SettingsItem item = (SettingsItem)adapter.getItem( position );
				Intent i = null;
				// The row id is narrowed to int and compared with R.string constants and the debug
				// literal; an id with no matching case leaves i null, so the tap does nothing.
				switch( (int)item.getId() )
				{
				case R.string.SETTINGS_GENERAL:
					i = ResultReceiverIntents.createIntent( SettingsActivity.this, SettingsGeneralActivity.class);
					break;
				case R.string.SETTINGS_MAP:
					i = ResultReceiverIntents.createIntent( SettingsActivity.this, SettingsMapActivity.class);
					break;
				case R.string.SETTINGS_GPS:
					// The GPS row leaves the app for the system location-source screen;
					// FLAG_ACTIVITY_NO_HISTORY keeps that screen off the back stack once the user
					// leaves it.
					i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					break;
				case R.string.SETTINGS_SPEED_ALERTS:
					i = ResultReceiverIntents.createIntent(SettingsActivity.this, SettingsSpeedAlertsActivity.class);
					break;
				case R.string.SETTINGS_NAVIGATION:
					i = ResultReceiverIntents.createIntent(SettingsActivity.this, SettingsNavigationActivity.class);
					break;
				// This literal must match the id given to the debug row in onResume.
				case 61231223: // This is the debug settings item
					i = ResultReceiverIntents.createIntent(SettingsActivity.this, SettingsDebugActivity.class);
				default:
					break;
				}
				if( i != null ) {
					// Every screen is started with the same request code, 0.
					startActivityForResult( i, 0 );
				}
			}
		});	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Logged on each start, so coming back from a sub-screen counts as another view.
		FlurryAgent.logEvent("Settings page viewed");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// finishing is also checked, so a screen that is already closing skips the setup below.
		if(finishing || !ensureStarted()) {
			return;
		}
		// The sender choice mirrors SettingsDebugActivity.onStop. File crash debugging routes
		// reports to ExternalStorageSender; otherwise they go to an HttpSender built from ACRA's
		// configured method and report type.
		if( DebugSettings.getInstance( getApplicationContext() ).isDebug()) {
			if (DebugSettings.getInstance( getApplicationContext() ).isFileCrashDebug()) {
				ExternalStorageSender externalSender = new ExternalStorageSender();
				ACRA.getErrorReporter().setReportSender(externalSender);
			} else {
				HttpSender sender = new HttpSender(ACRA.getConfig().httpMethod(), ACRA.getConfig().reportType(), null);
				ACRA.getErrorReporter().setReportSender(sender);
			}
			// Show the debug item
			if( debugItem == null ) {
				debugItem = new SettingsItem(this, "settings_general_sic", "Debug Settings", (long) 61231223);
			}
			// The containsItem check keeps repeated resumes from adding the debug row twice;
			// notifyDataSetChanged makes the list show the change.
			if( !adapter.containsItem( debugItem ) ) {
				adapter.addItem( debugItem );
				adapter.notifyDataSetChanged();
			}
		} else {
			// Leaving debug mode drops the row and clears the field, so entering debug mode again
			// later creates a fresh item.
			if( debugItem != null ) {
				adapter.removeItem( debugItem );
				adapter.notifyDataSetChanged();
				debugItem = null;
			}
		}
		// Forces the list to lay itself out again after its rows may have changed.
		findViewById(R.id.settingsMenuListView).requestLayout();
	}

	@Override
	public final void onResultReceived(final ServerRequest request, final int requestId, final Object arg) {
		
	}

}
