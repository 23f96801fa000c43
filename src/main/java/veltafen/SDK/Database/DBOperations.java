/*
 * Implements DBInterface on DBHelper's SQLite database, building SQL with the asqliteplus
 * statement builders or with plain strings. Inserts run in one transaction per batch. Reads return
 * every row of a table as a map keyed by MAC, and reading the prohibited table first deletes
 * expired rows. Each operation opens the writable database itself. Errors are printed and
 * swallowed, so callers get an empty map or no effect instead of an exception.
 */
package veltafen.SDK.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vincestyling.asqliteplus.statement.DeleteStatement;
import com.vincestyling.asqliteplus.statement.QueryStatement;
import com.vincestyling.asqliteplus.statement.Statement;

import veltafen.SDK.Utils.ReadWriteLockedMap;

import java.util.Collection;
import java.util.List;

public class DBOperations extends DBHelper implements DBInterface {

    private DBOperations(Context ctx) {
        super(ctx);
    }

    /**
     * Each call builds a new helper; instances share only the database file.
     */
    public static DBInterface getDbInterface(Context ctx) {
        return new DBOperations(ctx);
    }

    @Override
    public void addBeaconHealthScanRecords(Collection<BeaconBatteryModel> list) {
        addRecords(list, TableScanRecords);
    }

    @Override
    public ReadWriteLockedMap<String, BeaconBatteryModel> getBeaconHealthBeaconHealthScanRecords() {
        // The age argument is ignored here, because only the prohibited table triggers expiry.
        return getRecords(TableScanRecords, 0);
    }

    @Override
    public void addBeaconHealthProhibitedRecords(Collection<BeaconBatteryModel> list) {
        addRecords(list, TableProhibitedRecords);
    }

    /**
     * Removes prohibited records older than the given age, then returns the rest.
     **/
    @Override
    public ReadWriteLockedMap<String, BeaconBatteryModel> getBeaconBeaconHealthProhibitedRecords(long age) {
        return getRecords(TableProhibitedRecords, age);
    }

    @Override
    public void DeleteBeaconHealthScanRecords(List<Long> pkList) {
        deleteRecords(TableScanRecords, pkList);
    }


    @Override
    public void DeleteBeaconHealthProhibitedRecords(List<Long> pkList) {
        deleteRecords(TableProhibitedRecords, pkList);
    }


    private ReadWriteLockedMap<String, BeaconBatteryModel> getRecords(String table, long age) {
        // Pruning runs before the select, so expired prohibited rows never reach the result.
        if (table.equals(TableProhibitedRecords)) {
            removeExpiredRecords(table, age);
        }
        Statement select = QueryStatement.produce("*").from(table);
        ReadWriteLockedMap<String, BeaconBatteryModel> list = new ReadWriteLockedMap<>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(select.toString(), null);
            // moveToFirst is false on an empty table, which leaves the map empty.
            if (cursor.moveToFirst()) {
                do {
                    BeaconBatteryModel model = new BeaconBatteryModel();
                    model.setMAC(cursor.getString(cursor.getColumnIndex(COL_MAC)));
                    model.setMajor(cursor.getInt(cursor.getColumnIndex(COL_MAJOR)));
                    model.setMinor(cursor.getInt(cursor.getColumnIndex(COL_MINOR)));
                    model.setUUID(cursor.getString(cursor.getColumnIndex(COL_UUID)));
                    // setTimeMS also rebuilds the model's formatted time_stamp from the stored
                    // milliseconds.
                    model.setTimeMS(cursor.getLong(cursor.getColumnIndex(COL_TIMESTAMP)));
                    model.setBatteryVoltage(cursor.getDouble(cursor.getColumnIndex(COL_VOLTAGE)));
                    model.setP_K(cursor.getLong(cursor.getColumnIndex(COL_ID_PK)));
                    // The table's UNIQUE MAC column means each key is put once.
                    list.put(model.getMAC(), model);
                } while (cursor.moveToNext());
                this.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private void addRecords(Collection<BeaconBatteryModel> list, String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues is reused. All six keys are overwritten on each pass, so no value
            // carries over between beacons, and ID_PK is left to autoincrement.
            ContentValues cv = new ContentValues();
            for (BeaconBatteryModel beacons : list) {
                cv.put(COL_MAC, beacons.getMAC());
                cv.put(COL_MAJOR, beacons.getMajor());
                cv.put(COL_MINOR, beacons.getMinor());
                cv.put(COL_TIMESTAMP, beacons.getTimeMS());
                cv.put(COL_UUID, beacons.getUUID());
                cv.put(COL_VOLTAGE, beacons.getBatteryVoltage());
                // CONFLICT_REPLACE on the unique MAC replaces any stored row for that beacon, so
                // if a batch repeats a MAC, the last one wins.
                db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // An exception thrown in the loop skips this, so endTransaction rolls back the whole
            // batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }


    private void removeExpiredRecords(String table, long expiryAge) {
        try {
            // Cutoff example: if now is 1,000,000 ms and expiryAge is 600,000, the cutoff is
            // 400,000, and rows with TIME_STAMP below it are deleted.
            long timeStamp = System.currentTimeMillis() - expiryAge;
            Statement statement = DeleteStatement.produce(table)
                    .where(COL_TIMESTAMP).lt(timeStamp);
            SQLiteDatabase db = this.getWritableDatabase();

            // getCount forces the raw query to execute
            Cursor cursor = db.rawQuery(statement.toString(), null);
            cursor.getCount();
            this.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteRecords(String table, List<Long> list) {
        try {
            // Turns the list's text form into a bare comma list for the IN clause; for example,
            // [3, 7, 9] becomes 3,7,9.
            String query = list.toString().replaceAll("[\\s\\[\\]]", "");
            String stmt = "delete from " + table + " where " + COL_ID_PK + " in (" + query + ")";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(stmt, null);
            cursor.getCount();
            this.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
