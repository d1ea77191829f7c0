/*
 * A row for one stop on the travel plan screen. Its subtitle is a time or a distance read from the
 * planner's current route and the navigator. The action button appears only when the constructor
 * allows it and the stop has no stored time. Clicks on it go back to the activity with this stop.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Place;
import se.pridatra.util.Utils;

final class TravelStopItem extends RowItem {
    public TravelStopItem(TravelPlanActivity activity, Place stop, int index, boolean showAction) {
        this.showAction = true;
        travelPlanActivity = activity;
        this.stop = stop;
        this.index = index;
        this.showAction = showAction;
    }

    public final int getIndex() {
        return index;
    }

    public final Place getStop() {
        return stop;
    }

    @Override
    public final void bindImage(ImageView v) {
        v.setImageBitmap(travelPlanActivity.getStopIcon(this));
    }

    @Override
    public final String getTitle() {
        return stop.getName();
    }

    @Override
    public final String getSubtitle() {
        String subtitle = null;

        // A departure time, when present, takes priority over an arrival time. With neither, the
        // remaining drive distance is shown instead. The route keeps them per stop, carried over
        // recalculations: departure times in its attributes, arrival times in its extras.
        if (travelPlanActivity.planner.getRoute().attributes.containsKey(stop)) {
            subtitle = Utils.formatMessage(
            		627,
            		Utils.formatTime(
            				AppServices.frames.frameAt(
                            ((Long)travelPlanActivity.planner.getRoute().attributes.get(stop)).longValue())));
            
        } else if (travelPlanActivity.planner.getRoute().extras.containsKey(stop)) {
            subtitle = Utils.formatMessage(
            		626,
                    Utils.formatTime(
            				AppServices.frames.frameAt(((Long)travelPlanActivity
            						.planner.getRoute().extras.get(stop)).longValue())));
        } else {
            // This placeholder is kept if the distance lookup below throws, because the exception
            // is swallowed.
            subtitle = "...";

            try {
                subtitle = travelPlanActivity.getString(R.string.GENERAL_DRIVE_DISTANCE)  
                	+ ": " 
                	+ Utils.formatDistance(Math.abs(Core.getInstance().navigator.getDistanceToStop(index - 1)), false);
                	
            } catch (Exception ignore) {
                /* ignore */
            }
        }

        return subtitle;
    }

    @Override
    public final void bindViewHolder(ViewHolder holder) {
        // The button is hidden once the stop has a stored departure or arrival time, whatever
        // showAction says.
        if (showAction
                && !travelPlanActivity.planner.getRoute().attributes.containsKey(stop)
                && !travelPlanActivity.planner.getRoute().extras.containsKey(stop)) {
            holder.buttonLayout.setVisibility(View.VISIBLE);
        } else {
            holder.buttonLayout.setVisibility(View.GONE);
        }

        // The listener is replaced on every bind, so a reused holder reports the stop of the row
        // it now shows.
        holder.buttonLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                travelPlanActivity.onStopButtonClick(stop);
            }
        });
    }

    private int index;
    Place stop;
    private boolean showAction;
    final TravelPlanActivity travelPlanActivity;
}
