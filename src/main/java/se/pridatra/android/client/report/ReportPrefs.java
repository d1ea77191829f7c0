/*
 * Process-wide singleton over the "reportPrefs" SharedPreferences file that stores the last report
 * location, a timestamp and an unsent count. getInstance builds it once from the application
 * context, so no activity is kept alive. Each save commits synchronously through one editor
 * created in the constructor and shared by all saves.
 */
package se.pridatra.android.client.report;

import android.content.Context;
import android.content.SharedPreferences;

import se.pridatra.model.GeoPoint;

public final class ReportPrefs {


    private static ReportPrefs instance;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public static synchronized ReportPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new ReportPrefs(context.getApplicationContext());
        }
        return instance;
    }

    private ReportPrefs(Context context) {
        this.prefs = context.getSharedPreferences("reportPrefs", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }
    
    /**
     * saves latitude & longitude to shared prefs
     */
    public final void saveLocation(GeoPoint loc) {
    	// Latitude and longitude are stored as floats under separate keys.
    	editor.putFloat("report.location.lat", loc.latitude);
    	editor.putFloat("report.location.lon", loc.longitude);
        editor.commit();
    }

    public final GeoPoint loadLocation() {
        // Missing keys read as 0, so before any save this returns the point 0,0.
        float lat = this.prefs.getFloat("report.location.lat", 0);
        float lon = this.prefs.getFloat("report.location.lon", 0);

        return new GeoPoint(lat, lon);
    }

    public final void saveTimestamp(long timestamp) {
        this.editor.putLong("report.timestamp", timestamp).commit();
    }

    public final long getTimestamp() {
        // Returns -1 when no timestamp has been saved.
        return this.prefs.getLong("report.timestamp", -1);
    }

    public final void saveUnsentCount(int unsent) {
        this.editor.putInt("report.unsent", unsent).commit();
    }

    public final int getUnsentCount() {
        return this.prefs.getInt("report.unsent", 0);
    }
}
