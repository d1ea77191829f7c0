/*
 * Shows a fixed layout, with no data binding or event handling of its own.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

public class DriveReportActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payd_profile);
	}
}
