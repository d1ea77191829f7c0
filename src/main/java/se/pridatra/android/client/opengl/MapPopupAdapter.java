package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.gps.Core;
import se.pridatra.model.Place;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.util.Rankable;
import se.pridatra.util.Shape;

/**
 * List adapter for the places and traffic messages shown in the map popup.
 */
final class MapPopupAdapter extends ArrayAdapter<Rankable> {
    final NavigationGLEngine engine;
    final Context activityContext;

    MapPopupAdapter(NavigationGLEngine engine, Context context, int textViewResourceId,
                    Context activityContext) {
        super(context, R.layout.composite_list_item_map);
        this.engine = engine;
        this.activityContext = activityContext;
    }

    /**
     * Rows are reused through convertView; every branch must set visibility and listeners again,
     * since a recycled row keeps earlier state.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MapAction action = null;
        Rankable destination = this.getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(
                            R.layout.composite_list_item_map, parent, false);
        }
        View largeSmallText = convertView.findViewById(R.id.largeSmallTextContainer);
        View smallLargeText = convertView.findViewById(R.id.smallLargeTextContainer);
        View largeLargeText = convertView.findViewById(R.id.largeLargeTextContainer);
        View singleText = convertView.findViewById(R.id.singleLineTextContainer);

        // Get a specific view to show
        View current = getCount() == 1 ? largeSmallText : singleText;
        String text1 = "";
        String text2 = "";

        // Get left icon clickable
        final View icon = convertView.findViewById(R.id.listIconWrapper);
        // Get right text clickable
        final View textCont = convertView.findViewById(R.id.listTextWrapper);
        final ImageView destIcon = (ImageView) convertView.findViewById(R.id.listIcon);

        if (destination instanceof Place) {
            Place place = (Place) destination;
            Shape s = place.getSource();
            // Format text
            text1 = place.toString();
            // If we have a 2nd rows text to show
            text2 = place.getDisplayText();

            // Places default to the navigate icon; the click adds a stop when a route exists and
            // calculates one otherwise.
            destIcon.setImageDrawable(destIcon.getResources().getDrawable(R.drawable.navigate_icon));
            // Setup right clicking behaviour
            if (Core.getInstance().navigator.getRoute() != null) {
                // If we have a route, click should add intermediate
                action = MapAction.ADD_STOP;
            } else {
                // If no route, calculate route
                action = MapAction.CALCULATE_ROUTE;
            }
            if (s != null) {
                // Traffic places of kind 1 show their shape's bitmap and get no icon action.
                if (place.kind == 1) {
                    Bitmap destIconBitmap = ((RecyclableBitmap) s.data).getBitmap();
                    destIcon.setImageBitmap(destIconBitmap);
                    action = MapAction.NONE;
                }
            } else {
                // If we don't have an icon, the text depends on the category
                switch (place.category) {
                    case 3:
                        break;
                    case 4:
                    case 6:
                        text2 = place.getDisplayText();
                        break;
                    case 5:
                        break;
                    case 9:
                        // A position that is not yet a favourite offers saving; while its address
                        // loads, a placeholder text shows instead.
                        if (!FavouritesManager.getStore().containsPosition(place.position)) {
                            // If the point is not a favourite yet
                            if (place.contactInfo != null) {
                                // If we have an address already
                                text1 = getContext().getString(R.string.GENERAL_YOU_ARE_NEAR);
                                text2 = place.getDisplayText();
                            } else {
                                // If we do not have an address
                                text1 = getContext().getString(
                                                R.string.PROGRESSPOPUP_GETTING_ADDRESS)
                                                + "...";
                            }
                            // Setup the clicking behaviour of right picture
                            action = MapAction.SAVE_FAVOURITE;
                            // Disabled favourite icon shows that this can be saved
                            destIcon.setImageDrawable(destIcon.getResources().getDrawable(
                                            R.drawable.favourite_map_disabled));

                            current = smallLargeText;
                        }
                        break;
                    case 10:
                        // If we have a loaded contact object
                        if (place.contactInfo != null) {
                            // Split the contact name into rows
                            String[] nameRows = place.contactInfo.toDisplayString().split("\n");
                            int nRows = nameRows.length;
                            if (nRows > 1) {
                                text1 = nameRows[0].replaceAll("^\\(", "").replaceAll("\\)$", "");
                                text2 = nameRows[1].replaceAll("^\\(", "").replaceAll("\\)$", "");
                                current = largeLargeText;
                            } else if (nRows > 0) {
                                text1 = nameRows[0].replaceAll("^\\(", "").replaceAll("\\)$", "");
                                text2 = null;
                                current = largeLargeText;
                            } else {
                                text1 = getContext().getString(R.string.GENERAL_MAP_POSITION);
                                text2 = null;
                                current = largeLargeText;
                            }
                            break;
                        } else {
                            // loading address
                            text1 = getContext().getString(R.string.PROGRESSPOPUP_GETTING_ADDRESS)
                                            + "...";
                            text2 = null;
                        }
                        break;
                    default:
                        break;
                }
            }
            // If we have an click behaviour setup the clicking action types for
            // icon
            if (action != null) {
                // Add clickability to left icon
                final DestinationClickListener cl = new DestinationClickListener(
                                (Activity) this.activityContext, place, action);
                icon.setOnClickListener(cl);
            }
            // Hide the icon when highlighting a route warning
            if (this.engine.mode == 11) {
                icon.setVisibility(View.GONE);
                convertView.findViewById(R.id.separator).setVisibility(View.GONE);
            }
            // Also add clickability to right text
            final DestinationClickListener clickListener = new DestinationClickListener(
                            (Activity) this.activityContext, place, MapAction.SHOW_DEST_INFO);
            textCont.setOnClickListener(clickListener);
        } else if (destination instanceof TrafficMessage) {
            TrafficMessage msg = (TrafficMessage) destination;
            // Format text
            text1 = msg.toString();
            text2 = msg.detail;
            // Icon depends on the traffic event
            int trafficLevel = ClientUtils.getEventIconRes(msg);
            destIcon.setImageDrawable(destIcon.getResources().getDrawable(trafficLevel));
            // Add clickability to icon and text
            final DestinationClickListener cl = new DestinationClickListener(
                            (Activity) this.activityContext, msg);
            icon.setOnClickListener(cl);
            textCont.setOnClickListener(cl);
        }
        // Handle all views
        smallLargeText.setVisibility((current == smallLargeText) ? View.VISIBLE : View.GONE);
        largeSmallText.setVisibility((current == largeSmallText) ? View.VISIBLE : View.GONE);
        largeLargeText.setVisibility((current == largeLargeText) ? View.VISIBLE : View.GONE);
        singleText.setVisibility((current == singleText) ? View.VISIBLE : View.GONE);

        // Format text
        final TextView tv1 = (TextView) current.findViewById(R.id.text1);
        final TextView tv2 = (TextView) current.findViewById(R.id.text2);
        // Containers without a second text view simply drop text2.
        if (tv1 != null) {
            tv1.setText(text1);
        }
        if (tv2 != null) {
            tv2.setText(text2);
        }

        return convertView;
    }
}
