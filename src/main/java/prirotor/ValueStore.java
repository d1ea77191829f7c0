/*
 * Stores one record as columns. Each schema member gets a primitive array in values and a
 * used-entry count in counts, with the array type chosen by FieldTypes.storageType of the member's
 * field code. A schema must be set and allocate called before read appends decoded entries to
 * every column in schema order, and before the write-side methods grow columns, set counts and
 * fill new slots. Rows are addressed 1-based, and arrays may be longer than their counts. Columns
 * of field code 13 hold ints relative to the last stored value, and the bulk growth methods pass
 * over some columns after such a member.
 */
package prirotor;

import prirotor.a.BitReader;
import prirotor.a.ChunkReader;
import prirotor.a.CodingHeader;

/**
 * This class is used to hold record values and is the backbone of the
 * dataset.
 */
public final class ValueStore
{
    /**
     * One primitive array per schema member, null until entries are read or capacity is ensured.
     */
    private Object[] values;
    /**
     * Entries in use per column. Arrays can be longer, since appendSlot over-allocates.
     */
    private int[] counts;
    private TypeDescriptor schema;

    public final void initWithSchema( TypeDescriptor type )
    {
	schema = type;
	values = new Object[type.length(  )];
	counts = new int[type.length(  )];
    }

    /**
     * Discards any held data and sizes both arrays from the current schema, so setSchema must come
     * first.
     */
    public final void allocate( )
    {
	values = new Object[schema.length()];
	counts = new int[schema.length()];
    }
    /**
     * Sums element size times count for each column, so it counts used entries rather than
     * capacity. After release, size() is 0 and this returns 0.
     */
    final int totalByteSize(  )
    {
	int sum = 0;
        for (short i = 0; i < size(); i++)
	    sum += FieldTypes.byteSize(FieldTypes.storageType( schema.getMember( i ).getFieldCode()) )*counts[i];
	return sum;
    }

    /* read fills the value store with data, depending on the type description. */

    public final void read(BitReader in) throws RouteException
    {
	try
	{
	    // A leading value is consumed and discarded before the first column.
	    in.readValue(1);
	    // Columns are decoded in schema order, so the stream must follow the schema exactly. Each
	    // case appends after counts[p] existing entries, growing the array, so repeated reads
	    // accumulate.
	    for (short p = 0; p < values.length; p++ )
	    {
		int k;
		/* Depending on the type, decode ints/shorts/bytes/etc */
		switch (FieldTypes.storageType(schema.getMember(p).getFieldCode()))
		{
		    case 6: {
			    // Booleans arrive as 8-bit ints, and any nonzero value is true.
			    int data[] = ChunkReader.decodeInts(in, 8);
			    if (data == null) { k = 0; break; }
			    int offset = counts[p];
			    if (values[p] == null) { values[p] = new boolean[data.length]; }
			    else { values[p] = resizeArray(values[p], offset + data.length, 6); }
			    boolean[] array = (boolean[])values[p];
			    for (int i=0; i<data.length; i++) { array[i+offset] = data[i]!=0; }
			    k = data.length;
			}
			break;
		    case 4:
		    case 5:
		    case 7: {
			    // Storage types 4, 5 and 7 share a byte array, with values truncated to 8 bits.
			    int data[] = ChunkReader.decodeInts(in, 8);
			    if (data == null) { k = 0; break; }
			    int offset = counts[p];
			    if (values[p] == null) { values[p] = new byte[data.length]; }
			    else { values[p] = resizeArray(values[p], offset + data.length, 4); }
			    byte[] array = (byte[])values[p];
			    for (int i=0; i<data.length; i++) { array[i+offset] = (byte)(data[i]); }
			    k = data.length;
			}
			break;
		    case 0:
		    case 1:
		    case 11: {
			    int data[] = ChunkReader.decodeInts(in, 32);
			    if (data == null) { k = 0; break; }
			    int offset = counts[p];
			    if (values[p] == null) { values[p] = new int[data.length]; }
			    else { values[p] = resizeArray(values[p], offset + data.length, 0); }
			    System.arraycopy(data, 0, values[p], offset, data.length);
			    k = data.length;
			}
			break;
		    case 9:
			    k = readFloats(in, p);
			    break;
		    case 2:
		    case 3: {
			    // Storage types 2 and 3 arrive as 16-bit ints truncated into a short array.
			    int data[] = ChunkReader.decodeInts(in, 16);
			    if (data == null) { k = 0; break; }
			    int offset = counts[p];
			    if (values[p] == null) { values[p] = new short[data.length]; }
			    else { values[p] = resizeArray(values[p], offset + data.length, 2); }
			    short[] array = (short[])values[p];
			    for (int i=0; i<data.length; i++ ) { array[i+offset] = (short)(data[i]); }
			    k = data.length;
			}
			break;
		    case 10: {
			    // Doubles carry their own count and a coding header. Only mode 4, raw 64-bit IEEE
			    // values, is decoded; any other mode raises an Error that surfaces as a
			    // RouteException.
			    k = in.readValue(8);
			    if (k == 0) { k = 0; break; }
			    int offset = counts[p];
			    if (values[p] == null) { values[p] = new double[k]; }
			    else { values[p] = resizeArray(values[p], offset + k, 10); }
			    CodingHeader bh = new CodingHeader(in);
			    double[] array = (double[])values[p];
			    switch (bh.getMode())
			    {
				case 4:
				    for (int kk = 0; kk < k; kk++)
				    {
					/* NOTE: bytes arrive least significant first (little-endian) */
					int i0, i1, i2, i3, i4, i5, i6, i7;
					/* pick the bytes out separately and shift them before assembling them into a single long */
					i0 = in.readBits(8);
					i1 = in.readBits(8);
					i2 = in.readBits(8);
					i3 = in.readBits(8);
					i4 = in.readBits(8);
					i5 = in.readBits(8);
					i6 = in.readBits(8);
					i7 = in.readBits(8);
					array[kk+offset] =
						Double.longBitsToDouble((((((long)i7<<56)+((long)i6<<48)+((long)i5<<40)+((long)i4<<32)+((long)i3<<24)+((long)i2<<16)+((long)i1<<8)+((long)i0)))));
				    }
				    break;

				default:
				    throw new Error("Unsupported encoding");
			    }
			}
			break;
		    case 8: {
			    // Chars arrive as 16-bit ints.
			    int data[] = ChunkReader.decodeInts(in, 16);
			    if (data == null) { k = 0; break; }
			    int offset = counts[p];
			    if (values[p] == null) { values[p] = new char[data.length]; }
			    else { values[p] = resizeArray(values[p], offset + data.length, 8); }
			    char[] array = (char[])values[p];
			    for (int i=0; i<data.length; i++) { array[i+offset] = (char)(data[i]); }
			    k = data.length;
			}
			break;
		    default: throw new Error("Unknown primitive type found when reading data.");
		}
		/* delta-coded fields continue from the last value already stored */
		if (counts[p] > 0 && schema.getMember(p).getFieldCode() == 13)
		{
		    int j = counts[p];
		    int end = j + k;
		    if (j > 0)
		    {
			for (int i = j; i < end; i++) 
			    ((int[])values[p])[i] += ((int[])values[p])[j-1]; 
		    }
		}
		/* Update count and start again */
		if( values[p] != null ) counts[p] += k;
		else counts[p] = k;
	    }
	}
	catch (Error e) { throw new RouteException("Data format error, " + e); }
    }
    final int getCount( int fieldNum )
    {
	return counts[fieldNum];
    }
    public final int size(  )
    {
	return (values==null) ? 0 : values.length;
    }
    public final int countFirst(  )
    {
	return counts[0];
    }
    public final Object getValue( int item )
    {
	return values[item];
    }
    public final DataCursor newCursor(int size,
				      int slot,
				      Cluster cluster)
    {
	return new DataCursor( this,
			   cluster,
			   (short)slot,
			   size-1,
			   (short)1,
			       null);
    }
    /**
     * Rows are 1-based, so row 1 is element 0. The column must hold an int array, or the cast
     * throws ClassCastException.
     */
    final int getInt( int row, short col ) 
    { 
	return ((int[])values[col])[row-1]; 
    }
    final short getShort( int row, short col ) 
    { 
	return ((short[])values[col])[row-1]; 
    }
    /**
     * Always reads column 4, whatever the schema.
     */
    final byte getByte( int row ) 
    { 
	return ((byte[])values[4])[row-1]; 
    }
    
    /**
     * Drops the arrays but keeps counts and schema. size() then returns 0.
     */
    public final void release(  )
    {
	values = null;
    }
    /**
     * Rebuilds floats from 32-bit patterns with Float.intBitsToFloat and appends them after the
     * existing entries. Returns 0 when nothing was decoded.
     */
    private int readFloats(BitReader in, int p) 
    {
	int k = 0;
	int data[] = ChunkReader.decodeInts(in, 32);
	if (data != null)
	{
	    int offset = counts[p];
	    if (values[p] == null) { values[p] = new float[data.length]; }
	    else { values[p] = resizeArray(values[p], offset + data.length, 9); }
	    float[] array = (float[])values[p];
	    for (int i=0; i<data.length; i++) { array[i+offset] = Float.intBitsToFloat(data[i]); }
	    k = data.length;
	}
	/* return number of floats read */
	return k;
    }
    
    public final void setSchema( TypeDescriptor type )
    {
	schema = type;
    }
    public final TypeDescriptor getSchema( )
    {
	return schema;
    }
    
    /* write stuff */
    final Object getRawValue( int item )
    {
	return values[item];
    }
    /**
     * Grows an existing array to exactly newCount, and only when newCount exceeds both the count
     * and the current length. An absent array is created at newCount for the member's storage
     * type. Counts are never changed here.
     */
    final void ensureCapacity( int item, int newCount )
    {
	int type = FieldTypes.storageType(schema.getMember((short)item).getFieldCode());
	if( values[item] != null )
	{
	    if (newCount > counts[item] )
	    {
		if (newCount > ValueStore.arrayLength(values[item]) )
		    values[item] = resizeArray(values[item], newCount, type);
	    }
	}
	else
	{
	    switch( type )
	    {
		case 0:
		case 1: case 11:
		case 13:
		    values[item] = new int[newCount]; break;
		case 2:
		case 3:
		    values[item] = new short[newCount]; break;
		case 4:
		case 5:
		case 7:
		    values[item] = new byte[newCount]; break;
		case 6:
		    values[item] = new boolean[newCount]; break;
		case 8:
		    values[item] = new char[newCount]; break;
		case 9:
		    values[item] = new float[newCount]; break;
		case 10:
		    values[item] = new double[newCount]; break;
	    }
	}
    }
    final void ensureCapacityAll( int newCount )
    {
	// Does nothing once column 0 has newCount entries. After a field code 13 column, as many
	// further columns as the size of the next member's type are passed over.
	if (counts[0] < newCount)
	    for (short i = 0; i < size(); i++ )
	    {
		ensureCapacity( i, newCount );
		
		if( schema.getMember( i ).getFieldCode() == 13 ) 
		    i += schema.getMember( (short)(i+1) ).getType().size(  );
	    }
    }
    /**
     * Ensures room, then sets the count. Shrinking only lowers the count and keeps the array.
     */
    public final void setCount( int col, int newCount )
    {
	if (values[col] == null || ValueStore.arrayLength(values[col]) < newCount)
	    ensureCapacity( col, newCount );
	counts[col] = newCount;
    }
    public final void setAllCounts( int newCount )
    {
	// Skips setting 0 on a store whose first column was never allocated.
	if (newCount != 0 || values[0] != null)
	{
	    for (short i = 0; i < size(); i++ )
	    {
		int oldCount = counts[i];
	    
		setCount( i, newCount );
		
		if( schema.getMember( i ).getFieldCode() == 13 ) 
		{
		    // New slots repeat the last old value: [4,9] grown to 4 becomes [4,9,9,9]. An empty
		    // column is filled with zeros.
		    int base = oldCount == 0? 0 : ((int[])values[i])[oldCount-1];
		    int[] delta = (int[])values[i];
		    for (int k = oldCount; k < newCount; k++)
		    {
			delta[k] = base; 
		    }
		    i += schema.getMember( (short)(i+1) ).getType().size(  );
		}
	    }
	}
    }

    final void appendSlot( int col )
    {
	// When full, capacity jumps to newCount*3/2+4, so a full 10-entry column grows to 20 and
	// repeated appends reallocate rarely.
	int newCount = counts[col]+1;
	
	if (values[col] == null || ValueStore.arrayLength(values[col]) < newCount)
	    ensureCapacity( col, newCount*3/2+4 );
	counts[col] = newCount;
    }
    final void appendSlotAll(  )
    {
	for (int i = 0; i < size(); i++ )
	{
	    int oldCount = counts[i];
	    
	    appendSlot( i );
	    
	    if( schema.getMember((short)i).getFieldCode() == 13 ) 
	    {
		// As in setAllCounts, the added slot copies the previous last value, or 0 for an empty
		// column.
		int base = oldCount == 0? 0 : ((int[])values[i])[oldCount-1];
		int[] delta = (int[])values[i];
		for (int k = oldCount, newCount = counts[i]; k < newCount; k++) 
		{ 
		    delta[k] = base; 
		}
		i += schema.getMember( (short)(i+1) ).getType().size(  );
	    }
	}
    }
    /**
     * Overwrites the last counted entry, so the column needs at least one entry, for example after
     * appendSlot.
     */
    final void setLastInt( int col, int data )
    {
	((int[])values[col])[counts[col]-1] = data;
    }
    final void setLastBoolean( int col, boolean data )
    {
	((boolean[])values[col])[counts[col]-1] = data;
    }
    /**
     * Returns -1 and prints a message for anything that is not a primitive array.
     */
    private static int arrayLength(Object array) {
	int length = -1;
	if (array instanceof int[])
	    length = ((int[])array).length;
	else if (array instanceof char[])
	    length = ((char[])array).length;
	else if (array instanceof boolean[])
	    length = ((boolean[])array).length;
	else if (array instanceof short[])
	    length = ((short[])array).length;
	else if (array instanceof byte[])
	    length = ((byte[])array).length;
	else if (array instanceof long[])
	    length = ((long[])array).length;
	else if (array instanceof float[])
	    length = ((float[])array).length;
	else if (array instanceof double[])
	    length = ((double[])array).length;
	else
	    System.out.println("Error determining primitive type in ClassTable.getArrayLength()");
	return length;
    }
    /** Return a copy of the old array with the new length and the same type. */
    private static final Object resizeArray(Object oldArray, int newLength, int type) {
	Object newArrayreference = null;
	int oldLength=0;
	// type is a storage type code. The new array's element type follows that code, and oldArray
	// must already have the same element type; when shrinking, only the first newLength values are
	// copied.
	switch(type)
	{
	    case 1: case 0: case 11: 
	    case 13:
	    {
		int[] temparray = new int[newLength];
		oldLength = ((int[])oldArray).length;
		newArrayreference = temparray;
	    }
	    break;
	    case 3: case 2:
	    {
		short[] temparray = new short[newLength];
		oldLength = ((short[])oldArray).length;
		newArrayreference = temparray;
	    }
	    break;
	    case 5: case 7:
	    case 4:
	    {
		byte[] temparray = new byte[newLength];
		oldLength = ((byte[])oldArray).length;
		newArrayreference = temparray;
	    }
	    break;
	    case 6:
	    {
		boolean[] temparray = new boolean[newLength];
		oldLength = ((boolean[])oldArray).length;
		newArrayreference = temparray;
	    }
	    break;
	    case 8:
	    {
		char[] temparray = new char[newLength];
		oldLength = ((char[])oldArray).length;
		newArrayreference = temparray;
	    }
	    break;
	    case 9:
	    {
		float[] temparray = new float[newLength];
		oldLength = ((float[])oldArray).length;
		newArrayreference = temparray;
	    }
	    break;
	    case 10:
	    {
		double[] temparray = new double[newLength];
		oldLength = ((double[])oldArray).length;
		newArrayreference = temparray;
	    }
	    break;
	}
	/* Copying old values to new array */
	System.arraycopy(oldArray, 0, newArrayreference, 0, (oldLength<=newLength) ? oldLength : newLength);
	return newArrayreference;
    }
}
