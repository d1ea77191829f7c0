/*
 * Base for drawer rows: subclasses supply title, id, icon loading and whether to reserve arrow
 * space, while this class holds a lazily created list of child rows, a public expanded flag that
 * DrawerAdapter reads and sets, and a typed value. hasChildren is false both before any child is
 * added and when the list is empty.
 */
package se.pridatra.android.client.drawer;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import se.pridatra.android.client.util.RowItem;

/**
 * Abstract implementation of drawer item and is to be sub-classed for various available 
 * items.
 */
public abstract class DrawerItem<T> {

    private List<RowItem> children = null;

    public boolean expanded = false;

    protected T value = null;

    public abstract String getTitle();
        
    public abstract long getId();    
    
    public abstract void loadIcon(ImageView imageView);

    public abstract boolean reservesArrowSpace();

    public final boolean hasChildren() {
        return children != null && children.size() > 0;
    }
    
    public final List<RowItem> getChildren() {
        return children;
    }
    
    public final void addChild(RowItem child) {
        if(children == null) {
            children = new ArrayList<RowItem>();
        }
        
        children.add(child);
    }

    public final T getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }
}
