/*
 * Shows the debug preferences from R.xml.debug_preferences and, when the screen stops, picks
 * ACRA's crash-report sender again from the stored DebugSettings value.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.acra.ACRA;
import org.acra.sender.HttpSender;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.debug.crashreport.ExternalStorageSender;

public class SettingsDebugActivity extends PreferenceActivity {

	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.debug_preferences);
	}
	
	/**
	 * Handle the crash report sender based on the user changing the destination of the crash report files.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// File crash debugging selects ExternalStorageSender; otherwise an HttpSender is built
		// from the method and report type in ACRA's config.
		if( DebugSettings.getInstance( getApplicationContext() ).isFileCrashDebug()) {
			ExternalStorageSender externalSender = new ExternalStorageSender();
			ACRA.getErrorReporter().setReportSender(externalSender);
		} else {
			HttpSender sender = new HttpSender(ACRA.getConfig().httpMethod(), ACRA.getConfig().reportType(), null);
			ACRA.getErrorReporter().setReportSender(sender);
		}
	}
	
	
		
}
