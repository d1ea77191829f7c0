/*
 * Adapts a list of items to rows of an Android list view, choosing one rendering mode from the
 * runtime class of the first element. The add methods append to the backing list and recompute the
 * mode: always for PlaceList input, otherwise only while no mode is set. getView inflates or
 * reuses a row, caches its child views in a ViewHolder tag and fills them for the current mode.
 * getItemId and isEnabled use the same mode, so every element is expected to be of the first
 * element's kind. A highlighted row and a disabled row are kept as extra state and applied on each
 * bind.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.model.Item;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.Place;
import se.pridatra.model.PlaceList;

public final class CompositeAdapter<T> extends BaseAdapter
{

	private Context context;
	private LayoutInflater inflater;
	public static final short SIMPLE_LIST_ITEM = 1;
	public static final short COMPOSITE_LIST_ITEM = 2;
	public static final short SIMPLE_LIST_ITEM2 = 3;
	public static final short COMPOSITE_LIST_ITEM2 = 4;
	public static final short COMPOSITE_LIST_ITEM3 = 5;
	public static final short FILE_LIST_ITEM = 6;
	
	private List<T> items;
	/**
	 * Rendering mode set by updateItemType: one of the constants above, or 0 for an empty list or
	 * an unrecognised class, which renders toString(). removeItem and clearItems leave it
	 * unchanged.
	 */
	private short itemType;
	private int layoutResId;
	
	/**
	 * -1 matches no row position.
	 */
	private int disabledPosition = -1;
	/**
	 * Row whose selection marker is shown, or -1 for none. It is read only in getView, so a change
	 * appears only once rows are bound again.
	 */
	private int highlightedPosition = -1;
	/**
	 * When true, COMPOSITE_LIST_ITEM3 rows report RowItem.getId() as their id instead of their
	 * position.
	 */
	private boolean idsEnabled = false;
	
	public CompositeAdapter(Context context, int layoutResId, List<T> items)
	{
		this(context, R.layout.composite_list_item_level_2_with_icon);
		// A null list becomes an empty ArrayList. Otherwise the caller's list object is stored
		// itself, so later changes through either reference are shared.
		if ( items == null )
		{
			items = new ArrayList<T>();
		}
		this.items = items;
		updateItemType(items);
	}
	
	public CompositeAdapter(Context context, int layoutResId)
	{
		// The inflater is obtained once here and reused by getView. The list starts empty, with
		// mode 0.
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
		items = new ArrayList<T>();
	}
	
	public final void setHighlightedPosition(int pos)
	{
		highlightedPosition = pos;
	}
	
	/**
	 * Appends each non-null part by an unchecked cast to T, then always recomputes the mode,
	 * unlike the other add methods.
	 */
	public final void addAllFromList(PlaceList l)
	{
		if ( l != null )
		{
			int n = l.partCount();
			for ( int i=0; i<n; ++i )
			{
				Place p = l.partAt(i);
				if ( p != null )
				{
					items.add((T)p);
				}
			}
			updateItemType(items);
		}
	}

	@SuppressWarnings("unchecked")
	public final void addAllArray(T[] l)
	{
		if ( l != null )
		{
			for ( int i = 0; i < l.length; i++ )
				{
					items.add(l[i]);
				}
				
				// The mode is recomputed only while it is still 0, so once it is set it stays
				// fixed by the element at index 0.
				if ( itemType == 0 )
					updateItemType(items);
		}
	}
	/**
	 * Each element goes through addItem, so the mode check runs once per element, but it is always
	 * taken from index 0.
	 */
	public final void addAllItems(ArrayList<T> list)
	{
		if ( list != null )
		{
			for ( T item : list )
			{
				addItem(item);
			}
		}
	}
	public final void addItem(T item)
	{
		items.add(item);
		if ( itemType == 0 )
		{
			updateItemType(items);
		}
	}
	public final void removeItem(T item)
	{
		items.remove(item);
	}
	
	/** This method uses equals() */
	public final boolean containsItem(T item)
	{
		return items.contains(item);
	}
	
	public final void addAllVector(Vector<T> v)
	{
		if ( v != null )
		{
			int n = v.size();
			for ( int i = 0; i < n; i++ )
			{
				items.add(v.get(i));
			}
			if ( itemType == 0 )
		    	updateItemType(items);
		}
	}
	public final void clearItems()
	{
		items.clear();
	}
	
	/**
	 * Compares exact runtime classes, so a subclass instance does not match its superclass.
	 * Returns false on an empty list.
	 */
	public final boolean containsSameType(T item)
	{
    	Iterator<T> it = items.iterator();
    	while( it.hasNext() )
    	{
    		T current = it.next();
    		if ( current.getClass() == item.getClass() )
    		{
    			return true;
    		}
    	}
    	return false;
	}
	
	public final int getCount()
	{
	    return items.size();
	}
	
	public final T getItem(int position)
	{
		return items.get(position);
	}
	
	/**
	 * SIMPLE_LIST_ITEM2 maps may carry a Long id under the Integer key -1. COMPOSITE_LIST_ITEM3
	 * rows give RowItem.getId() only when ids are enabled and the id is not -1. Every other case
	 * falls back to the position, e.g. a RowItem with the default getId() at position 4 gets id 4.
	 */
	public final long getItemId(int position)
	{
		if (itemType == SIMPLE_LIST_ITEM2)
		{
			Long itemId = ((Long)((Map)getItem(position)).get(-1));
			if ( itemId != null )
			{
				return itemId;
			}
		}
		else if (itemType == COMPOSITE_LIST_ITEM3)
		{
			if (idsEnabled)
			{
				long itemId = ((RowItem) getItem(position)).getId();
				if ( itemId != -1 )
				{
					return itemId;
				}				
			}
		}
	    return position;
	}
	
	public final boolean isEnabled(int position)
	{
		// The bounds check keeps an out-of-range position from reaching getItem.
		if ( itemType == COMPOSITE_LIST_ITEM3 && position < getCount() )
		{
			return ((RowItem) getItem(position)).isEnabled();
		}
		return super.isEnabled(position);
	}
	
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		T item = getItem(position);
		ViewHolder vh = null;
		// A fresh row is inflated without a parent and its child views are looked up once.
		// Recycled rows reuse the ViewHolder stored as their tag, so the lookups are not repeated
		// while scrolling. A layout may lack some of these IDs, leaving those holder fields null.
		if(convertView == null)
		{
			convertView = inflater.inflate(layoutResId, null);
			vh = new ViewHolder();
			vh.root = convertView;
			vh.selectionMarker = convertView.findViewById(R.id.selection_marker);
			vh.image1 = (ImageView)convertView.findViewById(R.id.image1);
			vh.image2 = (ImageView)convertView.findViewById(R.id.image2);
			vh.arrow1 = (ImageView)convertView.findViewById(R.id.arrow1);
			vh.text1 = (TextView)convertView.findViewById(R.id.text1);
			vh.text2 = (TextView)convertView.findViewById(R.id.text2);
			vh.text3 = (TextView)convertView.findViewById(R.id.text3);
			vh.checkBox1 = (CheckBox)convertView.findViewById(R.id.checkbox1);
			vh.button1 = (Button)convertView.findViewById(R.id.button1);
			vh.buttonLayout = (ViewGroup)convertView.findViewById(R.id.buttonLayout1);
			vh.buttonImage = (ImageView)convertView.findViewById(R.id.buttonImage1);
			vh.imageLayout = (ViewGroup)convertView.findViewById(R.id.imageLayout);
			convertView.setTag(vh);
		}
		else
		{
			vh = (ViewHolder)convertView.getTag();
		}
		
		// Enabled state and marker visibility are set in both branches because a recycled view
		// still carries the values of the row it last showed.
		if ( position == disabledPosition )
		{
			convertView.setEnabled(false);
		}
		else
		{
			convertView.setEnabled(true);
		}
		
		if ( position == highlightedPosition )
		{
			if ( vh.selectionMarker != null )
			{
				vh.selectionMarker.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if ( vh.selectionMarker != null )
			{
				// INVISIBLE keeps the marker's space, so row content does not shift when the
				// highlight moves.
				vh.selectionMarker.setVisibility(View.INVISIBLE);
			}
		}
		
		switch(itemType)
		{
			case 0:
				// Mode 0 shows only the item's toString() text.
				if ( vh.text1 != null )
				{
					vh.text1.setText(item.toString());
				}
				break;
			case SIMPLE_LIST_ITEM:
			{
				Place s = (Place)item;
				if ( vh.image1 != null )
				{
					vh.image1.setImageBitmap(ClientUtils.getMessageIcon(s).getBitmap());
				}
				if ( vh.text1 != null )
				{
					vh.text1.setText(s.toString());
				}
				if ( vh.text2 != null )
				{
					vh.text2.setText(s.getDisplayText());
				}
				if ( vh.text3 != null )
				{
					vh.text3.setText(s.getDistanceText());
				}
				break;
			}
			case COMPOSITE_LIST_ITEM:
				PoiCategory tc = (PoiCategory)item;
				if ( vh.image1 != null )
				{
					if ( tc.getData() != null )
					{
						vh.image1.setImageBitmap( ((RecyclableBitmap)tc.getData()).getBitmap() );
					}
					else
					{
						// Without per-category bitmap data, the bundled search_all drawable is
						// decoded again on each bind.
						Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.search_all);
						vh.image1.setImageBitmap(icon);
					}
				}
				if ( vh.text1 != null )
				{
					vh.text1.setText(tc.toString());
				}
				break;
			case SIMPLE_LIST_ITEM2:
				// Keys are view IDs: image1 maps to a drawable resource Integer and text1 to a
				// String. A missing key leaves the recycled view's previous content in place.
				Map m = (Map)item;
				if ( m.containsKey(R.id.image1) )
				{
					vh.image1.setImageResource((Integer)m.get(R.id.image1));
				}
				if ( m.containsKey(R.id.text1) )
				{
					vh.text1.setText((String)m.get(R.id.text1));
				}
				break;					
			case COMPOSITE_LIST_ITEM2:
				Item it = (Item) item;
				// Item.image.data is cast to RecyclableBitmap. A null image leaves the previous
				// bitmap on a recycled row.
				if ( vh.image1 != null && it.image != null )
				{
					vh.image1.setImageBitmap(((RecyclableBitmap)it.image.data).getBitmap());
				}
				if ( vh.text1 != null )
				{
					vh.text1.setText(it.title);
				}
				if ( vh.text2 != null )
				{
					vh.text2.setText(it.description);
				}
				break;
			case COMPOSITE_LIST_ITEM3:
				RowItem rowItem = (RowItem) item;
				if ( vh.image1 != null )
				{
					rowItem.bindImage(vh.image1);
				}
				// Null strings become empty so that a recycled row's old text is cleared.
				String title = rowItem.getTitle();
				if ( vh.text1 != null )
				{
					vh.text1.setText(title != null ? title : "");
				}
				String subtitle = rowItem.getSubtitle();
				if ( vh.text2 != null )
				{
					vh.text2.setText(subtitle != null ? subtitle : "");
				}
				String detail = rowItem.getDetail();
				if ( vh.text3 != null )
				{
					vh.text3.setText(detail != null ? detail : "");
				}
				// Called after the standard fields are filled, so a subclass can override them or
				// fill other holder views such as the checkbox or buttons.
				rowItem.bindViewHolder(vh);
				break;
			case FILE_LIST_ITEM:
				File file = (File) item;
				if ( vh.text1 != null )
				{
					vh.text1.setText(file.getName());
				}
				if ( vh.text2 != null )
				{
					// Shows the length as a plain byte count, e.g. 2048 becomes "2048".
					vh.text2.setText(Long.toString(file.length()));
				}
			break;
			default:
			break;
		}
		return convertView;
	}
	
	public final void setIdsEnabled(boolean idsEnabled)
	{
		this.idsEnabled = idsEnabled;
	}
	
	/**
	 * The first matching instanceof test wins, so the order decides the mode for an object that is
	 * of more than one of these types. An unknown class is logged only in debug builds and falls
	 * back to mode 0.
	 */
	private void updateItemType(List<T> items)
	{
    	if ( items.size() == 0 )
    	{
    		itemType = 0;
    	}
    	else
    	{
    		T item = items.get(0);
    		if(item instanceof RowItem)
    		{
    			itemType = COMPOSITE_LIST_ITEM3;
    		}
    		else if(item instanceof Place)
    		{
    			itemType = SIMPLE_LIST_ITEM;
    		}
    		else if(item instanceof PoiCategory)
    		{
    			itemType = COMPOSITE_LIST_ITEM;
    		}
    		else if(item instanceof Item)
    		{
    			itemType = COMPOSITE_LIST_ITEM2;
    		}
    		else if(item instanceof File)
    		{
    			itemType = FILE_LIST_ITEM;
    		}
    		else if(item instanceof Map)
    		{
    			itemType = SIMPLE_LIST_ITEM2;
    		}
    		else
    		{
    			if ( AppConfig.debug )
    				Log.d("CompositeAdapter", "CompositeAdapter: Unknown type T");
    			itemType = 0;
    		}
    	}
	}
}
