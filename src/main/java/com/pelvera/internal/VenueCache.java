/*
 * Caches beacon-to-region lookups and venue contexts in two disk-backed caches and answers beacon
 * lookups from them. load first tries the cache through a CallbackUpdater. If the region or its
 * venue context is missing, it sends a lookupBeacons request with the beacon and an optional
 * location. The response is then written into both caches by update(VenueResponse), and the same
 * updater runs again. Expired entries are removed as they are read, and getNearby ranks the venues
 * currently in memory by distance from a location.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class VenueCache
{
  private static final String DISK_CACHE_PREFIX = "com_yext_xone";
  private static final String DISK_CACHE_SUFFIX = ".xvc";
  private static final String DISK_REGION_CACHE_SUBDIRECTORY = "XoneRegions";
  private static final String DISK_VENUE_CACHE_SUBDIRECTORY = "XoneVenues";


  private static final String TAG = "VenueCache";

  /**
   * Maps a beacon to its region, which carries the venue id used as the key into mVenueCache.
   */
  DiskBackedCache<Beacon, CachedRegion> mRegionCache;
  DiskBackedCache<String,CachedContext> mVenueCache;

  public interface Callback {
    void region(RegionInfo region);
    void loaded(LocationContextImpl context);
    void error(Exception e);
  }

  /**
   * Carries one lookup across the cache check in load and the recheck after the server response;
   * mRegionCallbackSent keeps region() from firing twice.
   */
  class CallbackUpdater {
    private Beacon mBeacon;
    private Callback mCallback;
    private boolean mRegionCallbackSent;

    public CallbackUpdater(Beacon beacon, Callback callback) {
      mRegionCallbackSent = false;
      mBeacon = beacon;
      mCallback = callback;
    }

    /**
     * Returns true when nothing more is needed (no callback, a suppressed beacon, or a cached
     * context) and false when the region or its context is missing. For example, with a cached
     * region and no context, the first call sends region() and returns false; after the response,
     * the second call skips region() and sends loaded().
     */
    public boolean update() {
      if(mCallback == null) {
        return true;
      }

      CachedRegion region = get(mRegionCache, mBeacon);
      if(region == null) {
        return false;
      }

      // A suppressed region has no venue id, so this check must come before getVenueId.
      if(region.isSuppressed()) {
        return true;
      }

      if(!mRegionCallbackSent) {
        mCallback.region(region.getRegionInfo());
        mRegionCallbackSent = true;
      }

      CachedContext context = get(mVenueCache, region.getVenueId());
      if(context == null) {
        return false;
      }

      // A context whose isEmpty is true still counts as a full cache match and ends the lookup,
      // only without a loaded() call.
      if(!context.getContext().isEmpty()) {
        mCallback.loaded(context.getContext());
      }
      return true;
    }
  }

  static class CachedContext extends CachedObject<String> {
    private LocationContextImpl mContext;

    public CachedContext() {}

    public CachedContext(LocationContextImpl context) {
      mContext = context;
    }

    public LocationContextImpl getContext() { return mContext; }

    @Override
    public int getMaxAgeSeconds() {
      return ConfigManager.getInstance().contextMaxAge;
    }

    @Override
    public String getCacheKey() {
      return mContext.getIdentifier();
    }
  }

  /**
   * Its max age is read from the config on every call, so config changes also affect entries that
   * are already cached.
   */
  static class CachedRegion extends CachedObject<Beacon> {
    private String mVenueId;
    private String mRegionIdentifier;
    private Beacon mBeacon;
    private ProximityCondition mProximityCondition;
    private boolean mSuppressed;

    public CachedRegion() {
      mSuppressed = false;
    }

    public CachedRegion(Beacon beacon, String regionIdentifier, String venueId, ProximityCondition proximityCondition) {
      super();

      mRegionIdentifier = regionIdentifier;
      mBeacon = beacon;
      mVenueId = venueId;
      mProximityCondition = proximityCondition;
    }

    /**
     * Falls back to the beacon's identifier when the region has none, as with suppressed entries.
     */
    public RegionInfo getRegionInfo() {
      RegionInfo info = new RegionInfo();
      info.identifier = mRegionIdentifier;

      if(info.identifier == null && mBeacon != null) {
        info.identifier = mBeacon.getIdentifier();
      }

      info.beaconRegion = mBeacon;
      info.proximityCondition = mProximityCondition;
      return info;
    }

    public String getVenueId() {
      return mVenueId;
    }

    /**
     * Only the beacon is set, so venue id, identifier and proximity condition stay null.
     */
    public static CachedRegion suppressed(Beacon beacon) {
      CachedRegion region = new CachedRegion();
      region.mBeacon = beacon;
      region.mSuppressed = true;

      return region;
    }

    @Override
    public Beacon getCacheKey() {
      return mBeacon;
    }

    /**
     * Suppressed entries use beaconSuppressTime, entries with a proximity condition use
     * provisionalRegionMaxAge, and all others use regionMaxAge.
     */
    @Override
    public int getMaxAgeSeconds() {
      return (mSuppressed) ? ConfigManager.getInstance().beaconSuppressTime :
          (mProximityCondition != null) ? ConfigManager.getInstance().provisionalRegionMaxAge :
              ConfigManager.getInstance().regionMaxAge;
    }

    public boolean isSuppressed() {
      return mSuppressed;
    }
  }

  /**
   * The holder class is loaded, and the instance built, on the first getInstance call.
   */
  private static class SingletonHolder {
    public static final VenueCache INSTANCE = new VenueCache();
  }

  public static VenueCache getInstance() {
    return VenueCache.SingletonHolder.INSTANCE;
  }

  VenueCache() {
    mRegionCache = new DiskBackedCache<Beacon, CachedRegion>(CachedRegion.class, DISK_REGION_CACHE_SUBDIRECTORY, DISK_CACHE_PREFIX, DISK_CACHE_SUFFIX, ConfigManager.getInstance().maxMemoryBeacons, ConfigManager.getInstance().maxDiskBeacons);
    mVenueCache = new DiskBackedCache<String, CachedContext>(CachedContext.class, DISK_VENUE_CACHE_SUBDIRECTORY, DISK_CACHE_PREFIX, DISK_CACHE_SUFFIX, ConfigManager.getInstance().maxMemoryVenues, ConfigManager.getInstance().maxDiskVenues);

    // The failure is logged and rethrown, so building the singleton fails with it.
    try {
      mRegionCache.init();
      mVenueCache.init();
    }
    catch (RuntimeException ex)
    {
      DebugLog.e(TAG, "Could not initialize caches", ex);
      throw ex;
    }

    // Registered for the lifetime of the instance; each cache capacity is touched only when its
    // own config value differs between the old and new config.
    ConfigManager.getInstance().addListener(new ConfigManager.ConfigListener() {
      @Override
      public void onChange(ConfigManager oldConfig, ConfigManager newConfig) {
        if(oldConfig.maxMemoryVenues != newConfig.maxMemoryVenues) {
          mVenueCache.setInMemoryCapacity(oldConfig.maxMemoryVenues);
        }
        if(oldConfig.maxDiskVenues != newConfig.maxDiskVenues) {
          mVenueCache.setDiskCapacity(oldConfig.maxDiskVenues);
        }

        if(oldConfig.maxMemoryBeacons != newConfig.maxMemoryBeacons) {
          mRegionCache.setInMemoryCapacity(oldConfig.maxMemoryBeacons);
        }
        if(oldConfig.maxDiskBeacons != newConfig.maxDiskBeacons) {
          mRegionCache.setDiskCapacity(oldConfig.maxDiskBeacons);
        }
      }
    });
  }

  public void load(final Beacon beacon, Location location, final Callback callback) {
    final CallbackUpdater updater = new CallbackUpdater(beacon, callback);
    boolean hadCompleteCacheMatches = updater.update();
    if(hadCompleteCacheMatches) {
      return;
    }

    Map<String,String> params = new HashMap<String, String>();
    try {
      List<Beacon> beacons = new ArrayList<Beacon>();
      beacons.add(beacon);
      // The request always carries a one-element list, and a serialization failure is turned into
      // an unchecked exception.
      params.put("beacons",Json.serialize(beacons).toString());
    } catch (SerializationException e) {
      throw new RuntimeException(e);
    }

    if(location != null) {
      params.put("location", Json.serializeLocation(location).toString());
    }

    Mothership.getInstance().sendRequest("lookupBeacons", params, new Mothership.MothershipCallbacks() {

      @Override
      public void onRequestComplete(JSONObject result) {
        try {
          VenueResponse response = Json.deserialize(VenueResponse.class, result);
          // The caches are filled before the updater rechecks them; the result of that recheck is
          // not used here.
          update(response);

          updater.update();
        } catch (SerializationException e) {
          callback.error(e);
        }
      }

      @Override
      public void onRequestFailure(Exception e) {
        callback.error(e);
      }
    });
  }

  /**
   * An expired entry is removed from the cache and reported as null, the same as a miss.
   */
  final <K, V extends CachedObject<K>> V get(DiskBackedCache<K, V> cache, K key) {
    V result = cache.get(key);
    if(result != null) {
      // expired values are removed from the cache
      if(result.isExpired()) {
        cache.remove(key);
        result = null;
      }
    }

    return result;
  }

  public void update(LocationContextImpl context) {
    mVenueCache.put(context.getIdentifier(), new CachedContext(context));
  }

  /**
   * Each venue becomes a context in mVenueCache, and each of its regions that has a beacon becomes
   * a region entry keyed by that beacon and linked by venue id. Suppressed beacons are written
   * after the venues, so a beacon listed in both places is put twice, with the suppressed entry
   * last.
   */
  public void update(VenueResponse response) {

    if(response.venues != null) {
      for (VenueResponse.Venue venue : response.venues) {
        if(venue == null) {
          continue;
        }
        DebugLog.d(TAG, "Adding venue to cache: "+venue);
        if(venue.description != null) {
          LocationContextImpl.LatLong latLong = null;
          // A latLong is built only when both coordinates are present; venues without one are left
          // out by NearbyVenues.
          if(venue.description.latitude != null && venue.description.longitude != null) {
            latLong = new LocationContextImpl.LatLong();
            latLong.latitude = venue.description.latitude;
            latLong.longitude = venue.description.longitude;
          }

          update(new LocationContextImpl(venue.id,
                                         venue.description.yextLocationId,
                                         null,
                                         venue.description.name,
                                         venue.description.listingUrl,
                                         venue.description.updateUrl,
                                         latLong));

        } else {
          // A venue without a description is still cached by id alone, so a later lookup finds a
          // context for it.
          update(new LocationContextImpl(venue.id));
        }

        if(venue.regions != null) {
          for(VenueResponse.RegionInfo region : venue.regions) {
            // Regions without a beacon are skipped because the beacon is the cache key.
            if(region.beacon != null) {
              mRegionCache.put(region.beacon, new CachedRegion(region.beacon, region.id, venue.id, region.proximityCondition));
            }
          }
        }
      }
    }

    if(response.suppress != null) {
      for(Beacon beacon : response.suppress) {
        DebugLog.d(TAG, "Adding suppressed beacon to cache: "+beacon);
        mRegionCache.put(beacon, CachedRegion.suppressed(beacon));
      }
    }
  }

  /**
   * Only entries currently in memory are ranked, and the result is capped at maxCacheLookupVenues.
   */
  public NearbyVenues getNearby(Location location) {
    return new NearbyVenues(location, mVenueCache.getAllFromMemory(), ConfigManager.getInstance().maxCacheLookupVenues);
  }

  public static class NearbyVenues {
    protected List<NearbyVenue> mNearbyVenues;

    /**
     * Orders venues by ascending distance; compareTo casts its argument, so it only works against
     * other NearbyVenue objects.
     */
    public static class NearbyVenue implements Comparable {
      protected NearbyVenue() {}

      public CachedContext context;
      public List<CachedRegion> regions;
      public float distance;

      @Override
      public int compareTo(Object o) {
        return Float.compare(distance, ((NearbyVenue) o).distance);
      }

      @Override
      public String toString() {
        return String.format("NearbyVenue: %s (%fm)", context.getContext().getIdentifier(), distance);
      }
    }

    /**
     * A null location gives an empty, immutable list. Otherwise each venue with a latLong gets its
     * distance in metres from Location.distanceBetween. For example, venues at 120, 40 and 300 m
     * with maxSize 2 sort to 40, 120, 300, and then the tail from index 2 is cleared, leaving 40
     * and 120.
     */
    public NearbyVenues(Location location, Collection<CachedContext> venues, int maxSize) {
      if(location == null) {
        mNearbyVenues = Collections.emptyList();
        return;
      }
      mNearbyVenues = new ArrayList<NearbyVenue>(venues.size());
      double latLat = location.getLatitude();
      double lngLat = location.getLongitude();
      // One-element array reused as the output buffer of distanceBetween for every venue.
      float[] result = new float[1];

      // create list
      for ( CachedContext v : venues )
      {
        LocationContextImpl.LatLong latLong = v.getContext().getLatLong();

        if(latLong != null)
        {
          NearbyVenue nearbyVenue = new NearbyVenue();
          nearbyVenue.context = v;
          nearbyVenue.regions = new LinkedList<CachedRegion>();
          Location.distanceBetween(latLat, lngLat, latLong.latitude, latLong.longitude, result);
          nearbyVenue.distance = result[0];
          mNearbyVenues.add(nearbyVenue);
        }
      }

      // get the closest
      Collections.sort(mNearbyVenues);
      if(mNearbyVenues.size() > maxSize) {
        mNearbyVenues.subList(maxSize, mNearbyVenues.size()).clear();
        ((ArrayList<?>) mNearbyVenues).trimToSize(); // save memory
      }
    }

    /**
     * Collects the beacons of the regions attached to each nearby venue whose context has expired.
     */
    public List<Beacon> getStaleBeacons() {
      List<Beacon> beacons = new LinkedList<Beacon>();

      for(NearbyVenue venue : mNearbyVenues)
        if(venue.context.isExpired())
          for(CachedRegion region : venue.regions) {
            beacons.add(region.getRegionInfo().beaconRegion);
          }

      return beacons;
    }

    /**
     * Get the closest contexts available. Returns the first n context available.
     * If there are not n contexts which are not expired, it returns what it can
     * find
     *
     * @param numberOfContexts number of contexts to collect
     * @return the closest contexts that are not expired
     */
    public List<LocationContextImpl> getClosestContexts(int numberOfContexts)
    {
      List<LocationContextImpl> closestContexts = new LinkedList<LocationContextImpl>();

      if(mNearbyVenues != null)
      {
        for(NearbyVenue venue : mNearbyVenues)
        {
          if(venue.context.isExpired() == false)
          {
            closestContexts.add(venue.context.getContext());

            // The size check comes after the add, so a count of zero or less still returns the
            // first unexpired context. With a count of 2 and venues A (expired, 10 m), B (30 m), C
            // (50 m), the result is B and C.
            if(closestContexts.size() >= numberOfContexts)
            {
              break;
            }
          }
        }
      }

      return closestContexts;
    }

    @Override
    public String toString() {
      return mNearbyVenues.toString();
    }
  }
}
