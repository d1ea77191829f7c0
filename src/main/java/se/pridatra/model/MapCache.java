/*
 * Keeps map tiles in persistent storage under the "tileCache/" prefix, keyed by level, resolution
 * and tile position, behind one shared instance. storeTile serializes a tile with the current map
 * name into an in-memory pending table, and a single background writer at a time moves those
 * entries to storage, adding their sizes to a running byte total and record count kept in the user
 * settings. The set of stored keys is loaded on its own thread and may be null meanwhile, so
 * lookups fall back to asking storage directly. Trimming and pattern clearing also run on threads
 * and are serialized through loadLock, with the enabled and maintaining flags keeping writes and
 * trims out of a clear in progress.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Storage;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.request.ResponseListener;

public final class MapCache
{
  /**
   * Raised tenfold by the constructor, so the effective cap is 100 MiB (104857600 bytes).
   */
  static long maxSize = 10 * 1024 * 1024;// upper cache size limit in bytes
  /**
   * Byte limit computed by CacheTrimmer; until the first trim finishes it is 0, so any stored
   * bytes trigger a trim in storeTile.
   */
  static long targetSize = 0;
  static UserSettings stats = Core.getInstance().preferences;

  private static MapCache instance = new MapCache();

  /**
   * Held by the name loader, trimmer and clearer, so at most one of them works on the index at a
   * time.
   */
  static Object loadLock = new Object();
  static boolean maintaining = false;
  static Object persistLock = new Object();
  /**
   * True while a PendingTilesWriter thread is active; guarded by persistLock so only one writer is
   * started.
   */
  static boolean persistScheduled = false;
  static Object writeLock = new Object();
  /**
   * Turned off by a clear in progress, so storeTile drops new tiles until it ends.
   */
  static boolean enabled = true;
  private static Object stateLock = new Object();

  private String mapName;
  private int tileCount = 0;

  /**
   * Serialized tiles waiting for the writer, keyed like stored records.
   */
  Hashtable pendingTiles = new Hashtable();
  /**
   * Keys of stored tiles, or null until loaded and while a trim rebuilds it; readers copy the
   * reference before locking it.
   */
  HashSet storedTiles = null;

  private MapCache()
  {
    try
    {
      // maxSize is static and this runs once for the single instance, giving 100 MiB.
      maxSize *= 10;
      if (!AppServices.storage.isEmpty())
        throw new IOException("No storage for cache");

      stats = Core.getInstance().preferences;
      if (!AppServices.storage.exists("tileCache/"))
        AppServices.storage.deleteRecord("tileCache/");

      final Storage storage = AppServices.storage;
      // Both start their own threads, so the constructor returns before the index is loaded or the
      // cache trimmed.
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
    new Thread(new StoredTileNamesLoader(this)).start();
  }

  public final void storeTile(int level, MapTile tile)
  {
    if (enabled)
    {
      synchronized (writeLock)
      {
        // Checked again under writeLock because a clear may have turned storing off after the
        // first check.
        if (enabled)
        {
          final ProtocolWriter out = new ProtocolWriter();
          try
          {
            tile.write(out);
            // The map name follows the tile bytes; getTile reads it back after decoding the tile.
            out.writeShortString(mapName);
            out.flush();
            out.close();
            final byte[] data = out.toByteArray();
            String key = tileKey(level, tile.tileX, tile.tileY, tile.pixelsPerDegree);
            pendingTiles.put(key, data);

            boolean start = false;
            // Only the caller that flips persistScheduled starts a writer; later stores just add
            // to pendingTiles for the running one.
            synchronized (persistLock)
            {
              if (!persistScheduled)
              {
                persistScheduled = true;
                start = true;
              }
            }
            if (start)
            {
              new Thread(new PendingTilesWriter(this)).start();

              // A trim is considered only when this call started a new writer.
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

  private static String tileKey(int level, int tileX, int tileY, float res)
  {
    // Example: level 3, resolution 2.5 and tile 10, 20 give "3_250_10_20"; resolutions are
    // truncated to hundredths, so 2.501 and 2.509 share a key.
    return level + "_" + (int) (res * 100) + "_" + tileX + "_" + tileY;
  }

  /**
   * Returns null when the record is missing or cannot be decoded; a successful read also replaces
   * the shared mapName with the one stored with the tile.
   */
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
        mapName = stream.readShortString();
      }
      catch (Exception iox)
      {
        // Records without a trailing name leave mapName null.
        mapName = null;
      }
    }
    catch (Throwable x)
    {
      AppServices.logger.logError("MapCache.getMapTile, Failed to create maptile: ", x);
      try
      {
        // A record that fails to load is removed from storage and from the index so hasTile stops
        // reporting it.
        AppServices.storage.clearRecord(path);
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
    // Levels whose region value is -1 are never reported as cached.
    if (isLevelCached(level))
    {
      String key = tileKey(level, tileX, tileY, res);
      // Local copy because trim and load threads replace or null the field; without the index the
      // check goes to storage.
      final HashSet tiles = storedTiles;
      if (tiles != null)
        synchronized (tiles)
        {
          hasTile = tiles.contains(key);
        }
      else
        hasTile = AppServices.storage.exists(tilePath(level, tileX, tileY, res));
    }

    return hasTile;
  }

  /**
   * Returns the running byte total, which the writer increases per tile and the trimmer resyncs
   * from storage.
   */
  public static long getCacheSize()
  {
    return stats.recentTime;
  }

  /**
   * Passes the pattern level + "_.*" to clearMatching, and does so only when storage.isEmpty()
   * returns true.
   */
  public static void clearLevel(int level)
  {
    if (AppServices.storage.isEmpty())
      clearMatching(null, level + "_.*");
  }

  /**
   * Returns at once; the listener, if given, is told with code 67 after the clear has run.
   */
  public static void clearMatching(final ResponseListener listener, final String keyPattern)
  {
    new Thread(new MatchingTilesClearer(keyPattern, listener)).start();
  }

  private void trimCache()
  {
    new Thread(new CacheTrimmer(this)).start();
  }

  public static boolean isLevelCached(int level)
  {
    return stats.getRegionValue(level) != -1;
  }

  private static final class StoredTileNamesLoader implements Runnable
  {
    final MapCache owner;

    StoredTileNamesLoader(MapCache cache)
    {
      this.owner = cache;
    }

    @Override
    public final void run()
    {
      // Waits for any trim or clear to finish before listing.
      synchronized (MapCache.loadLock)
      {
        HashSet names = new HashSet();
        Enumeration enumeration = AppServices.storage.listRecords("tileCache/");
        while (enumeration.hasMoreElements())
          names.add(enumeration.nextElement());
        // The set is filled before being published, so readers never see a partial list.
        owner.storedTiles = names;
      }
    }
  }

  private static final class PendingTilesWriter implements Runnable
  {
    final MapCache owner;

    PendingTilesWriter(MapCache cache)
    {
      this.owner = cache;
    }

    @Override
    public final void run()
    {
      try
      {
        // Repeats until the table is empty, because storeTile may add tiles while a pass runs; a
        // clear stops it by turning enabled off.
        while (MapCache.enabled && owner.pendingTiles.size() > 0)
        {
          final Enumeration enumeration = owner.pendingTiles.keys();
          while (enumeration.hasMoreElements())
          {
            String key = (String) enumeration.nextElement();
            // Removing before writing lets a new store queue the same key again during the write.
            final byte[] data = (byte[]) owner.pendingTiles.remove(key);
            AppServices.storage.writeRecord("tileCache/" + key, data);
            final HashSet tiles = owner.storedTiles;
            if (tiles != null)
              synchronized (tiles)
              {
                tiles.add(key);
              }
            // Keeps the byte total and count in step with each record written.
            MapCache.stats.recentTime += data.length;
            MapCache.stats.recentCount++;
            // The first write after a reset stamps the current time, which CacheTrimmer uses as
            // the start of its age range.
            if (MapCache.stats.countryListVersion == 0)
              MapCache.stats.countryListVersion = System.currentTimeMillis();
          }
        }
      }
      catch (Exception x)
      {
        AppServices.logger.logError("persistNewTiles failed: ", x);
      }

      synchronized (MapCache.persistLock)
      {
        // Reset even after a failure so the next storeTile starts a new writer.
        MapCache.persistScheduled = false;
      }
    }
  }

  private static final class MatchingTilesClearer implements Runnable
  {
    final String keyPattern;
    final ResponseListener listener;

    MatchingTilesClearer(String keyPattern, ResponseListener listener)
    {
      this.keyPattern = keyPattern;
      this.listener = listener;
    }

    @Override
    public final void run()
    {
      // Holding loadLock keeps trimming and name loading out until the clear finishes.
      synchronized (MapCache.loadLock)
      {
        MapCache.maintaining = true;
        try
        {
          // Under writeLock, so a storeTile in progress completes before storing is turned off and
          // pending tiles dropped.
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
          // A null pattern clears every record with "*".
          AppServices.storage.addEntry("tileCache/", keyPattern == null ? "*" : keyPattern, keyPattern != null);
          // The loader waits on loadLock, so it lists what remains after this thread releases it.
          MapCache.getInstance().loadStoredTileNames();
          // Only a full clear resets the byte total and count; partial clears leave them for the
          // trimmer to resync from storage.
          if (keyPattern == null)
          {
            MapCache.stats.recentTime = 0;
            MapCache.stats.recentCount = 0;
          }
          if (listener != null)
            listener.onResultReceived(null, 67, null);
        }
        catch (Exception x)
        {
          AppServices.logger.logError("maintainCache failed: ", x);
        }
        // Storing is turned back on even if the clear failed.
        MapCache.enabled = true;
        MapCache.maintaining = false;
      }
    }
  }

  private static final class CacheTrimmer implements Runnable
  {
    final MapCache owner;

    CacheTrimmer(MapCache cache)
    {
      this.owner = cache;
    }

    @Override
    public final void run()
    {
      // Skips entirely if a clear or trim is already marked as running.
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
            // When the stored count differs from storage, the total and count are reloaded from
            // storage and saved.
            if (MapCache.stats.recentCount != numRecords)
            {
              MapCache.stats.recentTime = AppServices.storage.getModified("tileCache/");
              MapCache.stats.recentCount = numRecords;
              MapCache.stats.scheduleSave();
            }

            // the cache may use a third of the free and used space, capped by maxSize
            MapCache.targetSize = Math.min((fsSize + MapCache.stats.recentTime) / 3, MapCache.maxSize);
            // Example: a storage size of 300 MiB and a 60 MiB cache give (300 + 60) / 3 = 120 MiB,
            // capped to 100 MiB.
            if (MapCache.stats.recentTime > MapCache.targetSize)
            {
              // The index is dropped so hasTile asks storage until the reload below completes.
              MapCache.getInstance().storedTiles = null;
              long timeRange = System.currentTimeMillis() - MapCache.stats.countryListVersion;
              // Midpoint between the recorded start time and now: start 1000 and now 3000 give
              // 2000.
              long startAt = MapCache.stats.countryListVersion + timeRange / 2;
              // Aims to bring the cache down to 95% of the target: 110 MiB against a 100 MiB
              // target gives 15 MiB.
              long maxLength = (long) (MapCache.stats.recentTime - MapCache.targetSize * 0.95);
              boolean wasTrimmed = AppServices.storage.updateRange("tileCache/", startAt, maxLength);
              MapCache.getInstance().loadStoredTileNames();
              // After a successful trim the midpoint becomes the new start of the range.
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
}
