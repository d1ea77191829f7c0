package se.pridatra.model;

import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.ResponseListener;

final class MapCache$3 implements Runnable
{
  final String val$keyPattern;
  final ResponseListener val$listener;

  MapCache$3(String s, ResponseListener responseListener)
  {
    val$keyPattern = s;
    val$listener = responseListener;
  }

  @Override
  public final void run()
  {
    // Writes are switched off and the queue dropped so no queued tile is written back into the
    // cleared range.
    synchronized (MapCache.loadLock)
    {
      MapCache.maintaining = true;
      try
      {
        synchronized (MapCache.writeLock)
        {
          MapCache.enabled = false;
          MapCache.getInstance().pendingTiles.clear();
        }
        if (MapCache.getInstance().storedTiles != null)
          synchronized (MapCache.getInstance().storedTiles)
          {
            MapCache.getInstance().storedTiles.clear();
          }
        // A null pattern clears every record; the counters are reset only then, because a partial
        // clear leaves other tiles.
        AppServices.storage.addEntry("tileCache/", val$keyPattern == null ? "*" : val$keyPattern, val$keyPattern != null);
        MapCache.getInstance().loadStoredTileNames();
        if (val$keyPattern == null)
        {
          MapCache.stats.recentTime = 0;
          MapCache.stats.recentCount = 0;
        }
        if (val$listener != null)
          val$listener.onResultReceived(null, 67, null);
      }
      catch (Exception x)
      {
        AppServices.logger.logError("maintainCache failed: ", x);
      }
      // Re-enabled even after a failure so the cache does not stay switched off.
      MapCache.enabled = true;
      MapCache.maintaining = false;
    }
  }
}
