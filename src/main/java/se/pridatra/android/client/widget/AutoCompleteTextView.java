/*
 * An autocomplete field that opens its suggestion list on every click and every focus gain, even
 * with no text typed, and hides both the list and the keyboard when focus is lost. Callers choose
 * a source with setCategory or setLocationGroup, which also create the shared adapter on first
 * use, and then call updateItems to refill it. The sources are exclusive: each setter clears the
 * other, so updateItems reads either a recent-destination bucket or a catalog's entries, which are
 * preceded by a current-location row.
 */
package se.pridatra.android.client.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import java.util.Enumeration;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.model.Catalog;
import se.pridatra.model.RecentDestinations;
import se.pridatra.model.RecentEntry;
import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.android.client.util.ClientUtils;

public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

	private ArrayAdapter<String> adapter;

	private boolean popupShowing;

	private int categoryIndex = -1;
	private Catalog locationGroup;

	public AutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A threshold of 0, together with enoughToFilter always returning true, lets the list open
		// before any character is typed.
		setThreshold(0);
		setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDropDown();
			}
		});
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Filtering only runs once an adapter exists, which means after setCategory or
		// setLocationGroup has been called.
		if (focused && adapter != null) {
			performFiltering(getText(), 0);
		}

		if (focused) {
			// The context is cast to Activity, so this view must be created with an Activity
			// context.
			final Activity ctx = (Activity)getContext();
			if (ctx != null && this != null) {
				final InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				final IBinder token = ctx.getCurrentFocus().getWindowToken();
				if (imm != null && token != null) {
					imm.showSoftInput(this, 0);
				}
			}
			// The call is posted to a later pass of the UI message loop, so the drop-down opens
			// after this focus change has finished.
			post(new Runnable() {
				@Override
				public final void run() {
					showDropDown();
				}
			});
		} else if (!focused) {
			ClientUtils.hideKeyboard((Activity)getContext());
			dismissDropDown();
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		AppServices.logger.log("isPopupShowing: " + isPopupShowing());

		boolean result;
		// Back pressed while the field has focus closes the list, drops focus (which hides the
		// keyboard through onFocusChanged) and consumes the key, so the Back press goes no
		// further.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			dismissDropDown();
			clearFocus();
			result = true;
		} else {
			result = super.onKeyPreIme(keyCode, event);
		}

		return result;
	}

	@Override
	public void dismissDropDown() {
		// Any throwable from the platform dismiss is logged and swallowed, so callers such as
		// onFocusChanged and onKeyPreIme carry on.
		try {
			super.dismissDropDown();
			popupShowing = isPopupShowing();
		} catch (Throwable t) {
			Log.e("AutomcompleteTextView", "dismiss drop down failed", t);
		}
	}

	@Override
	public void showDropDown() {
		try {
			super.showDropDown();
			popupShowing = isPopupShowing();
		} catch (Throwable t) {
			// failures while showing the drop down are ignored
		}
	}

	/**
	 * Switches to recent-destination mode; with a negative category and no group, updateItems
	 * leaves the list empty.
	 */
	public final void setCategory(int category) {
		categoryIndex = category;
		locationGroup = null;

		if (adapter == null) {
			adapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_list_item);
			setAdapter(adapter);
		}
	}

	/**
	 * Setting categoryIndex to -1 makes updateItems skip the bucket branch and read this catalog;
	 * a null group leaves the list empty.
	 */
	public final void setLocationGroup(Catalog group) {
		categoryIndex = -1;
		locationGroup = group;

		if (adapter == null) {
			adapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_list_item);
			setAdapter(adapter);
		}
	}

	/**
	 * Does nothing until an adapter exists; otherwise the list is cleared and fully rebuilt each
	 * time, and each entry value is cast to String.
	 */
	public final void updateItems() {
		if (adapter != null) {
			adapter.clear();

			if (categoryIndex >= 0) {
				Vector entries = RecentDestinations.INSTANCE.getBucket(categoryIndex);
				if (entries != null) {
					for (int i = 0, size = entries.size(); i < size; ++i) {
						RecentEntry recent = (RecentEntry)entries.get(i);
						adapter.add((String)recent.getValue());
					}
				}
			} else if (locationGroup != null) {
				// Example: a catalog with two entries yields three rows, with the current location
				// first and then the two entries in enumeration order.
				Enumeration groupEntries = locationGroup.entries.elements();

				// always add my current location first
				RecentEntry currentLocation = new RecentEntry(AppServices.frames.currentFrame(), getContext().getString(R.string.GENERAL_MY_CURRENT_LOCATION));
				adapter.add((String)currentLocation.getValue());

				while (groupEntries.hasMoreElements()) {
					RecentEntry recent = (RecentEntry)groupEntries.nextElement();
					adapter.add((String)recent.getValue());
				}
			}

			adapter.notifyDataSetChanged();
		}
	}

}
