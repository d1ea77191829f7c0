/*
 * A header row in the travel plan list. When bound, it only sets the holder's first text view to
 * its title.
 */
package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;

final class TravelTitleItem extends RowItem {

    public TravelTitleItem(TravelPlanActivity activity, String title) {
        this.travelPlanActivity = activity;
        this.title = title;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final void bindViewHolder(ViewHolder holder) {
        holder.text1.setText(title);
    }

    String title;
    final TravelPlanActivity travelPlanActivity;
}
