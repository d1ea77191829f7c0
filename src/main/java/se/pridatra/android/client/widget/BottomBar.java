/*
 * A radio group that lays out its children in a horizontal row with either constructor, so only
 * one bottom-bar button can be checked at a time.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

public class BottomBar extends RadioGroup {

	public BottomBar(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}

}
