/*
 * Wheel adapter whose items are multiples of a fixed step of 5, shown as text.
 */
package se.pridatra.android.client.report;

import android.content.Context;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

/**
 * Numeric Wheel adapter.
 */
public final class NumericWheelAdapter extends kankan.wheel.widget.a.NumericWheelAdapter {
	private int step = 5;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, int start) {
		super(context, 0, 26);
		setItemResource(start);
		setItemTextResource(R.id.text);
	}

	@Override
	public CharSequence getItemText(int index) {
		// Index 3 shows "15"; indexes outside the item count return null.
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(step * index);
		}
		return null;
	}

}
