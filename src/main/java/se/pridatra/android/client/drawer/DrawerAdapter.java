/*
 * Feeds the navigation drawer's ListView with DrawerItem rows, inflating one composite layout per
 * row and reusing it through a ViewHolder kept as the view's tag. Each getView pass restyles the
 * row from scratch: selection marker, expansion, arrow, padding, icon, title and an unsent-count
 * badge read from ReportPrefs. A row whose item has children gets a nested ListView backed by a
 * new CompositeAdapter, and that list's height is computed by hand. setSelection stores the parent
 * and child positions that later getView passes highlight.
 */
package se.pridatra.android.client.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.report.ReportPrefs;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.RowItem;

/**
 * Adapter for the drawer menu items.
 *
 */
public final class DrawerAdapter extends BaseAdapter {

    /**
     * Backed by a synchronized list, and also reached through the synchronized addItem and
     * getItemAt.
     */
    private List<DrawerItem> items;

    /**
     * -1 means no parent row is selected; getView compares it with the row index.
     */
    private int selectedPosition = -1;

    /**
     * Handed to the child adapter as its highlighted position, but only for the selected parent
     * row.
     */
    private int selectedChildPosition = -1;
    
    private Context context;

    private LayoutInflater inflater;

    private int itemLayout;
    
    /**
     * Shared by every nested child list, so it receives clicks on child rows rather than on parent
     * rows.
     */
    private AdapterView.OnItemClickListener childClickListener;

    private ReportPrefs reportCounter;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }
    
    public DrawerAdapter( Context context,int resourceId, AdapterView.OnItemClickListener childClictListener ) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemLayout = R.layout.composite_menu_item;
        this.childClickListener = childClictListener;
        items = Collections.synchronizedList(new ArrayList<DrawerItem>());

        // The report menu item shows the count of reports, so the counter source is kept here
        reportCounter = ReportPrefs.getInstance(context);
    }
    
    /**
     * Only stores the two positions; rows change at the next getView pass, so a redraw is needed
     * to see them.
     */
    public void setSelection(int parentPosition, int childPosition) {
        this.selectedPosition = parentPosition;
        this.selectedChildPosition = childPosition;
    }

    public synchronized void addItem(DrawerItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    private synchronized DrawerItem getItemAt(int idx) {
        return items.get(idx);
    }

    /**
     * Uses the item's own id, falling back to the row index when the slot holds null.
     */
    @Override
    public long getItemId(int idx) {
        DrawerItem item = items.get(idx);
        return item != null ? item.getId() : idx;
    }

    @Override
    public View getView(int idx, View view, ViewGroup parent) {
        final DrawerItem item = getItemAt(idx);
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder as tag, so the findViewById lookups run
        // only on first inflation; everything below resets each widget because a recycled row may
        // still show another item's state.
        if (view == null) {

            view = inflater.inflate(itemLayout, null);
            holder = new ViewHolder();

            holder.icon = (ImageView) view.findViewById(R.id.image1);
            holder.secondaryIcon = (ImageView) view.findViewById(R.id.image2);
            holder.arrowView = (ImageView) view.findViewById(R.id.arrow1);
            holder.titleView = (TextView) view.findViewById(R.id.text1);
            holder.childList = (ListView) view.findViewById(R.id.childLayout);
            holder.counterView = (TextView) view.findViewById(R.id.report_counter);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        boolean selection = false;
        if (idx == selectedPosition) {
            selection = true;
            // A selected parent with children gets no marker; instead it is forced open, and
            // expanded stays true afterwards because nothing here sets it back.
            if(!item.hasChildren()) {
                view.findViewById(R.id.selection_marker).setVisibility(View.VISIBLE);
            }
            else {
                item.expanded = true;
            }
        }
        else {
            view.findViewById(R.id.selection_marker).setVisibility(View.INVISIBLE);
        }

        if(!item.expanded) {
            holder.childList.setVisibility(View.GONE);
        }
        else {
            holder.childList.setVisibility(View.VISIBLE);
        }

        if(item.hasChildren()) {
            holder.arrowView.setVisibility(View.VISIBLE);
            if(item.expanded) {
                holder.arrowView.setImageResource(R.drawable.drawer_expand_arrow_down_dic);
            }
            else {
                holder.arrowView.setImageResource(R.drawable.drawer_expand_arrow_right_dic);
            }
            // Rows with children use the _2 padding dimensions; both branches set padding so a
            // recycled row never keeps the other kind's values.
            view.findViewById(R.id.menuContent).setPadding(context.getResources().getDimensionPixelSize(R.dimen.drawer_padding_left_2),
                    context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert),
                    context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_horz),
                    context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert));
            view.findViewById(R.id.text1).setPadding(context.getResources().getDimensionPixelSize(R.dimen.drawer_arrow_padding_2), 0, 0, 0);

            List<RowItem> children = item.getChildren();
            // A new adapter is created on every getView call and refilled from the item's
            // children.
            CompositeAdapter adapter = new CompositeAdapter<>(context, R.layout.composite_menu_child_item);
            adapter.setIdsEnabled(true);

            if(selection) {
                adapter.setHighlightedPosition(selectedChildPosition);
            }

            for (RowItem child : children) {
                adapter.addItem(child);
            }

            holder.childList.setAdapter(adapter);
            holder.childList.setOnItemClickListener(childClickListener);

            int scrollWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY);

            int numberOfItems = holder.childList.getAdapter().getCount();
            holder.childList.measure(heightSpec, scrollWidthSpec);

            // Child list height: one measured child row per item plus the divider space
            View v = inflater.inflate(R.layout.composite_menu_child_item, null);
            v.measure(heightSpec, scrollWidthSpec);
            int totalDividersHeight = context.getResources().getDimensionPixelSize(R.dimen.drawer_menu_list_divider);
            // For example, a divider dimension of 2 px, 3 children and a measured row of 48 px
            // give 2 + 3 × 48 = 146 px.
            holder.childList.getLayoutParams().height = totalDividersHeight + (numberOfItems * v.getMeasuredHeight());
        }
        else {
            view.findViewById(R.id.menuContent).setPadding(context.getResources().getDimensionPixelSize(R.dimen.drawer_padding_left),
                    context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert),
                    context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_horz),
                    context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert));
            view.findViewById(R.id.text1).setPadding(context.getResources().getDimensionPixelSize(R.dimen.drawer_arrow_padding), 0, 0, 0);

            // INVISIBLE keeps the arrow's space so the title lines up with rows that have an
            // arrow; GONE lets the title move left.
            if(item.reservesArrowSpace()) {
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
            else {
                holder.arrowView.setVisibility(View.GONE);
            }
        }

        if (holder.icon != null) {
            item.loadIcon(holder.icon);
        }
        // Set title
        String title = item.getTitle();
        if (holder.titleView != null) {
            // A null title becomes an empty string so a recycled row never keeps the previous
            // text.
            holder.titleView.setText(title != null ? title : "");
        }

        // Set background for menu item
        view.findViewById(R.id.menuItem).setBackgroundResource(R.drawable.composite_list_menu_item_background);

        if (holder.secondaryIcon != null) {
            holder.secondaryIcon.setVisibility(View.GONE);
        }

        // Only the row with this id shows the badge, and only when the unsent count is above zero;
        // every other case hides it.
        if (item.getId() == 2131232008L) {
            int total = reportCounter.getUnsentCount();
            if (holder.counterView != null && total > 0) {
                holder.counterView.setVisibility(View.VISIBLE);
                holder.counterView.setText(Integer.toString(total));
            }
            else if (holder.counterView != null) {
                holder.counterView.setVisibility(View.GONE);
            }
        }
        else if (holder.counterView != null) {
            holder.counterView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when the other object is a DrawerAdapter with the same count and pairwise-equal
        // items in order; DrawerItem's own equals returns false, so non-empty adapters match only
        // when a subclass overrides it.
        boolean eq = false;
        if( obj != null && obj instanceof DrawerAdapter) {
            DrawerAdapter adapter = (DrawerAdapter) obj;
            if( getCount() == adapter.getCount() ) {
                eq = true;
                int count = getCount();
                for( int n = 0; n < count; n++ ) {
                    if( !getItemAt(n).equals(adapter.getItemAt(n)) ) {
                        eq = false;
                        break;
                    }
                }
            }
        }

        return eq;
    }
}
