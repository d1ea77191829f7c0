package se.pridatra.model;

import java.util.Enumeration;
import java.util.HashSet;

import se.pridatra.palette.api.AppServices;

final class MapCache$2 implements Runnable
{
  final MapCache owner;

  MapCache$2(MapCache cache)
  {
    this.owner = cache;
  }

  @Override
  public final void run()
  {
    try
    {
      // Loops again because storeTile may queue tiles while this pass is writing.
      while (MapCache.enabled && owner.pendingTiles.size() > 0)
      {
        final Enumeration enumeration = owner.pendingTiles.keys();
        while (enumeration.hasMoreElements())
        {
          String key = (String) enumeration.nextElement();
          // Removed before writing, so a tile whose write fails is dropped rather than retried.
          final byte[] data = (byte[]) owner.pendingTiles.remove(key);
          AppServices.storage.writeRecord("tileCache/" + key, data);
          final HashSet tiles = owner.storedTiles;
          if (tiles != null)
            synchronized (tiles)
            {
              tiles.add(key);
            }
          MapCache.stats.recentTime += data.length;
          MapCache.stats.recentCount++;
          // Zero marks that no tile has been written yet; the first write sets it to the current
          // time for the trim window.
          if (MapCache.stats.countryListVersion == 0)
            MapCache.stats.countryListVersion = System.currentTimeMillis();
        }
      }
    }
    catch (Exception x)
    {
      AppServices.logger.logError("persistNewTiles failed: ", x);
    }

    // Reached also after a failure, so a later storeTile can start a new persist thread.
    synchronized (MapCache.persistLock)
    {
      MapCache.persistScheduled = false;
    }
  }
}
