/*
 * Keeps a list of circles, each with a position, radius and creation time, saved as JSON in an
 * application file. It answers whether a location lies inside any of them. Entries expire after
 * serverRadiusMaxAge seconds, the list is capped at maxServerRadii by dropping the oldest, and
 * each change is written back to disk. The shared instance loads the file once, in its
 * constructor.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;

public class RadiusCache {
    private static final String TAG = "RadiusCache";
    private static final String FILE_NAME = "RadiusCache";

    public static RadiusCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DiskManager mDiskManager = new DiskManager();
    /**
     * Kept in insertion order, oldest first, which prune relies on when trimming to the cap.
     */
    private List<Radius> mRadii;

    RadiusCache() {
        load();
    }

    /**
     * Expired entries are dropped first, and the file is rewritten only if something was removed.
     * The match is inclusive, so a location exactly radius meters away counts.
     */
    public boolean containsLocation(Location location) {
        // Flush any expired radii before testing
        if (prune() > 0)
            save();

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // distanceBetween writes the distance in meters into results[0].
        float[] results = new float[1];
        for (Radius radius : mRadii) {
            Location.distanceBetween(lat, lng, radius.latitude, radius.longitude, results);
            if (results[0] <= radius.radius) {
                DebugLog.d(TAG, String.format("Location [%f, %f] is %fm away from %s",
                                location.getLatitude(), location.getLongitude(), results[0], radius.toString()));
                return true;
            }
        }
        return false;
    }

    public void addRadius(Location location, double radius) {
        Radius radiusObj = new Radius();
        radiusObj.latitude = location.getLatitude();
        radiusObj.longitude = location.getLongitude();
        radiusObj.radius = radius;
        // Stamped with the time of adding, so the entry expires serverRadiusMaxAge seconds later.
        radiusObj.date = new Date();

        DebugLog.i(TAG, "Adding " + radiusObj);

        mRadii.add(radiusObj);
        prune();
        save();
    }

    private int prune() {
        // Cutoff is now minus serverRadiusMaxAge seconds; with 3600, entries older than one hour
        // are removed.
        Date oldDate = new Date(new Date().getTime() - (ConfigManager.getInstance().serverRadiusMaxAge * 1000));
        int maxRadii = ConfigManager.getInstance().maxServerRadii;

        int oldCount = mRadii.size();
        int pruned = 0;

        ListIterator<Radius> iterator = mRadii.listIterator();
        while (iterator.hasNext()) {
            Radius radius = iterator.next();
            if (radius.date.before(oldDate)) {
                DebugLog.d(TAG, "Removing " + radius);
                iterator.remove();
                pruned++;
            }
        }
        // Runs after age pruning and cuts from the front: with a cap of 3 and 5 entries, the first
        // 2 go.
        if (mRadii.size() > maxRadii) {
            int toRemove = mRadii.size() - maxRadii;
            DebugLog.d(TAG, "Removing oldest " + toRemove + " radii");
            mRadii.subList(0, toRemove).clear();
            pruned += toRemove;
        }

        if (pruned > 0)
            DebugLog.d(TAG, String.format("Removed %d of %d server radii (max %d)", pruned, oldCount, maxRadii));

        return pruned;
    }

    private void load() {
        try {
            // Any failure, such as a missing file, bad JSON or a failed deserialize, falls into
            // the catch below.
            String json = mDiskManager.readFile(mDiskManager.getApplicationFile(FILE_NAME));
            mRadii = Json.deserializeList(ArrayList.class, Radius.class, new JSONArray(json));

            DebugLog.i(TAG, "Loaded " + mRadii.size() + " server radii:");
        } catch (Exception e) {
            DebugLog.w(TAG, "Unable to load radii; creating new file", e);

            // Starting empty and saving leaves a readable file for the next load.
            mRadii = new ArrayList<>();
            save();
        }
    }

    private void save() {
        File dataFile = mDiskManager.getApplicationFile(FILE_NAME);
        try {
            mDiskManager.writeFile(dataFile, Json.serialize(mRadii).toString());
        } catch (IOException | SerializationException e) {
            DebugLog.e(TAG, "Unable to save radii; clearing cache", e);
            // After a failed write the in-memory list is emptied too, so no location matches until
            // radii are added again.
            mRadii.clear();
        }
    }

    static class Radius {
        public double latitude;
        public double longitude;
        public double radius;
        public Date date;

        @Override
        public String toString() {
            // Age is shown in whole seconds since date.
            return String.format("Radius %f@[%f, %f] (%ds old)", radius, latitude, longitude, (new Date().getTime() - date.getTime()) / 1000);
        }
    }

    static class SingletonHolder {
        static RadiusCache INSTANCE = new RadiusCache();

        private SingletonHolder() {}
    }
}
