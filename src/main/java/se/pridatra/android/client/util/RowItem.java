/*
 * Base for rows that CompositeAdapter shows in COMPOSITE_LIST_ITEM3 mode. Each method is a default
 * a subclass may override: enabled, no text, no binding, and -1 as "no id".
 */
package se.pridatra.android.client.util;

import android.widget.ImageView;

public abstract class RowItem
{
    private boolean selected = false;
    
    public boolean isEnabled()
    {
        return true;
    }
    
    public String getTitle()
    {
        return null;
    }
    
    public String getSubtitle()
    {
        return null;
    }
    
    public String getDetail()
    {
        return null;
    }
    
    /**
     * Empty by default. CompositeAdapter calls it after the image and the three text fields are
     * filled.
     */
    public void bindViewHolder(ViewHolder viewHolder)
    {
    }
    
    public void bindImage(ImageView imageView)
    {
    }
    
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
    
    public long getId()
    {
        return -1;
    }
    
    /**
     * equals matches only the same instance, so remove and contains on the adapter find a RowItem
     * by identity.
     */
    @Override
    public int hashCode()
    {
        // A constant hash stays consistent with the identity equals below, at the cost of putting
        // every RowItem in one hash bucket.
        return 0;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return this == obj;
    }
}
