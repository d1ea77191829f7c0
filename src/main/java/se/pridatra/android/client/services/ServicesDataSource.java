/*
 * Stores and reads ServiceInfo records in the services table created by ServicesDatabaseHelper.
 * open (blocking) or openAsync (background, reporting through DatabaseErrorListener) must set the
 * database field before clearServices or insertService is used. getAllServices instead returns an
 * empty list while the database is absent or closed. insertService skips any service whose
 * identifier is already stored.
 */
package se.pridatra.android.client.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.pridatra.model.ServiceInfo;

public final class ServicesDataSource {

    // Database fields
    SQLiteDatabase database;
    ServicesDatabaseHelper helper;
    /**
     * getAllServices reads cursor columns by index 1 to 7 in this order, so reordering the array
     * means changing those indexes.
     */
    private String[] columns = {"_id", "type", "identifier", "name", "description", "yes", "no", "data"};

    /**
     * Set by openAsync and read by OpenDatabaseTask when it completes.
     */
    DatabaseErrorListener listener = null;

    public ServicesDataSource(Context context) {
        helper = new ServicesDatabaseHelper(context);
    }

    public final void open() {
        // Blocks the calling thread and may run the helper's onCreate on first use.
        database = helper.getWritableDatabase();
    }

    public final void openAsync(DatabaseErrorListener listener) {
        this.listener = listener;
        new OpenDatabaseTask(this).execute();
    }

    public final void close() {
        helper.close();
    }

    public final void clearServices() {
        // A null where clause deletes every row.
        database.delete("services", null, null);
    }

    public final void insertService(ServiceInfo service) {
        // Looks up the identifier first so that inserting the same service twice stores it once.
        Cursor cursor = database.query(
            "services", columns,
            "identifier = ?",
            new String[] {String.valueOf(service.serviceId)},
            null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();

            values.put("type", service.kind);
            values.put("identifier", service.serviceId);
            values.put("name", service.name);
            values.put("description", service.description);
            values.put("yes", service.yes);
            values.put("no", service.no);
            values.put("data", service.data);

            long id = database.insert("services", null, values);
            // insert returns -1 on failure, which is only logged, not thrown.
            if (id == -1) {
                Log.w("ServicesDataSource", "Failed to insert service");
            }
        }
        cursor.close();
    }

    public final List<ServiceInfo> getAllServices() {
        List<ServiceInfo> services = new ArrayList<ServiceInfo>();
        if (database != null && database.isOpen()) {
            Cursor cursor = database.query(
                "services", this.columns, null, null, null, null, null);
            // On an empty result, isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int type = cursor.getInt(1);
                String identifier = cursor.getString(2);
                String name = cursor.getString(3);
                String description = cursor.getString(4);
                String yes = cursor.getString(5);
                String no = cursor.getString(6);
                String data = cursor.getString(7);

                // The stored integer type is narrowed to short for ServiceInfo.
                ServiceInfo service = new ServiceInfo((short) type, identifier, name, description, yes, no);
                service.data = data;

                services.add(service);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return services;
    }
}
