package se.pridatra.model;

import se.pridatra.palette.api.AppServices;

final class MapCache$4 implements Runnable
{
  final MapCache owner;

  MapCache$4(MapCache cache)
  {
    this.owner = cache;
  }

  @Override
  public final void run()
  {
    // Skips the run when a clear or trim is in progress rather than queueing behind it.
    if (!MapCache.maintaining)
    {
      synchronized (MapCache.loadLock)
      {
        MapCache.maintaining = true;
        long startTime = System.currentTimeMillis();
        try
        {
          long fsSize = AppServices.storage.getSize();
          int numRecords = AppServices.storage.getRecordLength("tileCache/");
          // The stored counters are rebuilt from storage when the record count no longer matches.
          if (MapCache.stats.recentCount != numRecords)
          {
            MapCache.stats.recentTime = AppServices.storage.getModified("tileCache/");
            MapCache.stats.recentCount = numRecords;
            MapCache.stats.scheduleSave();
          }

          // the cache may use a third of the free and used space, capped by maxSize
          MapCache.targetSize = Math.min((fsSize + MapCache.stats.recentTime) / 3, MapCache.maxSize);
          if (MapCache.stats.recentTime > MapCache.targetSize)
          {
            // Cleared so hasTile asks storage directly while records are being removed.
            MapCache.getInstance().storedTiles = null;
            long timeRange = System.currentTimeMillis() - MapCache.stats.countryListVersion;
            // Midpoint between the first write time and now; e.g. first write at 1000 and now 3000
            // gives 2000.
            long startAt = MapCache.stats.countryListVersion + timeRange / 2;
            // Aims to free enough to fall to 95% of the target; e.g. 120 MB used with a 100 MB
            // target asks for 25 MB.
            long maxLength = (long) (MapCache.stats.recentTime - MapCache.targetSize * 0.95);
            boolean wasTrimmed = AppServices.storage.updateRange("tileCache/", startAt, maxLength);
            MapCache.getInstance().loadStoredTileNames();
            if (wasTrimmed)
              MapCache.stats.countryListVersion = startAt;
          }
        }
        catch (Exception x)
        {
          AppServices.logger.logError("maintainCache failed: ", x);
        }
        MapCache.maintaining = false;
      }
    }
  }
}
