/*
 * SQLiteOpenHelper for a one-table database named "Search Cache" that holds recent search results
 * as Destination rows. The cache never outlives an open: onUpgrade on a version change and onOpen
 * on every open both drop the table and recreate it through onCreate.
 */
package se.pridatra.android.client.searchbar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Database wrapper for recent search results */
public final class SearchCacheHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which discards the old table.
     */
    private static final int DATABASE_VERSION = 5;

    private static final String DATABASE_NAME = "Search Cache";

    public SearchCacheHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // poiid is the primary key, so a second row with an existing poiid is rejected rather than
        // stored twice.
        db.execSQL("CREATE TABLE Destination ("+
                "suggest_icon_1 INT, "+
                "name TEXT, "+
                "lat FLOAT, "+
                "lon FLOAT, "+
                "country TEXT, "+
                "region TEXT, "+
                "city TEXT, "+
                "citypart TEXT, "+
                "postalcode INTEGER, "+
                "streetname TEXT, "+
                "intentaction TEXT, "+
                "poiid INT PRIMARY KEY, "+
                "streetnr INT, "+
                "timestamp TIMESTAMP DEFAULT NULL"+
                ");");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("Upgrading");
        db.execSQL("DROP TABLE IF EXISTS Destination");
        onCreate(db);
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        // clear the cache each time the database is opened
        db.execSQL("DROP TABLE IF EXISTS Destination");
        // Because onOpen runs on each open, even after onCreate, readers always see an empty table
        // right after opening.
        onCreate(db);
    }
}
