package se.pridatra.model;

import java.util.Enumeration;
import java.util.HashSet;

import se.pridatra.palette.api.AppServices;

/**
 * Rebuilds the set of stored tile keys from the storage listing.
 */
final class MapCache$1 implements Runnable
{
  final MapCache owner;

  MapCache$1(MapCache cache)
  {
    this.owner = cache;
  }

  @Override
  public final void run()
  {
    // Holding loadLock keeps the listing from overlapping a clear or trim, which also change the
    // records.
    synchronized (MapCache.loadLock)
    {
      HashSet names = new HashSet();
      Enumeration enumeration = AppServices.storage.listRecords("tileCache/");
      while (enumeration.hasMoreElements())
        names.add(enumeration.nextElement());
      // Replaced as a whole so readers see either the old set or the complete new one.
      owner.storedTiles = names;
    }
  }
}
