package se.pridatra.model;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

import se.pridatra.gps.Core;
import se.pridatra.gps.Settings3;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Storage;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.request.ResponseListener;

/**
 * Singleton tile cache; tiles are queued in memory on write and persisted by a background thread
 * under "tileCache/".
 */
public final class MapCache
{
  static long maxSize = 10 * 1024 * 1024;// upper cache size limit in bytes
  static long targetSize = 0;
  static Settings3 stats = Core.getInstance().preferences;

  private static MapCache instance = new MapCache();

  static Object loadLock = new Object();
  static boolean maintaining = false;
  static Object persistLock = new Object();
  static boolean persistScheduled = false;
  static Object writeLock = new Object();
  static boolean enabled = true;
  private static Object stateLock = new Object();

  private String mapName;
  private int tileCount = 0;

  Hashtable pendingTiles = new Hashtable();
  HashSet storedTiles = null;

  private MapCache()
  {
    try
    {
      // Raises the size cap tenfold, from 10 MB to 100 MB, once per construction.
      maxSize *= 10;
      if (!AppServices.storage.isEmpty())
        throw new IOException("No storage for cache");

      stats = Core.getInstance().preferences;
      if (!AppServices.storage.exists3("tileCache/"))
        AppServices.storage.deleteRecord("tileCache/");

      final Storage storage = AppServices.storage;
      loadStoredTileNames();
      trimCache();
    }
    catch (IOException x)
    {
      AppServices.logger.logError("Failed to create map cache", x);
    }
  }

  public static MapCache getInstance()
  {
    return instance;
  }

  public final String getMapName()
  {
    return mapName;
  }

  public final void setMapName(String mapName)
  {
    this.mapName = mapName;
  }

  final void loadStoredTileNames()
  {
    // Runs asynchronously, so storedTiles stays null until the listing finishes and hasTile falls
    // back to querying storage.
    new Thread(new MapCache$1(this)).start();
  }

  public final void storeTile(int level, MapTile tile)
  {
    if (enabled)
    {
      synchronized (writeLock)
      {
        // Checked again under writeLock because a clear can disable the cache between the first
        // check and acquiring the lock.
        if (enabled)
        {
          final ProtocolWriter out = new ProtocolWriter();
          try
          {
            tile.write(out);
            out.writeShortString(mapName);
            out.flush();
            out.close();
            final byte[] data = out.toByteArray();
            String key = tileKey(level, tile.tileX, tile.tileY, tile.pixelsPerDegree);
            // A later write of the same key before persisting replaces the queued bytes, so only
            // the newest copy is stored.
            pendingTiles.put(key, data);

            boolean start = false;
            synchronized (persistLock)
            {
              // At most one persist thread runs at a time; the flag is reset by that thread when
              // the queue is drained.
              if (!persistScheduled)
              {
                persistScheduled = true;
                start = true;
              }
            }
            if (start)
            {
              new Thread(new MapCache$2(this)).start();

              if (stats.recentTime > targetSize)
                trimCache();
            }
          }
          catch (Throwable x)
          {
            AppServices.logger.logError("Failed to write map tile", x);
          }
        }
      }
    }
  }

  private String tilePath(int level, int tileX, int tileY, float res)
  {
    return "tileCache/" + tileKey(level, tileX, tileY, res);
  }

  /**
   * Resolution is kept to two decimals, e.g. level 3, res 12.345, x 7, y 9 gives "3_1234_7_9";
   * resolutions differing below 0.01 share a key.
   */
  private static String tileKey(int level, int tileX, int tileY, float res)
  {
    return level + "_" + (int) (res * 100) + "_" + tileX + "_" + tileY;
  }

  public final MapTile getTile(int level, int tileX, int tileY, float res)
  {
    MapTile tile;
    final String path = tilePath(level, tileX, tileY, res);
    try
    {
      final byte[] input = AppServices.storage.readRecord(path);
      CountingDataInputStream stream = new CountingDataInputStream(input, false);
      tile = AppServices.codec.decodeFrame(stream);
      try
      {
        // The map name trails the tile data and may be absent, which leaves it null.
        mapName = stream.readShortString();
      }
      catch (Exception iox)
      {
        mapName = null;
      }
    }
    catch (Throwable x)
    {
      AppServices.logger.logError("MapCache.getMapTile, Failed to create maptile: ", x);
      try
      {
        // An unreadable record is deleted so later lookups miss instead of failing again.
        AppServices.storage.clearRecord(path);
        // Throws if the name listing has not finished, which the inner catch absorbs.
        synchronized (storedTiles)
        {
          storedTiles.remove(tileKey(level, tileX, tileY, res));
        }
      }
      catch (Throwable x2)
      {
        AppServices.logger.logError("MapCache.getMapTile, Failed to removed broken map tile: ", x2);
      }
      tile = null;
    }

    return tile;
  }

  public final boolean hasTile(int level, int tileX, int tileY, float res)
  {
    boolean hasTile = false;
    if (isLevelCached(level))
    {
      String key = tileKey(level, tileX, tileY, res);
      final HashSet tiles = storedTiles;
      if (tiles != null)
        synchronized (tiles)
        {
          hasTile = tiles.contains(key);
        }
      else
        hasTile = AppServices.storage.exists3(tilePath(level, tileX, tileY, res));
    }

    return hasTile;
  }

  public static long getCacheSize()
  {
    return stats.recentTime;
  }

  public static void clearLevel(int level)
  {
    if (AppServices.storage.isEmpty())
      clearMatching(null, level + "_.*");
  }

  public static void clearMatching(final ResponseListener listener, final String keyPattern)
  {
    new Thread(new MapCache$3(keyPattern, listener)).start();
  }

  private void trimCache()
  {
    new Thread(new MapCache$4(this)).start();
  }

  public static boolean isLevelCached(int level)
  {
    return stats.getRegionValue(level) != -1;
  }
}
