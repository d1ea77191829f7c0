/*
 * Handles taps in the add-stop list shown during guidance. Both the add-stop dialog and the main
 * menu are closed first. The tapped position then picks one of three kinds of action on the shared
 * GuidanceActivity: a nearby-category search, a place search, or a view-state change. Positions
 * outside 0 to 6 only close the dialogs.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.model.PoiCategory;

final class AddStopItemClickListener implements AdapterView.OnItemClickListener {
	
	/* Container */
	final GuidanceActivity activity;

	AddStopItemClickListener(GuidanceActivity container) {
		activity = container;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		// Dismissal comes before the switch, so every position leaves neither dialog open,
		// including positions the switch does not handle.
		activity.addStopDialog.dismiss();
		activity.menuDialog.dismiss();
		
		PoiCategory itemObject = null;
		switch (pos) {
		
		// When navigation is suppressed, this entry searches category 3500 with the ATM label
		// instead of category 3000 with the gas label. The same check picks 4500 or 4000 for food
		// below.
		case 0: {
			/* Closest gas stop */
			if (activity.navigation.isSuppressed()) {
				itemObject = new PoiCategory(3500, activity.getString(R.string.BUTTON_NEAREST_ATM), 0, null);
			} else {
				itemObject = new PoiCategory(3000, activity.getString(R.string.BUTTON_NEAREST_GAS_STOP), 0, null);
			}
			
			activity.findCategory(itemObject);
			break;
		}
		
		case 1: {
			/* Closest food stop */
			if (activity.navigation.isSuppressed()) {
				itemObject = new PoiCategory(4500, activity.getString(R.string.BUTTON_NEAREST_FOOD_STOP), 0, null);
			} else {
				itemObject = new PoiCategory(4000, activity.getString(R.string.BUTTON_NEAREST_FOOD_STOP), 0, null);
			}
			
			activity.findCategory(itemObject);
			break;
		} 
		case 2: {
			Intent intent = new Intent(activity, FindPlacesActivity.class);
			// Passes alongRoute=true, which sets this search apart from position 6, where
			// FindActivity is started with no extras.
			intent.putExtra("alongRoute", true);
			activity.startActivity(intent);
			break;
		}
		case 3: {
			// Needs a non-null route, since the search is anchored on its last segment.
			activity.findPlaces(activity.navigation.getRoute().getLastSegment());
			break;
		}
		case 4: {
			// Positions 4 and 5 both switch to view state 2 and differ only in the boolean passed
			// with it.
			activity.setViewState(2, false);
			break;
		}
		case 5: {
			activity.setViewState(2, true);
			break;
		}
		case 6: {
			Intent intent = new Intent(activity, FindActivity.class);
			activity.startActivity(intent);
			break;
		}
		
		}
		
		
	}
}
