/*
 * Keeps the user's destinations in three lists and persists them as one record under ByteStore id
 * 3. Active places carry an id taken from nextId; removing a locked one moves it to deleted with
 * visible set, and addPending keeps pending capped at 20 candidates, newest first. save writes all
 * three lists as one sequence and load sorts each record back by its kind and visible flag, so
 * those fields must stay consistent with the list a place is in. Most mutators end with save,
 * which also refreshes unseenCount; a non-null filter turns both load and save into no-ops.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.util.ByteStore;
import se.pridatra.util.Utils;

public final class Destinations {

    /**
     * Places with an assigned id, resorted with Utils.sortVector mode 0 after each insertion,
     * merge or rename.
     */
    private Vector active;
    /**
     * Removed places that were locked, kept with visible set so save stores them and getVisible
     * reports them; replaceAll empties it.
     */
    private Vector deleted;
    /**
     * Candidates without an id; load puts each stored record whose kind is 0 here.
     */
    public Vector pending;
    /**
     * Restored by load, set true by replaceAll, cleared by commit and by a failed load.
     */
    private boolean valid;
    /**
     * Set by mutations that touch a place; only setChanged clears it, and save does not write it.
     */
    private boolean changed;
    /**
     * Next id handed out by addActive and commit; 1 on a fresh list, and replaceAll with a filter
     * change resets it to one above the highest generated id.
     */
    private int nextId;


    // If set, the list is neither loaded from nor saved to storage.
    public String filter;
    /**
     * Number of active places with category 6 whose active flag is false, recounted by load and
     * save.
     */
    public int unseenCount;
    protected BoundingBox bounds;

    public final boolean isChanged() {
        return changed;
    }

    public final void setChanged( boolean b ) {
        this.changed = b;
    }



    public Destinations() {

        this.active = new Vector();
        this.deleted = new Vector();
        this.pending = new Vector();
        this.valid = false;
        this.changed = false;
        this.nextId = 1;
        this.filter = null;
        this.unseenCount = 0;
        this.bounds = null;

    }


    /**
     * Rebuilds active from storage, while pending and deleted are appended to rather than cleared.
     * With no stored data active is just emptied; a bad header or an IOException in the main
     * section leaves active empty and valid false, and unseenCount is recounted only when stored
     * data exists.
     */
    public final void load()
    {

        if ( filter != null ) { return; }

        active = new Vector();

        byte[] data = ByteStore.load( 3 );

        if ( data != null )
        {
            try
            {
                // header: "DIS" followed by the file version digit

                CountingDataInputStream in = new CountingDataInputStream( data, false );
                byte[] header = new byte[3];
                in.readFully( header );
                String tag = new String( header, "ISO-8859-1" );

                // The version is one ASCII digit; save writes '9', so this yields 9, and anything
                // below 5 is rejected.
                int version = in.read() - '0';

                if ( !tag.equals( "DIS" ) || version < 5 )
                {
                    throw new IOException( "Wrong header in destinations file" );
                }

                valid = in.readBoolean();
                nextId = in.readInt();
                short count = in.readShort();
                for ( int i = 0; i < count; i++ )
                {

                    Place place = new Place( in, 0, version );



                    // A nonzero kind is an assigned id: visible records go to deleted, the rest to
                    // active, and category 6 marks those whose area is the received key.
                    if ( place.kind != 0 )
                    {
                        if ( "@@received".equals( place.area ) )
                        {
                            place.category = 6;
                        }
                        else
                        {
                            place.category = 4;
                        }

                        (place.visible?deleted:active).addElement( place );

                    }
                    else
                    {
                        // kind 0 means no id has been assigned, so the record is a pending
                        // candidate.
                        place.category = 5;

                        pending.addElement( place );
                    }
                }

                // This optional section has its own handler so that a short or damaged tail leaves
                // the main lists already read intact.
                try {


                    // received destinations
                    count = in.readShort();
                    for ( int i = 0; i < count; i++ ) {

                        Place place = new Place( in, 0, version );
                        place.category = 6;
                        place.area = "@@received";


                        // addActive acts only on places whose kind is 0, giving them a fresh id
                        // and saving; places from this section that already have an id are not
                        // added.
                        addActive( place );

                    }
                } catch (Exception e) {
                   // errors in the received section are ignored
                }


            }
            catch ( IOException e )
            {
                active = new Vector();
                valid = false;
            }

            updateUnseenCount();

        }
    }


    public final boolean isValid()
    {

        return valid;
    }


    public final int activeCount()
    {

        return active.size();
    }


    /**
     * Returns the first active place for which place.isSameAs(existing) holds, or null; pending
     * and deleted are not searched.
     */
    public final Place findEquivalent( Place place )
    {

        for ( int i = 0; i < active.size(); i++ )
        {
            Place existing = (Place)active.elementAt( i );
            if ( place.isSameAs( existing ) )
            {
                return existing;
            }
        }
        return null;
    }


    /**
     * Looks up an active place by its kind, which holds its id; linear search, null when absent.
     */
    public final Place findById( int id ) {

        for (int i = 0; i < active.size(); i++) {
            Place place = (Place)active.elementAt( i );
            if (id == place.kind) {
                return place;
            }
        }

        return null;
    }


    public final Place getActive( int nr )
    {

        return (Place)active.elementAt( nr );
    }


    /**
     * Does nothing for a place that already has an id. Otherwise, with nextId 7 the place gets id
     * 7 and nextId becomes 8; it is then sorted into active, dropped from pending, recorded in
     * DestinationHistory and saved before changed is set.
     */
    public final void addActive( Place place ) throws IOException
    {
        if ( place.kind == 0 )
        {
            place.kind = nextId;
            nextId++;
            place.touch();
            active.addElement( place );
            Utils.sortVector( active, 0 );
            pending.removeElement( place );

            DestinationHistory.INSTANCE.add( (Object)place );


            save();
            changed = true;
        }
    }


    /**
     * Counts received places (category 6) whose active flag is still false.
     */
    private void updateUnseenCount() {

        int unseen = 0;

        for ( int i = 0; i < active.size(); i++ )
        {

            Place place = getActive( i );



            if ( place.category == 6 &&  !place.active)
            {
                unseen++;
            }

        }


        unseenCount = unseen;
    }


    /**
     * Unlocked places simply disappear; locked ones become tombstones in deleted so the removal is
     * stored and shows up in getVisible. The history entry and save happen in both cases.
     */
    public final void removeActive( Place place ) throws IOException
    {

        active.removeElement( place );
        if ( place.locked )
        {
            place.visible = true;
            place.touch();
            deleted.addElement( place );
            changed = true;
        }


        DestinationHistory.INSTANCE.add( place );



        save();

    }


    /**
     * Removes every active place whose area equals key, with the same locked-tombstone rule as
     * removeActive, then saves even if nothing matched.
     */
    public final void removeByKey( String key ) throws IOException
    {

        for ( int i = 0; i < active.size(); i++ )
        {

            Place place = getActive( i );

            if ( key.equals( place.area ) )
            {

                Object element = active.elementAt( i );

                if (element instanceof Place) {
                DestinationHistory.INSTANCE.add( (Place)element );
                }
                active.removeElementAt( i );

                if ( place.locked )
                {
                    place.visible = true;
                    place.touch();
                    deleted.addElement( place );
                    changed = true;
                }
                // Step back because removeElementAt shifted the next place into slot i; with
                // matches at 2 and 3, the second would otherwise be skipped.
                i--;
            }

        }
        save();

    }


    public final int pendingCount()
    {

        return pending.size();
    }


    public final Place getPending( int nr )
    {

        return (Place)pending.elementAt( nr );
    }


    /**
     * Ignores places already in pending or active by isSameAs, and places of category 11. What
     * gets stored is a new Place built from the argument and 5.
     */
    public final void addPending( Place place ) throws IOException
    {
        boolean found = false;


        for ( int i = 0; i < pending.size(); i++ )
        {
            if ( place.isSameAs( (Place)pending.elementAt( i ) ) )
            {
                found = true;
                break;
            }
        }


        if ( found )
        {
            return;
        }


        for ( int i = 0; i < active.size(); i++ )
        {

            if ( place.isSameAs( (Place)active.elementAt( i ) ) )
            {
                found = true;
                break;
            }
        }

        if ( found || place.category == 11 )
        {
            return;
        }

        place = new Place( place, (byte) 5 );

        // Newest goes to index 0; at 20 or more entries index 19 is dropped first, so a full list
        // of 20 stays at 20 and loses its oldest entry.
        if ( pending.size() < 20 )
        {
            pending.insertElementAt( place, 0 );
        }
        else
        {
            pending.removeElementAt( 19 );
            pending.insertElementAt( place, 0 );
        }

        save();
    }


    public final void removePending( Place place ) throws IOException
    {
        pending.removeElement( place );


        save();
    }

    /**
     * Replaces the vector instead of clearing it, so a Vector taken earlier from the public
     * pending field keeps its old contents.
     */
    public final void clearPending() throws IOException {
        pending = new Vector();
        save();
    }



    /**
     * Writes the header, valid, nextId, a short total count and then active, pending and deleted
     * in that order; load reads them back as one sequence and reassigns each record by kind and
     * visible. The total must fit a signed short for load to read it back.
     */
    public final void save() throws IOException
    {


        if ( filter != null ) { return; }

        ProtocolWriter out = new ProtocolWriter();
        out.write( "DIS".getBytes( "ISO-8859-1" ) );
        // 57 is the ASCII code of '9', the version digit load parses.
        out.write( 57 ); // version '9'
        out.writeBoolean( valid );
        out.writeInt( nextId );
        int activeSize = active.size();
        int pendingSize = pending.size();
        int i;
        int deletedSize = deleted.size();
        out.writeShort( activeSize + pendingSize + deletedSize );
        for ( i = 0; i < activeSize; i++ )
        {
            ((Place)active.elementAt( i )).writeCompact( out, 0, true );
        }
        for ( i = 0; i < pendingSize; i++ )
        {
            ((Place)pending.elementAt( i )).writeCompact( out, 0, true );
        }


        for ( i = 0; i < deletedSize; i++ )
        {
            ((Place)deleted.elementAt( i )).writeCompact( out, 0, true );
        }

        // Recounted here so every mutator that saves keeps unseenCount current.
        updateUnseenCount();

        ByteStore.store( 3, out.toByteArray(), true );
    }


    /**
     * Returns a new vector of active places with nonzero updateTime followed by every deleted
     * place; replaceAll zeroes updateTime and empties deleted, so right after it the result is
     * empty.
     */
    public final Vector getVisible() {

        Vector result = new Vector();

        for (int i = 0; i < active.size();i++) {

            Place place = (Place)active.elementAt( i );

            if (place.updateTime != 0) {
                result.addElement( place );
            }

        }
        for (int i = 0;i < deleted.size();i++) {

            result.addElement( (Place)deleted.elementAt( i ) );

        }

        return result;
    }



    /**
     * With filterChange, active is replaced wholesale by generatedPlaces and nextId becomes one
     * above their highest kind: kinds 3, 8, 5 give nextId 9. Otherwise generatedPlaces are merged
     * by id: visible ones remove the match, others overwrite an existing place's fields or are
     * appended, and every active place ends with updateTime 0 and locked set. Either way deleted
     * is emptied, old labels cleared, valid set and the list saved, though a non-null filter makes
     * that save a no-op.
     */
    public final void replaceAll( boolean filterChange, String filter, Place[] generatedPlaces ) throws IOException {

            deleted.removeAllElements();

        this.filter = filter;


        int i, count;


        for (i = 0;i < active.size();i++) {
            getActive( i ).label = null;
        }


        if (filterChange) {

            count = generatedPlaces.length;

            active.removeAllElements();

            nextId = 1;

            valid = true;

            for (i = 0; i < count; i++) {

                Place place = generatedPlaces[i];

                if (place.kind >= nextId) {
                    nextId = place.kind+1;
                }

                place.updateTime = 0;

                active.addElement( place );

            }

            Utils.sortVector( active, 0 );

            save();
        }
        else {

            for (Place place : generatedPlaces) {

                int existingIndex = indexOfId( place.kind );


                if (place.visible) {
                    // Deleted destination
                    if (existingIndex != -1) {
                        active.removeElementAt( existingIndex );
                    }
                }
                // Existing destination: take over its fields
                else {

                    if (existingIndex != -1) {

                        Place existing = getActive( existingIndex );
                        existing.setName( place.getName() );
                        existing.contactInfo = place.contactInfo;
                        existing.position = place.position;
                        existing.street = place.street;
                        existing.zip = place.zip;
                        existing.description = place.description;
                        existing.area = place.area;
                        // Clearing active makes a merged received place count as unseen again at
                        // the next save.
                        existing.active = false;


                    }
                    // New destination
                    else {

                        if ("@@received".equals( place.area )) {
                            place.category = 6;
                        }

                        active.addElement( place );
                    }
                }
            }

            for (i = 0; i < active.size(); i++) {
                getActive( i ).updateTime = 0;
                // Locking every merged place means a later removal keeps a tombstone in deleted.
                getActive( i ).locked = true;
            }

            valid = true;

            Utils.sortVector( active, 0 );
            save();
        }

    }


    /**
     * Position in active of the place whose kind equals id, or -1; replaceAll uses it to match
     * incoming places.
     */
    public final int indexOfId(int id) {
        for (int i = 0; i < active.size(); i++) {
            if ((getActive( i ).kind == id)) {
                return i;
            }
        }
        return -1;
    }


    public final void sortActive() {

        Utils.sortVector( active, 0 );

    }

    /**
     * Gives every active place with a negative kind a fresh id from nextId, touches all of them,
     * clears valid and saves; changed becomes true only when active is not empty.
     */
    public final void commit() throws IOException {


        for (int i = 0, count = active.size();i < count;i++) {

            Place place = getActive( i );

            if (place.kind < 0) {
                place.kind = nextId;
                nextId++;
            }

            place.touch();


            changed = true;
        }


        valid = false;
        

        save();

    }


    /**
     * Sums (category index + longitude + latitude) times the 1-based position over places that
     * have a position, so the result depends on order: a place with category index 2, longitude 10
     * and latitude 20 adds 32 at index 0 and 64 at index 1.
     */
    @Override
    public final int hashCode() {

        int hash = 0;
        int i = 0;
        while (i < active.size()) {

            Place place = getActive( i );

            GeoPoint pos = place.position;

            if (pos != null) {
                hash += (int)((place.getCategoryIndex() + (pos.longitude + pos.latitude)) * ( i+1 ));
            }

            i++;
        }

        return hash;
    }


    /**
     * Moves every active place from area oldKey to newKey, touching each, then resorts and saves
     * even when nothing matched.
     */
    public final void renameKey( String oldKey, String newKey ) throws IOException {

int i;


        for (i = 0; i < active.size();i++) {

            Place place = getActive( i );

            if (oldKey.equals( place.area )) {
                place.area = newKey;
                place.touch();
                changed = true;
            }

        }


        sortActive();

        save();

    }


    /**
     * A null name gives a kind-4 PlaceList holding all active places; otherwise only those whose
     * area equals name ignoring case, in active order.
     */
    public final PlaceList filterByName( String name ) {



        PlaceList filteredList;
        if (name == null) {
            filteredList= new PlaceList( 4, active );
        }
        else {

            filteredList = new PlaceList( 4, active.size() );
            int i;


            for (i = 0; i < active.size();i++) {

                Place place = getActive( i );

                if (name.equalsIgnoreCase( place.area )) {

                    filteredList.addPart( place );

                }

            }

            
        }

        return filteredList;
    }


    /**
     * True when some active place's position equals the argument; position must not be null
     * because equals is called on it.
     */
    public final boolean containsPosition( GeoPoint position ) {

        boolean found = false;
        for (int i = 0; i < active.size();i++) {
            if (position.equals( getActive( i ).position )) {
                found = true;
                break;
            }
        }
        return found;
    }



    /**
     * Returns the most recently added destination if it lies at the given position.
     *
     * @param position
     * @return
     */
    public final Place lastMatching( GeoPoint position ) {

        // If the newest id no longer exists, null is returned.
        Place place = findById( nextId-1 );

        if (place == null || !place.position.equals( position )) {
            return null;
        }

        return place;
    }
}
