package se.pridatra.android.client.drawer;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Holder class for menu item GUI (list view) related components 
 * in upper category.
 * 
 */
public final class ViewHolder {

    /**
     * Any of these may be null if the inflated layout lacks the matching id; the adapter checks
     * before use.
     */
    public ImageView icon;
    public ImageView arrowView;
    public ImageView secondaryIcon;
    public TextView titleView;
    public ListView childList;
    public TextView counterView;
}
