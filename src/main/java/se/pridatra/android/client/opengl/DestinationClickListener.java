/*
 * Handles clicks on map popup entries and is built either for a traffic message or for a place
 * with a MapAction. onClick first updates the ShowMapActivity popup, either swapping the favourite
 * icon or hiding the popup. It then opens traffic details or carries out the place action: a route
 * request, adding a waypoint, opening destination info, or saving or deleting a favourite. Objects
 * reach the started activities through an ObjectStash key or DestinationInfoActivity's extra
 * helper, and FlurryAgent events are logged along the way.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.activity.TrafficDetailsActivity;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.Core;
import se.pridatra.model.Destinations;
import se.pridatra.model.Place;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.core.request.FavouritesManager;

public final class DestinationClickListener implements View.OnClickListener {

	String tag = "DestinationClickListener";
	private Activity activity;
	private TrafficMessage trafficItem;
	private Place destination;
	private MapAction action;

	public DestinationClickListener(Activity activity, TrafficMessage trafficItem) {
		this.activity = activity;
		this.trafficItem = trafficItem;
	}

	public DestinationClickListener(Activity activity, Place destination, MapAction action) {
		this.activity = activity;
		this.destination = destination;
		this.action = action;
	}

	@Override
	public final void onClick(View view) {
		// Update the map popup
		BaseActivity baseActivity = (BaseActivity) view.getContext();
		// Only the map screen has a popup to adjust; saving or deleting a favourite swaps the
		// favourite icon instead of closing the popup.
		if (baseActivity instanceof ShowMapActivity) {
			if(action == MapAction.SAVE_FAVOURITE){
				((ShowMapActivity)baseActivity).setFavouriteDrawable(baseActivity.getResources().getDrawable(R.drawable.favourite_map_selected));
			}else if(action == MapAction.DELETE_FAVOURITE){
				((ShowMapActivity)baseActivity).setFavouriteDrawable(baseActivity.getResources().getDrawable(R.drawable.favourite_map_disabled));
			}else{
				((ShowMapActivity) baseActivity).hidePopup();
			}		
		}
		// Act on the clicked traffic item or destination
		if (trafficItem != null) {
			// kind 9 is traffic flow
			if (trafficItem.kind == 9) {
				FlurryAgent.logEvent("Clicked traffic flow in map");
			} else {
				FlurryAgent.logEvent("Clicked traffic incident in map");
			}
			// Only an ObjectStash key for the traffic message goes into the intent, together with
			// disableMap set to true.
			Intent intent = ResultReceiverIntents.createIntent(activity, TrafficDetailsActivity.class);
			intent.putExtra("key", ObjectStash.store(trafficItem));
			intent.putExtra("disableMap", true);
			activity.startActivityForResult(intent, 0);
		} else {
			// This is reached only when trafficItem is null, and action must then be non-null,
			// since a switch on a null enum throws NullPointerException.
			switch (action) {
			case CALCULATE_ROUTE:
				FlurryAgent.logEvent("Drive to from Map popup");
				baseActivity.pendingDestination = destination;
				GuidanceDelegate.getInstance().requestDriveRoute(baseActivity, destination, false, 0);			
				break;
			case ADD_STOP:
				// More than 9 segments counts as a full itinerary, so 10 segments show the message
				// and 9 still allow a stop. A missing navigator, route or segment list falls
				// through to the waypoint prompt.
				if (Core.getInstance().navigator != null && Core.getInstance().navigator.getRoute() != null
						&& Core.getInstance().navigator.getRoute().getSegments() != null
						&& Core.getInstance().navigator.getRoute().getSegments().size() > 9) {
					baseActivity.showMessage(R.string.TRAVELPLAN_YOUR_ITINERARY_IS_FULL);
				} else {
					GuidanceDelegate.getInstance().askAddWaypoint(baseActivity, destination);
				}
				break;
			case SHOW_DEST_INFO:
				// category 10 is a custom point
				if(destination.category == 10){
					FlurryAgent.logEvent("Clicked custom point in map");
				}else{
					FlurryAgent.logEvent("Clicked poi in map");
				}	
				Intent intent = ResultReceiverIntents.createIntent(activity, DestinationInfoActivity.class);
				intent.putExtra("disableMap", true);
				DestinationInfoActivity.putDestinationExtra(intent, destination);
				activity.startActivityForResult(intent, 0);
				break;
			case SAVE_FAVOURITE:
				Place existingDest = FavouritesManager.getStore().findEquivalent(destination);
				// Saving is skipped when an equivalent favourite already exists, but the event
				// below is logged either way.
				if (existingDest == null) {
					String name = destination.getDisplayText();
					// A place with null or empty display text is named with the
					// approximate-position string.
					if (name == null || "".equals(name)) {
						name = baseActivity.getString(R.string.GENERAL_CURRENT_APPROXIMATE_POSITION);
					}
					// The place object itself is renamed and recategorised before it is added, so
					// anything else holding it sees the change.
					destination.setName(name);
					destination.category = 4;
					FavouritesManager.getInstance().addDestination(destination);
					if ((baseActivity instanceof ShowMapActivity)) {
						((ShowMapActivity) baseActivity).navigationEngine.showFavourites();
					}
				}
				FlurryAgent.logEvent("Save favourite from current position");
				break;
			case DELETE_FAVOURITE:
				Destinations store = FavouritesManager.getStore();
				Place existing = store.findEquivalent(destination);
				// Only an equivalent stored entry is removed. An IOException from the store is
				// just logged, and the map still refreshes its favourites and hides the popup.
				if (existing != null) {
					try {
						store.removeActive(existing);
					} catch (IOException e) {
						Log.d(tag, "Exception deleting favourite. " + e.getLocalizedMessage());				
					}
				}
				((ShowMapActivity) baseActivity).navigationEngine.showFavourites();
				((ShowMapActivity) baseActivity).hidePopup();
				break;
			default:
				break;
			}
		}
	}
}
