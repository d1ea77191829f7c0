/*
 * Keeps loaded clusters in a doubly linked list, ordered from oldest to most recently added or
 * touched, and tracks the sum of their totalSize. trimToSize evicts from the oldest end when that
 * sum is above a limit derived from maxSize and free heap. Evicted clusters lose their cache
 * cursor and their slot in the parent, so a later getChild rebuilds them. Every method except the
 * constructor synchronizes on the cache.
 */
package prirotor;

import prirotor.a.DoublyLinkedList;
import prirotor.a.ListCursor;

final class ClusterCache
{
    private final DoublyLinkedList nodes = new DoublyLinkedList(  );
    private int lastUpdate = 0;
    private int threshold = 0;
    private int maxSize = 1000;
    private int totalBytes = 0;
    /**
     * Rises on each addNode and touch call, so it measures activity, not list size.
     */
    private int count = 0;

    public ClusterCache(  )
    {
    }
    final synchronized void setMaxSize( int newSize )
    {
	maxSize = newSize;
    }
    final synchronized int getMaxSize(  )
    {
	return maxSize;
    }
    final synchronized int getCount(  )
    {
	return count;
    }
    final synchronized ListCursor addNode( Cluster chunk, ListCursor cacheCursor )
    {
	count++;
	totalBytes += chunk.totalSize(  );
	
	ListCursor newCursor;
	
	if( cacheCursor == null )
	{
	    nodes.addLast( chunk );
	    newCursor = nodes.listIterator( nodes.getSize(  )-1 );
	}
	else
	{
	    cacheCursor.add( chunk );
	    newCursor = cacheCursor.copy(  );
	}
	
	return newCursor;
    }
    final synchronized ListCursor touch( ListCursor cacheCursor )
    {
	count++;
	
	ListCursor newCursor;
	
	if( cacheCursor != null )
	{
	    // The element just returned by next is removed and re-appended, making it the newest.
	    Object chunk = cacheCursor.next(  );
	    
	    cacheCursor.remove(  );
	    nodes.addLast( chunk );
	    newCursor = nodes.listIterator( nodes.getSize(  )-1 );
	}
	else newCursor = null;

	return newCursor;
    }
    final synchronized void trimToSize( int activeNodeCount )
    {
	// Does nothing when totalBytes has not changed since the last trim.
	if( lastUpdate != totalBytes )
	{
	    /* adjust threshold according to activity. */
	    if( activeNodeCount >= threshold )
		threshold = activeNodeCount+2;
	    else threshold = (threshold*9+activeNodeCount)/10;
	    
	    lastUpdate = totalBytes;
	    
	    final int maxSize = getMaxSize(  );
	    // Free heap in thousands of bytes. 300 of them are held back, and a GC is tried first when
	    // less than that is free.
	    long bytesAvailable = (int)(Runtime.getRuntime(  ).freeMemory(  )/1000);
	    final int buffer = 300; /* k */
	    
	    if( bytesAvailable < buffer ) {
		Runtime.getRuntime(  ).gc(  );
		bytesAvailable = (int)(Runtime.getRuntime(  ).freeMemory(  )/1000);
	    }
	    
	    int newLimit;
	    
	    if( bytesAvailable > buffer )
	    {
		int newLimitByMaxSize = (maxSize*3)/2;
		bytesAvailable -= buffer;
		// maxSize 1000 with 900 free gives min(1500, 1000+300)=1300, so up to 1300*1024 bytes are
		// kept. With 100 free, the other branch gives max(500, 1000-100)=900.
		int newLimitByBytes = maxSize + (int)(bytesAvailable/2);
		newLimit = Math.min( newLimitByMaxSize, newLimitByBytes );
	    }
	    else
	    {
		int newLimitByMaxSize = maxSize/2;
		/* bytesAvailable <= buffer */
		    
		int newLimitByBytes = maxSize - (int)
		    (buffer - bytesAvailable)/2;
		newLimit = Math.max( newLimitByMaxSize, newLimitByBytes );
	    }
	    int maxBytes = newLimit*1024;
	    
	    // Evicts oldest first, but never shrinks the list below threshold nodes.
	    while( totalBytes > maxBytes && nodes.getSize(  ) > threshold )
	    {
		Cluster chunk = (Cluster)nodes.getFirst(  );
		totalBytes -= chunk.totalSize(  );
		chunk.clearCache(  );
		chunk.getParent(  ).removeChild( chunk );
		nodes.removeFirst(  );
	    }
	}
    }
    /**
     * Drops every cluster loaded by df and keeps the rest in order.
     */
    final synchronized void evictFor( GeoDataset df )
    {
	ListCursor cursor = nodes.listIterator( 0 );
	
	while( cursor.hasNext(  ) )
	{
	    Cluster chunk = (Cluster)cursor.next(  );
	    
	    if( chunk.getLoader(  ) == df )
	    {
		cursor.remove(  );
		totalBytes -= chunk.totalSize(  );
		chunk.clearCache(  );
		chunk.getParent(  ).removeChild( chunk );
	    }
	}
    }
}
