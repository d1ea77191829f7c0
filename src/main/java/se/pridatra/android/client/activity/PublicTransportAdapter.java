/*
 * Feeds the legs of a public-transport route into a list view, one row per segment. getView reuses
 * recycled rows through a PublicTransportViewHolder stored as the view's tag. It picks an icon by
 * the segment's mode and fills either the walking panel or the riding panel. Mode icons are loaded
 * on first use and cached in fields, so each drawable is fetched from resources at most once per
 * adapter.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.model.Route;
import se.pridatra.model.Segment;
import se.pridatra.util.Utils;

final class PublicTransportAdapter extends BaseAdapter {
    public PublicTransportAdapter(Context ctx, Route route) {
        // Segments are read from the route only here. getCount and getItem index this array
        // directly, so list positions follow segment order.
        legs = route.getSegments();
        inflater = LayoutInflater.from(ctx);
        resources = ctx.getResources();
    }

    @Override
    public final int getCount() {
        return legs.length;
    }

    @Override
    public final Object getItem(int pos) {
        return legs[pos];
    }

    @Override
    public final long getItemId(int pos) {
        return (long) pos;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public final boolean isEnabled(int pos) {
        // Only walking segments (mode 1) can be clicked. Every other mode is shown but disabled.
        Segment s = (Segment) getItem(pos);
        return s.mode == 1;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        PublicTransportViewHolder holder;
        // A new row is inflated and its children are looked up once. The holder stored in the tag
        // saves those lookups when the row is recycled.
        if (v == null) {
            v = inflater.inflate(R.layout.composite_list_item_public_transport_details_activity, null);
            holder = new PublicTransportViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.image1);
            holder.pedestrianPanel = (ViewGroup) v.findViewById(R.id.publictransport_details_list_item_pedestrian);
            holder.nonPedestrianPanel = (ViewGroup) v.findViewById(R.id.publictransport_details_list_item_nonpedestrian);
            holder.arrow = (ImageView) v.findViewById(R.id.arrow1);
            holder.titleText = (TextView) v.findViewById(R.id.publictransport_details_list_item_text1);
            holder.detailText = (TextView) v.findViewById(R.id.publictransport_details_list_item_text2);
            holder.nameText = (TextView) v.findViewById(R.id.publictransport_details_list_item_text3);
            holder.stopText = (TextView) v.findViewById(R.id.publictransport_details_list_item_text4);
            holder.timeText = (TextView) v.findViewById(R.id.publictransport_details_list_item_text5);
            holder.dateText = (TextView) v.findViewById(R.id.publictransport_details_list_item_text6);
            holder.summaryText = (TextView) v.findViewById(R.id.publictransport_details_list_item_text7);
            v.setTag(holder);
        } else {
            holder = (PublicTransportViewHolder) v.getTag();
        }
        Segment leg = (Segment) getItem(pos);
        // Each listed mode value maps to its own cached drawable, and mode 0 clears the icon.
        switch (leg.mode) {
            default:
                break;

            case 0:
                holder.icon.setImageDrawable(null);
                break;

            case 1:
                // The icon is loaded on first use and kept for the adapter's lifetime, shared by
                // every walking row.
                if (walkIcon == null) {
                    walkIcon = resources.getDrawable(R.drawable.pt_walk_ic);
                }
                holder.icon.setImageDrawable(walkIcon);
                break;

            case 2:
                if (busIcon == null) {
                    busIcon = resources.getDrawable(R.drawable.pt_bus_ic);
                }
                holder.icon.setImageDrawable(busIcon);
                break;

            case 4:
                if (tramIcon == null) {
                    tramIcon = resources.getDrawable(R.drawable.pt_tram_ic);
                }
                holder.icon.setImageDrawable(tramIcon);
                break;

            case 8:
                if (subwayIcon == null) {
                    subwayIcon = resources.getDrawable(R.drawable.pt_subway_ic);
                }
                holder.icon.setImageDrawable(subwayIcon);
                break;

            case 16:
                if (trainIcon == null) {
                    trainIcon = resources.getDrawable(R.drawable.pt_train_ic);
                }
                holder.icon.setImageDrawable(trainIcon);
                break;

            case 32:
                if (ferryIcon == null) {
                    ferryIcon = resources.getDrawable(R.drawable.pt_ferry_ic);
                }
                holder.icon.setImageDrawable(ferryIcon);
                break;

            case 64:
                if (planeIcon == null) {
                    planeIcon = resources.getDrawable(R.drawable.pt_plane_ic);
                }
                holder.icon.setImageDrawable(planeIcon);
                break;
        }
        // Both branches set the visibility of both panels and the arrow, because a recycled row
        // may last have shown the other kind of leg.
        if (leg.mode == 1) {
            holder.pedestrianPanel.setVisibility(View.VISIBLE);
            holder.nonPedestrianPanel.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.VISIBLE);
            // The title is built from the GENERAL_TO string, then ": ", then the remark; for
            // example, the remark "Central" follows the localized word and colon.
            holder.titleText.setText((new StringBuilder()).append(resources.getString(R.string.GENERAL_TO)).append(": ").append(leg.remark).toString());
            // The distance text comes from the segment's speed field.
            holder.detailText.setText(Utils.formatShortDistance(leg.speed));
        } else {
            holder.pedestrianPanel.setVisibility(View.GONE);
            holder.nonPedestrianPanel.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.GONE);
            // Riding legs fill five texts: label, note, start time with description, end time with
            // remark, and code.
            holder.nameText.setText(leg.label);
            holder.stopText.setText(leg.note);
            holder.timeText.setText((new StringBuilder()).append(Utils.formatTime(leg.startTime)).append(" ").append(leg.description).toString());
            holder.dateText.setText((new StringBuilder()).append(Utils.formatTime(leg.endTime)).append(" ").append(leg.remark).toString());
            holder.summaryText.setText(leg.code);
        }
        return v;
    }

    private Drawable busIcon;
    private Drawable trainIcon;
    private Drawable tramIcon;
    private Drawable subwayIcon;
    private Drawable ferryIcon;
    private Drawable walkIcon;
    private Drawable planeIcon;
    private LayoutInflater inflater;
    private Resources resources;
    private Segment legs[];
}
