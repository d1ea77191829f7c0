/*
 * Models a directory entry, built on Place, that comes either from a menu page's binary listing
 * via the stream constructor or from a saved stream via read, and is saved by write. read and
 * write mirror each other: base Place fields first, then a length-prefixed image, then
 * flag-guarded text, review summary, tag and alias, then the ordinal. The ordinal is copied from
 * the owning page so that sortKey still works when a restored record has no owner.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.palette.api.AppServices;
import se.pridatra.core.model.io.Streamable;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.Shape;
import se.pridatra.util.Tokenizer;

public class DirectoryRecord extends Place implements Streamable {
    
    private MenuPage owner = null;
    
    private Shape payload = null;
    
    public boolean visible3 = false;
    
    private ReviewSummary extra = null;
    
    private String text = null;
    
    private String tag = null;
    
    private String alias = null;
    
    private int ordinal = 0;
    
    public DirectoryRecord() {
    	
    	type = 0;

    }
    
    public DirectoryRecord(MenuPage owner, CountingDataInputStream in, Shape[] resources) {
        
        this.owner = owner;
        // The page's ordinal is copied now so sortKey can fall back to it once no owner is
        // attached.
        ordinal = owner.ordinal;

        // The flag is inverted: false gives type 1, true gives type 0.
        type = !in.readBoolean() ? (byte) 1 : (byte) 0;

        label = in.readShortString();
        
        // A null string leaves the inherited name unchanged, and the same holds for zip and street
        // below.
        String s = in.readString();
        if (s != null) {
            name = s;
        }
        
        // The index byte is consumed even when resources is null, which keeps later fields
        // aligned; when a table is given, the index must lie within it.
        int i = in.read();
        if (resources != null) {
            payload = resources[i];
        }
        
        // Two strings are read and discarded only to move past them in the stream.
        in.readString();
        in.readString();
        
        s = in.readString();
        if (s != null) {
            zip = s;
        }
        
        category = (byte) in.readShort();
        
        s = in.readString();
        if (s != null) {
            street = s;
        }
        
        description = in.readShortString();
                
        // Each optional block is preceded by a presence flag and is read only when that flag is
        // true.
        if (in.readBoolean()) {
        	
            contactInfo = new Address(in);
            
        }
        
        if (in.readBoolean()) {

        	int lat = in.readInt();
        	int lon = in.readInt();

        	position = new GeoPoint(lat, lon);
        	
        }
        
        visible3 = in.readBoolean();
        
        if (in.readBoolean()) {
        	
	        extra = new ReviewSummary(in);
	        
        }

        text = in.readShortString();

        tag = in.readString();

        alias = in.readShortString();

        email = in.readString();
        
        // The inherited readEntries consumes the rest of this record's data.
        readEntries(in);
        
    }
    
    @Override
    public final Streamable read(CountingDataInputStream in) throws IOException {
    	
    	// The base fields must be read first because write emits them first.
    	super.read(in);

        // A length of 0 means no image, and any existing payload is kept.
        int dataSize = in.readInt();
		if (dataSize > 0) {		

			byte[] imageData = new byte[dataSize];
			in.readFully(imageData);
		
			payload = new Shape(AppServices.codec.wrapBytes(imageData));
						
		}
        
        // Each optional field is guarded by a flag, and an absent field keeps its current value.
        if (in.readBoolean()) {
        	
	        text = in.readShortString();
	        
        }

        if (in.readBoolean()) {
        	
	        extra = (ReviewSummary) new ReviewSummary().read(in);
	        
        }

        if (in.readBoolean()) {
        	
	        tag = in.readString();
	        
        }

        if (in.readBoolean()) {
        	
	        alias = in.readString();
	        
        }
        
        ordinal = in.readInt();
    	
		return this;
	}
    
    @Override
    public final void write(ProtocolWriter out) throws IOException {
    	
    	super.write(out);

		// The image is re-encoded and prefixed with its byte count so read can allocate exactly
		// that many bytes.
		if (payload != null) {

			byte[] imageData = AppServices.codec.encodeImage(payload.data);
			out.writeInt(imageData.length);
			out.write(imageData, 0, imageData.length);
						
		} else {
		
			out.writeInt(0);
			
		}

        // Null and empty text are both written as absent, so a fresh record restored by read keeps
        // text null rather than empty.
        if (text == null || text.length() <= 0) {
        	
        	out.writeBoolean(false);
        	
        } else {
        	
        	out.writeBoolean(true);
        	out.writeShortString(text);
        	
        }
        
        if (extra == null) {
        	
        	out.writeBoolean(false);
        	
        } else {
        	
        	out.writeBoolean(true);
        	extra.write(out);
        	
        }

        if (tag == null || tag.length() <= 0) {
        	
        	out.writeBoolean(false);
        	
        } else {
        	
        	out.writeBoolean(true);
        	out.writeString(tag);
        	
        }
        
        if (alias == null || alias.length() <= 0) {
        	
        	out.writeBoolean(false);
        	
        } else {
        	
        	out.writeBoolean(true);
        	out.writeString(alias);
        	
        }
        
        out.writeInt(ordinal);
					
	}

    @Override
    public final Shape getSource() {
        return payload;
    }
    
    /**
     * The owner must not be null, since its ordinal is read at once.
     */
    public final void setOwner(MenuPage owner) {
        
        this.owner = owner;
        ordinal = owner.ordinal;
        
    }
    
    public final int sortKey() {
    	
    	// A live owner wins: if its ordinal changed from 3 to 5, 5 is returned, while a restored
    	// record without an owner returns its saved value.
    	return owner == null ? ordinal : owner.ordinal;
    	
	}

    @Override
    public final Vector getTags() {
    	
        // Only null text falls back to defaultTags; an empty string is still passed to the
        // tokenizer.
        return text == null ? defaultTags : Tokenizer.split(text);
        
    }
    
    @Override
    public final String getDetail() {
    	
        return tag;
        
    }
    
    @Override
    public final String getInfo() {
    	
        return alias;
        
    }

    @Override
    public final ReviewSummary getMedia() {
    	
        return extra;
        
    }

    @Override
    public boolean equals(Object other) {

        return super.equals(other);
        
    }

    @Override
    public int hashCode() {
    	
    	return super.hashCode();
    	
    }
    
}
