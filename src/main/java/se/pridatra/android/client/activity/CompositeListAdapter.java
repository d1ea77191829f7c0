/*
 * Lists a POI category followed by its children. Row 0 stands for the whole category, with a fixed
 * icon and the "all" label. The rows after it show each child's bitmap and name. getView reuses
 * row views through a ListItemViewHolder stored in the view tag.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.model.PoiCategory;

final class CompositeListAdapter extends BaseAdapter
{
    /**
     * May be null, in which case the list holds only the "all" row.
     */
    private PoiCategory[] children;
    private PoiCategory parent;
    
    private LayoutInflater inflater;
    
    public CompositeListAdapter(Context context, PoiCategory composite)
    {
        super();
        
        children = composite.children;
        parent = composite.copy();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // Always one more than the child count: null children give 1, and three children give 4.
        return 1 + (children != null ? children.length : 0);
    }

    @Override
    public Object getItem(int position)
    {
        // Position 0 maps to the stored parent, and position p maps to children[p - 1], so
        // position 3 returns children[2].
        return position == 0 ? parent : children[position - 1];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ListItemViewHolder holder;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.composite_list_item_level_2_with_icon, null);
            holder = new ListItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.image1);
            holder.label = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ListItemViewHolder) convertView.getTag();
        }
        
        PoiCategory item = (PoiCategory) getItem(position);

        if (position == 0)
        {
            holder.icon.setImageResource(R.drawable.search_all);
        }
        else
        {
            // Each child's data must be a RecyclableBitmap; any other type throws
            // ClassCastException.
            RecyclableBitmap bm = (RecyclableBitmap) item.getData();            
            holder.icon.setImageBitmap(bm.getBitmap());
        }
                
        // This is an identity test. Only row 0 returns this exact object, so only it gets the
        // "all" text; children show their toString.
        if (item == this.parent)
        {
            holder.label.setText(R.string.GENERAL_ALL);
        }
        else
        {
            holder.label.setText(item.toString());
        }
        
        return convertView;
    }
}
