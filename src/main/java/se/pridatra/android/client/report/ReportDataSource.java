package se.pridatra.android.client.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.pridatra.android.client.platform.CalendarTime;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;

/** handler for report database storage */
public final class ReportDataSource
{
    /** database instance*/
    SQLiteDatabase database;
    /** contains sqlite3 setup for report */
    ReportDatabaseHelper helper;
    /** cached values from database for web service reporting */
    ReportPrefs cache = null;

    /** listener for receiving messages during async jobs */
    ErrorListener listener = null;

    /** columns in database entity*/
    private String[] columns = {
            "_id",
            "type",
            "lat",
            "lon",
            "message",
            "timestamp",
            "osmid",
            "sent",
            "headerid",
            "speedlimit"
    };

    /** initialize starting point for database storage */
    public ReportDataSource(Context context) {
        helper = new ReportDatabaseHelper(context);
        cache = ReportPrefs.getInstance(context);
    }

    /** open database, must be called before adding items to db*/
    public final void open() {
        // Every write to the database also refreshes the cached unsent count that web service
        // reporting reads.
        database = helper.getWritableDatabase();
        cache.saveUnsentCount(countUnsent());
    }

    /** close database */
    public final void close() {
        // The count is refreshed only while the database is still open; the helper is closed
        // either way.
        if (database != null && database.isOpen())
            cache.saveUnsentCount(countUnsent());
        helper.close();
    }

    public final boolean isOpen()
    {
        return database != null && database.isOpen();
    }

    /** open database asynchronously
     * @param errorListener optional if you want status from db open */
    public final void openAsync(ErrorListener errorListener) {
        // The listener replaces any earlier one and is called with null on success.
        this.listener = errorListener;
        new OpenDatabaseTask(this).execute();
    }


    /** stores a single report in the database*/
    public final void save(Report report) {
        // report.getPosition() and report.getTimeStamp() must be non-null here.
        ContentValues values = new ContentValues();
        values.put("type", report.getType());
        values.put("lat", report.getPosition().latitude);
        values.put("lon", report.getPosition().longitude);
        values.put("message", report.getMessage());
        values.put("timestamp", report.getTimeStamp().getMillis());
        values.put("osmid", report.getPriority());
        values.put("sent", report.isSent() ?1 : 0);
        values.put("headerid", report.getMessageIndex());
        values.put("speedlimit", report.getStopIndex());


        // search for report
        Cursor cursor = database.query("reports",
                columns, "_id = " + report.getId(), null, null, null, null);
        // no column inserted yet, try insert
        if (!cursor.moveToFirst())
        {
            long id = database.insert("reports", null, values);
            if (id == -1)
                Log.w("ReportDataSource", "Failed to insert report");
        }
        // duplicate item exists, update message
        else
        {
            // update returns the number of rows changed, never -1, so this warning never fires.
            if (database.update("reports", values,
                    "_id = " + report.getId(), null) == -1)
                Log.w("ReportDataSource", "Failed to update report");
        }
        cursor.close();
        cache.saveUnsentCount(countUnsent());
    }

    /** delete a single report from database
     * @param id of report to delete  */
    public final boolean deleteReport(int id) {
        if (database != null && database.isOpen()) {
            int matching = database.delete("reports",
                    "_id = " + id, null);
            cache.saveUnsentCount(countUnsent());
            return matching > 0;
        }
        return false;
    }

    /** return all unsent reports currently in database */
    public final List<Report> getUnsentReports(boolean orderFromOldest) {
        List<Report> reports = new ArrayList<Report>();
        if (database != null && database.isOpen()) {
            cache.saveUnsentCount(countUnsent());
            Cursor cursor = database.query("reports",
                    columns, "sent = 0", null, null, null,
                    orderFromOldest ? "timestamp ASC" : "timestamp DESC");
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // does not run.
            cursor.moveToFirst();
            Report report;
            while (!cursor.isAfterLast()) {
                report = readReport(cursor);
                reports.add(report);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return reports;
    }

    /** count the number of unsent items in database */
    public final int countUnsent() {
        int unsent = 0;
        if (database != null && database.isOpen()) {
            Cursor cur = database.rawQuery("SELECT count(*) from reports where sent = 0", null);
            if (cur.moveToFirst())
                unsent = cur.getInt(0);
            cur.close();
        }
        return unsent;
    }

    /** attempts to find a report in the database */
    public final Report getReport(int id) {
        Report report = null;
        if (database != null && database.isOpen()) {
            cache.saveUnsentCount(countUnsent());
            Cursor cursor = database.query("reports",
                    columns, "_id = " + id, null, null, null, null);
            if (cursor.moveToFirst())
                report = readReport(cursor);
            cursor.close();
        }
        return report;
    }

    // database cursor to report
    private static Report readReport(final Cursor cursor) {
        // parse values from current position of database cursor
        int id = cursor.getInt(0);
        int type = cursor.getInt(1);
        float lat = cursor.getFloat(2);
        float lon = cursor.getFloat(3);
        String message = cursor.getString(4);
        long millis = cursor.getLong(5);
        int priority = cursor.getInt(6);
        int sent = cursor.getInt(7);
        int headerId = cursor.getInt(8);
        int speedIndex = cursor.getInt(9);


        // add values to report object
        Report report = new Report(id, type);
        report.setPosition(new GeoPoint(lat, lon));
        report.setMessage(message);
        report.setTimeStamp(new CalendarTime(millis));
        report.setSent((sent == 0) ? false : true);
        report.setPriority(priority);
        report.setMessageIndex(headerId);
        report.setStopIndex(speedIndex);


        return report;
    }
}
