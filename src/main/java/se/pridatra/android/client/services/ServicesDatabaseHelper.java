/*
 * Creates "services.db" with one services table of text columns plus a required integer type. As
 * an SQLiteOpenHelper, it runs onCreate on the first open and onUpgrade when DATABASE_VERSION
 * exceeds the stored version.
 */
package se.pridatra.android.client.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handles the creation and updates of the sqlite database.
 *
 */
public final class ServicesDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "services.db";
    /**
     * Raising this number runs onUpgrade, which discards all cached services.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ "services"
			+ "(_id integer primary key autoincrement, type integer not null, identifier text,name text,description text,yes text,no text,data text);";

	public ServicesDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table with all its rows and then recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS services");
        onCreate(db);
    }

}
