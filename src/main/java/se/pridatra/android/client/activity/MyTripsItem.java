/*
 * Wraps one trip report as a row on the trips screen. The icon follows the trip's transport type
 * and the title comes from the activity. The row's button area is visible only while the row is
 * selected, and clicks on it are passed back to the activity with this item.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.ImageView;

import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.model.TripReport;

public final class MyTripsItem extends RowItem {

    public MyTripsItem(MyTripsActivity activity, TripReport trip) {
        this.activity = activity;
        this.trip = trip;
        // Ids come from a counter shared through the activity class, so each row gets a distinct
        // id even when two rows wrap equal trips.
        this.uniqueId = MyTripsActivity.itemIdCounter.incrementAndGet();
    }

    public final TripReport getTrip() {
        return trip;
    }

    @Override
    public final void bindImage(ImageView image) {
        image.setImageResource(ClientUtils.getTripTypeIconRes(trip.transport));
    }

    @Override
    public final String getTitle() {
        return activity.getTripTitle(trip);
    }

    @Override
    public final String getSubtitle() {
        return trip.description;
    }

    @Override
    public final long getId() {
        return uniqueId;
    }

    @Override
    public final void setSelected(boolean selected) {
        expanded = selected;
    }

    @Override
    public final void bindViewHolder(ViewHolder holder) {
        // Visibility is set in both branches because holders are reused across rows. Without the
        // GONE branch, a row could show the buttons left over from an earlier expanded row.
        if (expanded) {
            holder.buttonLayout.setVisibility(View.VISIBLE);
        } else {
            holder.buttonLayout.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind so that a reused holder reports this item, not
        // the one it showed before.
        holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                activity.onTripButtonClick(MyTripsItem.this);
            }
        });
    }

    private boolean expanded = false;
    TripReport trip;
    final MyTripsActivity activity;

    private long uniqueId;
}
