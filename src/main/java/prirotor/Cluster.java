/*
 * Holds one node of a tree of data blocks read through a BlockReader. A table of contents (TOC)
 * gives each record's type code and byte length. The records are decoded into ValueStore columns,
 * and an optional trailing child table lists the node's children by class id and type id. readFrom
 * drives loading and calls onRecordRead before each record is decoded, onRecordReady after each
 * record that is not a string table, and onLoaded once at the end, so subclasses can hook in.
 * Children are built lazily by getChild and createChild, but only attachChild stores them in the
 * children array and registers them with a ClusterCache, which later evicts them through
 * clearCache and removeChild.
 */
package prirotor;

import com.app.logging.Logger;
import prirotor.a.BitReader;
import prirotor.a.BlockReader;
import prirotor.a.ListCursor;
import prirotor.config.ObjectList;

class Cluster
{
    private static final Logger LOG = Logger.forTag("prirotor.Cluster");

    /**
     * Built only when a string table record (type code -15) is read, and null otherwise, so
     * getString depends on such a record having been loaded.
     */
    private ObjectList strings;
    
    /**
     * Child table read from the last TOC entry: column 0 holds each child's class id and column 1
     * its type id, with rows addressed 1-based.
     */
    private final ValueStore data = new ValueStore(  );
    private final GeoDataset loader;
    /**
     * Position of this node within its parent's numbering. createChild sets offset and stride from
     * getRange only when the child has the parent's level; otherwise they keep their constructor
     * values.
     */
    protected int offset;
    protected int level;
    protected int stride;
    private final Cluster parent;
    private final short index;
    /**
     * Cursor into the ClusterCache list, set by attachChild and nulled by clearCache when the node
     * is evicted.
     */
    protected ListCursor cacheNode;
    private Cluster[] children;
    protected ValueStore[] records;
    
    Cluster( GeoDataset loader, Cluster parent, short index )
    {
	this.loader = loader;
	this.offset = 0;
	this.level = 1;
	this.stride = 1;
	this.parent = parent;
	this.index = index;
	this.cacheNode = null; /* null when not in cache */
	this.children = new Cluster[0];
	this.records = new ValueStore[0];
    }
    final void load(GeoDataset df,  BlockReader reader ) throws RouteException
    {
	readFrom( df, reader );
    }
    /**
     * Types records first through last-1 and allocates their columns. Row i+1 of TOC column 0
     * holds the type code of record i.
     */
    private void loadRecords( ValueStore toc, int first, long last, GeoDataset df )
    {
	for( int i = first; i < last; i++ )
	{
	    TypeDescriptor field = df.getItem( toc.getShort( i+1, (short)0 ));
	    records[i].setSchema( field );
	    records[i].allocate(  );
	}
    }
    /**
     * Grows the records array by one, keeping the existing references, and returns the new empty
     * store typed by field. Each call copies the whole array.
     */
    final ValueStore addRecord( TypeDescriptor field )
    {
	ValueStore[] newRecords = new ValueStore[records.length+1];
	
	for( int i = 0; i < newRecords.length-1; i++) newRecords[i] = records[i];
    	newRecords[newRecords.length-1] = new ValueStore(  );
    	newRecords[newRecords.length-1].setSchema( field );
    	newRecords[newRecords.length-1].allocate(  );
	records = newRecords;
    	return records[records.length-1];
    }
    private void readFrom( GeoDataset df, BlockReader reader ) throws RouteException
    {
	BitReader blockIn = new BitReader( );
	// The preamble holds three 16-bit fields. Only the middle one, the header size, is used; it
	// says how much more to read for the TOC.
	reader.read( blockIn, 6);

	blockIn.readBits(16);

	int headerSize = blockIn.readBits(16);
	blockIn.readBits(16);

	reader.read( blockIn, headerSize);

	ValueStore toc = new ValueStore(  );
	
	toc.setSchema( FieldTypes.tocSchema(  ) );
	toc.allocate(  );
	toc.read( blockIn );
	
	// TOC row count: one row per record, plus one more when a child table follows.
	int ntypes = toc.countFirst();
	
	short childTableCode = FieldTypes.childTableSchema(  ).getTypeCode(  );
	// When present, the child table is the last TOC row. It is kept out of records and read after
	// the loop.
	boolean hasPrefix = ntypes>0&&toc.getShort(ntypes,(short)0)==childTableCode;
	// With a non-empty item table, every record schema is set before decoding. Otherwise each
	// record is looked up as it is reached, until a schema record switches the remaining records
	// to upfront typing.
	boolean customFields = df.itemTable.size()>0;
	if( hasPrefix )
	    ntypes--;
	
	records = new ValueStore[ntypes];
	
	for( int i = 0; i < ntypes; i++ )
	    records[i] = new ValueStore(  );

	if( customFields ) loadRecords( toc, 0, ntypes, df );
	for( int i=0; i<ntypes; i++ )
	{
	    short tcode = 0;
	    if( !customFields )
	    {
    	    	// Reads the type code of record i from TOC column 0, row i+1.
    	    	tcode = toc.newCursor( i+1, 0, this ).getShort(  );
	    	TypeDescriptor field = df.getItem( tcode );
	        if( field == null )
		{
	            throw new RouteException( "Missing class info. Database "+
					      "does not match schema" );
		}
		records[i].setSchema( field );
		records[i].allocate(  );
	    }
	    // TOC column 1 holds each record's byte length, so every record is pulled into blockIn
	    // just before it is decoded.
	    reader.read( blockIn, toc.getInt( i+1, (short)1 )); 
	    onRecordRead(i);
	    records[i].read( blockIn );

	    /* schema definition record: load it and type the remaining records */
	    if( !customFields && tcode == -24 )
	    {
		loader.loadSchema( records[i] );
		// Records after i are typed from df only after loadSchema has run on this record. Setting
		// the flag stops the per-record lookup above for them.
		loadRecords( toc, i+1, ntypes, df );
		customFields = true;
	    }
	    /* string table record */
	    if( records[i].getSchema(  ).getTypeCode(  ) == -15 ) {
		    ValueStore vst = records[i];
		    
		    strings = new ObjectList(  );
		    {
			int[] lengths = (int[])vst.getValue( 0 );
			char[] data = (char[])vst.getValue( 1 );
		   
			if( data != null ) {
			    int lastIndex = 0;
			    
			    // lengths holds cumulative end offsets into data: lengths [3,5] over the chars
			    // "abcde" yield "abc" and then "de".
			    for( int k = 0; k < lengths.length; k++ ) {
				int lastNextIndex = lengths[k];
				String item = new String( data, lastIndex, lastNextIndex-lastIndex );
				
				strings.add( item );
				lastIndex = lastNextIndex;
			    }
			}
		    }
		    // Dropping the column arrays makes size() report 0, so this record adds nothing to
		    // totalSize.
		    vst.release( );
		}
	    else onRecordReady(i);
	}
	
	/* This keeps track of the table of contents of child nodes for the cluster */
	if( hasPrefix )
	{
	    reader.read( blockIn, toc.getInt( ntypes+1, (short)1 ));
	    this.data.setSchema( FieldTypes.childTableSchema(  ) );
	    this.data.allocate(  );
	    this.data.read( blockIn );
	    // One slot per child-table row, each empty until attachChild fills it.
	    children = new Cluster[this.data.countFirst(  )];
	}

	onLoaded(  );
    }
    void onRecordRead( int i )
    {
    }
    void onRecordReady( int i ) throws RouteException
    {
    }
    void onLoaded(  )
    {
    }
    /**
     * Returns the stored child when there is one. Otherwise it builds a new child, loading it with
     * this node's loader when a reader is given, but does not store it; only attachChild makes the
     * child reusable.
     */
    final Cluster getChild( short index,  BlockReader reader )
	throws RouteException
    {
	Cluster cluster;

	if( children[index] != null ) cluster = children[index];
	else
	{
	    cluster = createChild( index );
	    
	    if( reader != null )
		cluster.readFrom( loader, reader );
	}
	return cluster;
    }
    /**
     * Child-table rows are 1-based, hence cid+1.
     */
    final int getClassId( int cid ) {
	return data.getInt( cid+1, (short)0 );
    }
    final int getTypeId( int cid ) {
	return data.getInt( cid+1, (short)1 );
    }
    /**
     * Linear search for the child whose type id equals offset and whose class id equals level.
     * Throws IllegalArgumentException when none matches.
     */
    final short findChildIndex( int level, int offset ) {
	for( short k = 0; k < (short)children.length; k++ )
	    if (getTypeId(k) == offset && getClassId(k) == level)
		return k;
	throw new IllegalArgumentException(  );
    }
    final GeoDataset getLoader(  )
    {
	return loader;
    }
    final Cluster getParent(  )
    {
	return parent;
    }
    /**
     * A root gives 0 at offset 0 and -1 otherwise. Any other node uses its type id from the
     * parent's child table.
     */
    final int getAbsoluteIndex( )
    {
	return parent == null? (offset == 0? 0 : -1) :
	    parent.getTypeId( index );
    }
    final int getLevel(  )
    {
	return level;
    }
    final int totalSize(  )
    {
	int sum = 0;
	for( int i = 0; i < records.length; i++ )
	    sum += records[i].totalByteSize(  );
	return sum;
    }
    final Cluster childAt( short pos )
    {
	return children[pos];
    }
    final short getIndex(  )
    {
	return index;
    }
    final short childCount(  )
    {
	return (short)children.length;
    }
    final ValueStore findRecordByType( short code )
    {
	for( int i = 0; i < records.length; i++ )
	    if( records[i].getSchema(  ) != null && records[i].getSchema(  ).getTypeCode(  ) == code )
		return records[i];
	return null;
    }
    /**
     * With stride 1, offset 0 and three children, index 0 gives start 1 and index 2 gives start 3,
     * both with span 4. The span stride*(n+1) becomes the child's stride.
     */
    final int[] getRange( int index )
    {
	short n = (short)children.length;
	int part = stride*(n+1);
	
	return new int[] { stride*(index+1)+offset, part };
    }
    Cluster createChild( short pos )
    {
    	Cluster child = new Cluster( loader, this, pos );
	
	child.level = getClassId( pos );
	if( child.level == level ) {
	    int[] rng = getRange( pos );
	    
	    child.offset = rng[0];
	    child.stride = rng[1];
	}
	return child;
    }
    final void clearCache(  )
    {
	cacheNode = null;
    }
    /**
     * @return true if the child was attached
     */
    final boolean attachChild( Cluster ch, int pos, ClusterCache touchMgr )
    {
	boolean bJustAdded;

	// Attaches only into an in-range, empty slot and only a child that has a parent. With a cache
	// manager, the child is admitted only when its parent is the root or is itself cached. The
	// cache entry is then added through this node's cacheNode, or at the list end when that is
	// null.
	if (pos < children.length) {
	    boolean noChildYet = children[pos] == null;
	    
	    if( noChildYet && ch.parent != null) {
		boolean useChCache;
		
		{
		    Cluster parent = ch.parent;
		    
		    useChCache = parent.parent == null || parent.cacheNode != null;
		}
		if( touchMgr == null || useChCache ) {
		    children[pos] = ch;
		    bJustAdded = true;
		    if( touchMgr != null ) {
			ch.cacheNode = touchMgr.addNode( ch, cacheNode );
		    }
		} else bJustAdded = false;
	    } else bJustAdded = false;
	} else bJustAdded = false;
	return bJustAdded;
    }
    /**
     * Finds ch by identity and empties its slot. A child that is not found is only logged.
     */
    final void removeChild( Cluster ch )
    {
	for( short i = 0; i < (short)children.length; i++ )
	    if( children[i] == ch )
	    {
		children[i] = null;
		return;
	    }

	LOG.warn( "removeChild: Cluster child not found" );
   }
    /**
     * Level goes to bit 22 and up, offset to bit 32 and up, fieldId to the low bits. Level 2,
     * offset 5 and fieldId 7 give (5<<32)|(2<<22)|7, and indexOfKey recovers 7 as long as fieldId
     * stays below 2^22.
     */
    final long packKey( int fieldId )
    {
	return (long)(level) << 22 | (long)offset << 32 | fieldId;
    }
    static int indexOfKey( long key )
    {
	return (int)key & ((1<<22)-1);
    }
    /**
     * Index 1 maps to the first string table entry.
     */
    final String getString( int index )
    {
	return (String)strings.get( index-1 ); /* indexes are 1-based */
    }
}
