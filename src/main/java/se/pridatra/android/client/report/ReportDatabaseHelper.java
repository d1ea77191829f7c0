/*
 * Creates the SQLite file "reports.db" with one reports table, where each row holds a type,
 * coordinates, a message, a timestamp, ids, a sent flag and a speed limit. SQLiteOpenHelper calls
 * onCreate on the first open and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package se.pridatra.android.client.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handles the creation and updates of the sqlite database.
 *
 */
public final class ReportDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "reports.db";
    /**
     * Raising this number runs onUpgrade on existing installs, which deletes all stored reports.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
        + "reports" + "(_id integer primary key autoincrement, type integer not null, lat float,lon float,message text,timestamp BIGINT,osmid integer,sent boolean,headerid integer,speedlimit integer);";

    public ReportDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade drops every stored row instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS reports");
        onCreate(db);
    }
}
