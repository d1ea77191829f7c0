/*
 * Shows a debug screen whose one text view holds the CPU information string from
 * AdUnits.getCpuInfo, but only after BaseActivity's startup check passes.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.cpu.AdUnits;

public class DebugCpuActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When ensureStarted returns false, onCreate stops before any layout is set, so the text
		// view lookup below never runs.
		if (!ensureStarted())
			return;

		setContentView(R.layout.activity_debug_cpu);

		TextView tvCpuInfo = (TextView) findViewById(R.id.cpu_info_display);
		tvCpuInfo.setText(AdUnits.getCpuInfo());
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (finishing || ensureStarted()) {
	
		}
	}
}
