/*
 * Holds point-of-interest categories as a tree of at most two levels when loaded from a server
 * blob. The static load parses that blob into global tables: items, optional codes and roots, and
 * the special rootItem. While loading, it passes the names of shared categories to
 * RecentDestinations bucket 6 along with a frame cache. read and write use a separate recursive
 * format for saving single categories. copy relies on rootItem having been set by load.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.ImageData;
import se.pridatra.util.Shape;

public class PoiCategory implements Streamable {
	
    public static int version = 0;

	public static PoiCategory[] items;

	public static int[] codes;

	public static PoiCategory[] roots;
	
	public static PoiCategory rootItem = null;
	
    public String label = null;
	
	public int id;
	
	private String name = null;
	
	public boolean selectable = false;

	public boolean editable = false;
	
	public boolean expandable = false;
	
	public boolean removable = false;
	
	public boolean shared = false;
	
	private Shape data;
    
	public boolean locked = false;

	public PoiCategory[] children;

	public static void load(byte[] bytes) throws IOException {
		
		CountingDataInputStream in = new CountingDataInputStream(bytes, false);

		version = in.readInt();

    	// The count is one unsigned byte from read(), so at most 255 resources; each Shape is
    	// given the partly filled array.
    	int num = in.read();
    	Shape[] resources = new Shape[num];

    	for (int i = 0; i < num; i++) {			
    		resources[i] = new Shape(in, resources);
    	}
    	
    	// The category count is also one unsigned byte.
    	int size = in.read();    	   	
    	
    	items = new PoiCategory[size];
    	
    	RecentDestinations recent = RecentDestinations.INSTANCE;
    			
    	CacheItem cache = null;
    	
    	// A cache frame is looked up only when bucket 6 already has entries, at one millisecond
    	// before its latest item: latest at 10000 ms asks for frame 9999; otherwise null is passed
    	// on.
    	if (recent.getBucket(6) != null && recent.getBucket(6).size() > 0) {

    		CacheItem latest = recent.getLatest(6);
    		
        	cache = AppServices.frames.frameAt(latest.getMillis() - 1);    		
    		
    	}
    	
    	for (int i = 0; i < size; i++) {

			// copyFirst is true only here, so top-level items read their children and children do
			// not.
			items[i] = new PoiCategory(in, resources, cache, true);
			
    		// the item with id 1923 is kept apart as the root item
    		if (items[i].id == 1923) {
    			
    			// Because of the else, rootItem is never passed to addFromSource even if it is
    			// shared.
    			rootItem = items[i];
    		       		
    		} else if (items[i].shared) {
    			
    			recent.addFromSource(6, items[i].name, cache, true);
    			
    		}    		

		}
    	
    	// The codes and roots section is present only when this flag is true.
    	if (in.readBoolean()) {

	    	size = in.readByte();
	    	codes = new int[size];
	    	
	    	for (int i = 0; i < size; i++) {
	    		codes[i] = in.readInt();
	    	}
	
	    	size = in.readByte();
	    	
	    	Vector v = new Vector();
	    	
	    	roots = new PoiCategory[size];
	    	
	    	// Ids are matched only against top-level items, and unknown ids are skipped: with
	    	// three ids and one missing, roots ends with length 2.
	    	for (int i = 0; i < size; i++) {
	    		int id = in.readInt();
	    		
	    		for (int j = 0; j < items.length; j++) {

	    			if (items[j].id == id) {
	    				v.addElement(items[j]);
	    				break;
	    			}
				}
	    	}
	
	    	roots = new PoiCategory[v.size()];
	    	
	    	for (int i = 0; i < roots.length; i++) {
				roots[i] = (PoiCategory) v.elementAt(i);
			}
    	}
        
		// A settings save is scheduled after every load.
		UserSettings.getInstance().scheduleSave();

	}
	
	private PoiCategory(CountingDataInputStream in, Shape[] resources, CacheItem cacheItem, boolean copyFirst) {
		
		id = in.readShort();

		name = in.readString();
		
		// Each bit sets one flag: for example, 17 (bits 1 and 16) makes the category selectable
		// and shared.
		int flags = in.read();
		
		selectable = (flags & 1) > 0; 
		editable = (flags & 2) > 0; 		
		expandable = (flags & 4) > 0; 
		removable = (flags & 8) > 0;
		shared = (flags & 16) > 0;
		locked = (flags & 32) > 0;
		
		// The resource index must be inside the shared table built by load.
		data = resources[in.read()];
		
		RecentDestinations recent = RecentDestinations.INSTANCE;
		
		if (copyFirst) {
			
			int num = in.read();
			
			if (num > 0) {
				
		    	children = new PoiCategory[num];
		    	
		    	for (int i = 0; i < num; i++) {
		    		
		    		PoiCategory item = new PoiCategory(in, resources, cacheItem, false);
		    		
		    		// Shared children are also passed to RecentDestinations, using the same cache
		    		// frame as their parent.
		    		if (item.shared) {
		    			recent.addFromSource(6, item.name, cacheItem, true);
		    		}
		    		
		    		children[i] = item;
		    	}
		    	
				}	
			
			}
		
	}

	/**
	 * Builds a category with every flag off and no children or label.
	 */
	public PoiCategory(int id, String name, int zoom, Shape data) {

		this.id = id;
		this.name = name;
		
		selectable = false;
		editable = false;		
		expandable = false; 
		removable = false;
		shared = false;
		
		this.data = data;
		
	}
	
	@Override
	public final Streamable read(CountingDataInputStream in) throws IOException {
		
		// The leading byte, which write always emits as 0, is skipped.
		in.readByte();

        shared = in.readBoolean();
        selectable = in.readBoolean();
        removable = in.readBoolean();
        editable = in.readBoolean();
        
        int dataSize = in.readInt();
		if (dataSize > 0) {		

			byte[] imageData = new byte[dataSize];
			in.readFully(imageData);
		
			data = new Shape(AppServices.codec.wrapBytes(imageData));
						
		}
		
        // Here the id is a full int, unlike the short used by the load format.
        id = in.readInt();
        
        if (in.readBoolean()) {
        	
	        name = in.readString();        
	        
        }
                
        expandable = in.readBoolean();
        
        if (in.readBoolean()) {
        	
	        label = in.readString();        
	        
        }
        
    	// Children are read recursively, so the depth is bounded only by the stream.
    	int size = in.readInt();
    	
    	if (size > 0) {
    		
    		children = new PoiCategory[size];
    		
    		for (int i = 0; i < size; i++) {
				
    			children[i] = (PoiCategory) new PoiCategory().read(in);
    			
			}
    		
    	}
    		        
        return this;
		
	}

	@Override
	public final void write(ProtocolWriter out) throws IOException {

		out.writeByte(0);
		
		out.writeBoolean(shared);
		out.writeBoolean(selectable);
		out.writeBoolean(removable);
		out.writeBoolean(editable);
		
		// An image is written only when both the Shape and its data exist; otherwise a zero length
		// marks none.
		if (data != null && data.data != null) {

			byte[] imageData = AppServices.codec.encodeImage(data.data);
			out.writeInt(imageData.length);
			out.write(imageData, 0, imageData.length);
						
		} else {
		
			out.writeInt(0);
			
		}
		
		out.writeInt(id);

		// An empty name is written as absent, and read then leaves the name unchanged.
		if (name == null || name.length() <= 0) {
			
			out.writeBoolean(false);
			
		} else {
			
			out.writeBoolean(true);
	        out.writeString(name);
	        
		}
		
		out.writeBoolean(expandable);
		
		if (label == null || label.length() <= 0) {
			
			out.writeBoolean(false);
			
		} else {
			
			out.writeBoolean(true);
	        out.writeString(label);
	        
		}

		// The child count is always written, 0 when there are no children, so read knows how many
		// to consume.
		out.writeInt(children == null ? 0 : children.length);		

	    if (children != null) {

	    	for (int i = 0; i < children.length; i++) {
	    		
	    		AppServices.logger.log("4 " + i);
	    		children[i].write(out);
	    		AppServices.logger.log("4s" + i);
	    		
	    	}
	    	
	    }    	
	    		
	}
	
	@Override
	public String toString() {
		return label != null ? label : name;
	}

    public final ImageData getData() {
        // Any labelled category, such as one from copy, yields no image here even if it holds
        // image data.
        return label != null || data == null ? null : data.data;
    }
    
    public final String getName() {
        return name;
    }
    
    /**
     * rootItem must already be set by load; the copy takes rootItem's image and expandable, gets
     * label string 313 if this category has children or 219 if not, and keeps no children.
     */
    public final PoiCategory copy() {

    	PoiCategory item = new PoiCategory(id, name, 0, rootItem.data);

		item.label = children != null ? AppServices.strings.lookupString(313) : AppServices.strings.lookupString(219);
		item.expandable = expandable;

		return item;
		
    }
    
    /**
     * read uses this empty instance to restore each child.
     */
    public PoiCategory() {
    	
    	
    }

}
