/*
 * A text view that, after each layout in which its bounds changed, checks whether the platform
 * ellipsized the last line and reports the result to every registered listener in registration
 * order. Listeners are called even when the result is the same as before.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsisTextView extends TextView {

	private boolean ellipsized;

	private final List<EllipsisListener> listeners = new ArrayList<EllipsisListener>();

	public EllipsisTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EllipsisTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsisTextView(Context context) {
		super(context);
	}

	/**
	 * Null listeners are rejected here, so the notification loop never meets a null.
	 */
	public final void addListener(EllipsisListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		listeners.add(listener);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a change of bounds triggers the check; new text laid out in the same bounds is not
		// reported.
		if (changed) {
			ellipsized = false;

			Layout l = getLayout();
			if (l != null) {
				int lines = l.getLineCount();
				if (lines > 0) {
					if (l.getEllipsisCount(lines - 1) > 0) {
						ellipsized = true;
					}
				}
			}
			for (EllipsisListener listener : listeners) {
				listener.onEllipsisChanged(ellipsized);
			}
		}
	}
}
