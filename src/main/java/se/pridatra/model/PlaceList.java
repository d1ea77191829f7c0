/*
 * Holds an ordered list of places together with display, geometry and expiry data, and serializes
 * it as a flagged, tagged record. read and write mirror each other field for field, with each part
 * prefixed by a type tag that picks its class when read back. Parts change through synchronized
 * addPart, insertPart, addNotice and truncateParts; the first two drop the cached bounds so
 * computeBounds rebuilds them. Entries added by addNotice with entryKind 1 also go into matches,
 * which findMatch scans for speed-camera warnings against a GPS fix.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.Shape;
import se.pridatra.util.SpeedWarning;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.Utils;

public class PlaceList implements Streamable {


	/**
	 * Information type.
	 */
	public int kind;


	public String caption;


	public float heading = -1.0F;



	public String label;


	/**
	 * Sort mode passed to Utils.sortVector.
	 */
	public int sortOrder;

	protected Shape icon;


	protected Vector parts;


	/**
	 * Cached bounding box of the parts.
	 */
	protected BoundingBox bounds;


	public Place  anchor;


	public boolean hidden;


	/**
	 * Notices of priority 1, checked by findMatch.
	 */
	private Vector matches;


	public boolean locked;


	/**
	 * The time when this record is no longer relevant.
	 */
	public long expiry;


	public GeoPoint origin;



	/**
	 * Compared by remainingRange with distanceTo from origin, in the same unit.
	 */
	public int radius;


	public int serial;

	public int level;


	/**
	 * Set by the compact constructor from a stored index, or read from the stream.
	 */
	public Place fallback;





	/**
		 * Constructor for reading items.
		 */
		public PlaceList() {
			parts = new Vector();
		}

	//
	// CONSTRUCTORS

	public PlaceList( int type, int capacity ) {

		// kind is 4 for this constructor whatever type is passed.
		kind = 4;
		parts = new Vector( capacity );

	}


	/**
	 * Copies the element references into a new vector, so adding or removing on either vector
	 * later leaves the other unchanged.
	 */
	public PlaceList( int type, Vector parts ) {

		kind = type;

		int i, count;

		count = parts.size();
		this.parts = new Vector(count);

		for (i = 0; i < count; i++) {
			this.parts.addElement(parts.elementAt(i));
		}
	}





	/**
	 * Reads a compact list of places from the stream.
	 *
	 * @param in
	 */
	public PlaceList( CountingDataInputStream in ) {

		// Sets kind 3 and reads a header of part count, level, fallback index and caption, then
		// per part an address, name, display name, two int coordinates and a timestamp.
		kind = 3;
		short count = in.readShort();  // number of parts
		level = in.readShort();
		short fallbackIndex = in.readShort();
		caption = in.readShortString();
		parts = new Vector(count);

		for (int i = 0; i < count; i++) {

			Address address = new Address(in);

			String name = in.readString();
			String displayName = in.readString();

			int x = in.readInt();
			int y = in.readInt();

			long timestamp = in.readLong();

			Place place = new Place((byte) 3,name,address,new GeoPoint(x,y));
			place.displayName = displayName;
			place.timestamp   = timestamp;
			parts.addElement( place );

		}

		// Resolved before sorting, so fallback is the part stored at that index whatever order
		// follows; an index at or past the count yields null.
		fallback = partAt( fallbackIndex );

		setSortOrder(5);

	}


	public PlaceList( Place anchor, boolean flag ) {
		this.anchor = anchor;
		this.hidden = false;
		parts = new Vector(  );
	}


	/**
	 * Any field added or moved here must be added or moved at the same point in write.
	 */
	@Override
	public Streamable read( CountingDataInputStream in ) throws IOException {

		// Leading byte is discarded; write puts 0 there.
		in.readByte();

		this.heading  = in.readFloat();


		if (in.readBoolean()) {
			origin = new GeoPoint(in);
		}

		this.radius  = in.readInt();

		if (in.readBoolean()) {
			fallback = new Place();
			fallback.read( in );
		}

		// With a false flag the existing parts vector is kept, which after the no-argument
		// constructor is empty.
		if (in.readBoolean()) {

			parts = new Vector();

			int count = in.readInt();

			for (int i = 0; i < count; i++) {

				// The type tag before each part picks its class: 3 DirectoryRecord, 2 MessageEntry, 4
				// Page, anything else Place. These must match the tags written in write.
				switch( in.readInt() ) {

											case 3 :
												DirectoryRecord record = (DirectoryRecord)new DirectoryRecord().read(in);
												// DirectoryRecord parts read into a MenuPage get
												// that page as owner.
												if (this instanceof MenuPage) {
													record.setOwner( (MenuPage)this );
												}
												parts.addElement(record);
												break;
					case 2 : { parts.addElement( (Place) new MessageEntry().read(in) ); break; }
					case 4 :
						parts.addElement(  (Page)new Page().read(in) );
						break;
					default : {
						parts.addElement( new Place().read(in) );
						break;
					}
				}
			}
		}


		kind = in.readInt();


		this.locked = in.readBoolean();


		// Icon length in bytes; 0 means no icon, as write emits when icon is null.
		int count = in.readInt();

		if (count > 0) {

			byte[] data = new byte[count];
			in.readFully(data);



			icon = new Shape( AppServices.codec.wrapBytes(data) );

		}

		if ( in.readBoolean() ) {

			this.label = in.readString();

		}

		level = in.readInt();

		if ( in.readBoolean() ) {
			this.bounds = (BoundingBox)new BoundingBox().read(in);
		}

		if (in.readBoolean()) {
			anchor = (Place)new Place().read(in);
		}

		if (in.readBoolean()) {
			caption = in.readString();
		}

		sortOrder = in.readInt();

		// Matches use tag 2 for MessageEntry and any other tag for Place; write emits 2 or 1.
		if ( in.readBoolean() ) {

			matches = new Vector(  );

			count = in.readInt();

			for (int i = 0; i < count; i++) {

				switch( in.readInt() ) {
					case 2: { matches.addElement( new MessageEntry().read(in) ); break; }
					default : matches.addElement( new Place().read(in) );
				}
			}

		}



		hidden = in.readBoolean();

		expiry = in.readLong();

		serial = in.readInt();


		return this;


	}

	/**
	 * Null or empty strings and vectors are written as a false flag, so read leaves the receiver's
	 * current value for them.
	 */
	@Override
	public void write( ProtocolWriter out ) throws IOException {

		out.writeByte(0);

		out.writeFloat(heading);

		if (origin != null) {
			out.writeBoolean( true );
			origin.write( out );
		}
		else {
			out.writeBoolean( false );
		}

		out.writeInt(radius);

		if (fallback != null) {
			out.writeBoolean( true );
			fallback.write( out );
		}
		else {
			out.writeBoolean( false );
		}

		if (parts != null && parts.size() > 0) {

			out.writeBoolean( true );

			out.writeInt( parts.size() );

			int count = parts.size();

			for (int i = 0; i < count; i++) {

				Object part = parts.elementAt( i );

				// Checks run in this order, so an object that is an instance of several of these
				// classes gets the tag of the first match.
				if ( part instanceof DirectoryRecord ) {
					out.writeInt( 3 );
					((DirectoryRecord)part).write(out);
				}
				else
				if ( part instanceof MessageEntry ) {
					out.writeInt( 2 );
					((MessageEntry)part).write( out );
				}
				else
				if ( part instanceof Page ) {
					out.writeInt( 4 );
					((Page)part).write(out);
				}
				else {
					out.writeInt( 1 );
					((Place)part).write( out );
				}
			}
		}
		else {
			out.writeBoolean(false);
		}

		out.writeInt(kind);

		out.writeBoolean( locked );

		if (icon != null) {

			byte[] iconAsBytes = AppServices.codec.encodeImage( icon.data );

			out.writeInt(iconAsBytes.length);
			out.write(iconAsBytes, 0, iconAsBytes.length);
		}
		else
		{
			out.writeInt(0);
		}

		if (label != null && label.length() > 0) {
			out.writeBoolean(true);
			out.writeString(label);
		}
		else
		{
			out.writeBoolean(false);
		}

		out.writeInt(level);

		if (bounds != null) {
			out.writeBoolean(true);
			bounds.write(out);
		}
		else
		{
			out.writeBoolean(false);
		}

		if (anchor != null) {
			out.writeBoolean(true);
			anchor.write(out);
		}
		else
		{
			out.writeBoolean(false);
		}

		if (caption != null && caption.length() > 0) {
			out.writeBoolean(true);
			out.writeString(caption);
		}
		else
		{
			out.writeBoolean(false);
		}

		out.writeInt(sortOrder);

		if (matches != null && matches.size() > 0) {
			out.writeBoolean(true);
			out.writeInt(matches.size());

			int i,count;
			for (i = 0, count = matches.size();i < count;i++) {

				Object match = matches.elementAt( i );

				if (match instanceof MessageEntry) {
					out.writeInt( 2 );
					((MessageEntry)match).write(out);
				}
				else {
					out.writeInt( 1 );
					((Place)match).write(out);
				}
			}
		}
		else
		{
			out.writeBoolean(false);
		}

		out.writeBoolean( hidden );

		out.writeLong( expiry );

		out.writeInt(serial);

	}

	/**
	 * Marks the list as kind 7 even when the entry is rejected as a duplicate. Only newly added
	 * entries with entryKind 1 also go into matches for findMatch.
	 */
	public final synchronized boolean addNotice( MessageEntry v ) {

		kind = 7;

		if ( addPart(v) ) {
			if (v.entryKind == 1) {
				if (matches == null) {
					matches = new Vector();
				}
				matches.addElement(v);
			}
			return true;
		}
		return false;
	}



	/**
	* The cached bounds are reset only when the part is added.
	 *
	 * @param newPart the part to add
	 * @return true if the part was added.
	*/
	public final synchronized boolean addPart( Place newPart ) {


		// indexOf compares with equals, so a part equal to one already present is rejected and the
		// cached bounds kept.
		if (parts.indexOf( newPart ) < 0) {

			bounds = null;
			parts.addElement(newPart);
			return true;

		}
		return false;

	}


/**
 * Unlike addPart this allows duplicates; index must lie between 0 and partCount inclusive or
 * Vector throws.
 */
public final synchronized void insertPart( Place part, int index ) {

	parts.insertElementAt( part, index );
	bounds = null;


}


	public final int partCount() {

		return parts != null ? parts.size() : 0;

	}


	/**
	 * An index past the end gives null; a negative index reaches elementAt and throws.
	 */
	public final Place partAt( int index ) {

		return parts.size() > index ? (Place)parts.elementAt( index ) : null;

	}



	/**
	 * The bounds are cached only if at least one part has a non-zero position.
	 *
	 * @return
	 */
	public final BoundingBox computeBounds() {


		// Parts without a position or at 0,0 are ignored; if none remain, bounds stays null and
		// the scan repeats on the next call.
		if (bounds == null) {

			BoundingBox box = new BoundingBox();

			int i, count, found;

			found = 0;

			for (i = 0,count = parts.size();i<count;i++) {

				GeoPoint position = partAt( i ).position;

				if (position != null) {
					if (position.latitude != 0 || position.longitude != 0) {
						box.extend( position );
						found++;
					}
				}

			}

			if (found > 0) {
				bounds = box;
			}
		}


		return bounds;

	}





	//STATE MANIPULATION




	/**
	* Sets the sort order and sorts the parts by it.
	*/
	public final synchronized void setSortOrder( int order ) {
		// Sort modes are those of Utils.sortVector; the compact stream constructor uses 5.
		sortOrder = order;
		Utils.sortVector( parts, order );
	}




	/**
	 * A label wins unless kind is 7; otherwise kinds 1 and 0 use strings 54 and 53, kind 7 uses
	 * the label, and anything still null falls back to string 535.
	 */
	@Override
	public String toString() {

		String result = null;

		if (label != null && kind != 7) {
			result = label;
		}
		else {


			if (kind == 1) {
				result = AppServices.strings.lookupString(54);
			}
			else if (kind == 0) {
				result = AppServices.strings.lookupString(53);
			}
			else if (kind == 7) {
				result = label;
			}


			if (result == null) {
				result = AppServices.strings.lookupString(535);
			}

		}
		return result;

	}




	public final int remainingRange( GeoPoint p ) {

		// Gives radius minus the distance in metres to the origin, or -1 once that is negative; for
		// example radius 100 and 130 m gives -1.
		int remaining = radius - (int)p.distanceTo( origin );

		return remaining < 0 ? -1 : remaining;

	}




	/**
	 * Checks the camera parts against the fix and returns a speed warning, or null.
	 * @param fix
	 * @return
	 */
	public final SpeedWarning findMatch( GpsFix fix ) {

		SpeedWarning warning = null;

		if (matches != null) {

			for ( int i = 0; i < matches.size(); i++ ) {


				// Takes the match entry at index i.
				Place p = (Place)matches.elementAt( i );

				float dlat   = p.position.latitude - fix.latitude;
				float dlon   = p.position.longitude - fix.longitude;


				// Raw coordinate differences are tested before the squared-distance test from the
				// label.
				if (dlat < 500f && dlon <  2000f) {

					String labelFromCamera = p.label;

					if (labelFromCamera == null) continue;


					try {



						// The label holds '#'-separated fields: code, speed (default 30), maximum
						// distance (default 500) and a comma list of direction and arc pairs; for
						// example 1#50#300#90,45 gives code 1, speed 50, a limit of 300 squared to
						// 90000, and one pair with direction 90 and arc 45.
						Tokenizer tokens = new Tokenizer(labelFromCamera,  '#');

						int code = tokens.nextInt();

						// Only codes 1 and 2 can produce a warning.
						if ( code != 1 && code != 2 ) continue;

						int SPEED_AT_CAMERA = tokens.nextIntOrDefault(30);
						float distanceSquared = fix.distanceSquaredTo( p.position );



						float maxDistanceSquared = tokens.nextIntOrDefault(500);
						maxDistanceSquared*=maxDistanceSquared;

						if (distanceSquared < maxDistanceSquared) {

						String directions = tokens.nextToken();

							Tokenizer directionTokens = new Tokenizer( directions, ',' ); // Directions

								while ( directionTokens.hasMoreTokens() ) {


									int AUTHORIZED_DEGREES_OFF = directionTokens.nextInt();
									int MAX_ARC = directionTokens.nextInt();

									// Requires fix.absHeadingDelta of the pair's direction to be
									// below the arc, and of the bearing to the camera to be below
									// the arc capped at 90.
									if ( fix.absHeadingDelta(AUTHORIZED_DEGREES_OFF) < MAX_ARC && fix.absHeadingDelta( fix.bearingTo(p.position) ) < Math.min( MAX_ARC, 90) ) {


										warning = new SpeedWarning(code, SPEED_AT_CAMERA, (int)AppServices.fastMath.floorFloat( distanceSquared ), (byte) 50 );
										warning.cameraPosition = p.position;

										// With limit 50 a speed of 48 returns at once; 47 keeps
										// the warning with type 0 and the scan goes on, so the
										// last such match is what gets returned.
										if (fix.speed > SPEED_AT_CAMERA-3) {
											return warning;
										}
										else {
											warning.type = 0;
										}
									}

								}

							}




					}
					catch (Exception e) {
						// A label that fails to parse is logged and only that entry is skipped.
						AppServices.logger.logError("cam", e);
					}

				}

			}
		}

		return warning;

	}




	/**
	 * Zero sets expiry to 0; otherwise it is now plus seconds in milliseconds, so 60 gives now +
	 * 60000. The product is computed as int, and a short times 1000 stays within int range.
	 */
	public final void setExpiry( short seconds ) {

		if ( seconds != 0 ) {

			expiry = System.currentTimeMillis() + seconds * 1000;

		}
		else
		{
			expiry = seconds;
		}

	}




	/**
	 * Removes parts from the end until size remain, dropping each from matches too so findMatch
	 * stops seeing it; a size at or above partCount removes nothing.
	 */
	public final synchronized void truncateParts( int size ) {

		for (int i = parts.size()-1; i >= size;i--) {

			Object part = parts.elementAt( i );

			parts.removeElementAt(i);

			if (matches != null) {
				matches.removeElement(part);
			}

		}


	}




	/**
	 * True for kind 3, set by the compact stream constructor, or kind 7, set by addNotice, and for
	 * lists read with either kind.
	 */
	public final boolean isPublished() {

		return kind == 3 || kind == 7;

	}


}
