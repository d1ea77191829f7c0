/*
 * Lets the user connect the NmeaGpsDriver singleton to a TCP GPS source by IP address and port,
 * and disconnect it again. onCreate fills the address fields from DebugSettings and fills the
 * status text and button label from the driver's current ConnectionState. The button calls
 * toggleConnection, which connects or disconnects depending on that state and then disables the
 * button. While the screen is in the foreground, a GpsStatusReceiver listens for the THREAD_STATUS
 * broadcast; onResume registers it and onPause unregisters it.
 */
package se.pridatra.android.client.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.gps.ConnectionState;
import se.pridatra.android.client.gps.NmeaGpsDriver;

public class SettingsGPSActivity extends BaseActivity {
	private static final String TAG = "SettingsGPSActivity";

	/**
	 * Non-null only between an onResume that got past its guard and the next onPause.
	 */
	private GpsStatusReceiver statusReceiver = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!ensureStarted()) {
        	return;
        }
        
        String ipAddress = DebugSettings.getInstance( getApplicationContext() ).getIpAddress();
    	int port = DebugSettings.getInstance( getApplicationContext() ).getPort();
        
		setContentView(R.layout.activity_settings_gps);
		
		EditText editText = (EditText)findViewById(R.id.ipAddress);
        editText.setText(ipAddress);
        editText = (EditText)findViewById(R.id.port);
        editText.setText(Integer.toString(port));
        TextView statusText = (TextView)findViewById(R.id.statusText);
        statusText.setText(getConnectionStateName());
        
        Button connectButton = (Button)findViewById(R.id.connectButton);
        connectButton.setText(getConnectButtonLabel());
        connectButton.setEnabled(true);
        connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleConnection();
			}});
    }
    
    /**
     * Both fields are trimmed before use. Integer.parseInt throws on an empty or non-numeric port
     * such as "80a". That exception, like any failure from connect, is caught, logged and shown in
     * a toast, and the button stays enabled.
     */
    protected final void toggleConnection() {
    	LinearLayout mainLayout = (LinearLayout) findViewById(R.id.settingsGeneralListView);
        if( NmeaGpsDriver.getInstance().getStatus() == ConnectionState.DISCONNECTED){
        	Log.v(TAG, "Connecting to TCP GPS");
        	try {
				EditText editText = (EditText)mainLayout.findViewById(R.id.ipAddress);
				String ipAddress = editText.getText().toString().trim();
				editText = (EditText)mainLayout.findViewById(R.id.port);
				int port = Integer.parseInt(editText.getText().toString().trim());
				NmeaGpsDriver.getInstance().connect(ipAddress, port);
				Button connectButton = (Button)findViewById(R.id.connectButton);
				connectButton.setEnabled(false);
				// Address and port are stored only after connect returns without throwing, so a
				// failed attempt keeps the previously stored values.
				DebugSettings.getInstance( getApplicationContext() ).setIpAddress(ipAddress);
				DebugSettings.getInstance( getApplicationContext() ).setPort(port);
			} catch (Throwable arg) {
				Log.e(TAG, "Failed to connect to server", arg);
				Toast.makeText(this, "Failed to connect: " + arg.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
        } else {
        	Log.v(TAG, "Disconnecting from TCP GPS");
        	Button connectButton = (Button)findViewById(R.id.connectButton);
			connectButton.setEnabled(false);
			NmeaGpsDriver.getInstance().disconnect();
        }
    }

	@Override
    protected void onResume() {
        super.onResume();
        if( finishing || !ensureStarted()) {
        	return;
        }
        // The driver is given the application context rather than this activity, whose lifetime is
        // shorter.
        NmeaGpsDriver.getInstance().setContext(this.getApplicationContext());
        statusReceiver = new GpsStatusReceiver(this);
    	registerReceiver(statusReceiver, new IntentFilter("se.pridatra.android.client.THREAD_STATUS"));
	}


	/**
	 * Static, and reads only the driver singleton; for example, the DISCONNECTED state becomes the
	 * text "DISCONNECTED" through the enum's name().
	 */
	static String getConnectionStateName() {
		return NmeaGpsDriver.getInstance().getStatus().name();
	}

	
	static String getConnectButtonLabel() {
		if (NmeaGpsDriver.getInstance().getStatus() == ConnectionState.DISCONNECTED) {
			return "Connect to GPS simulator";
		} else {
			return "Disconnect from GPS simulator";
		}
	}


    @Override
    protected void onPause() {
    	super.onPause();
    	// The null check covers an onResume that returned early and registered nothing, since
    	// Android throws IllegalArgumentException when unregistering an unknown receiver. Clearing
    	// the field keeps a later onPause from unregistering twice.
    	if (statusReceiver != null) {
    		unregisterReceiver(statusReceiver);
    		statusReceiver = null;
    	}
    }
    
}
