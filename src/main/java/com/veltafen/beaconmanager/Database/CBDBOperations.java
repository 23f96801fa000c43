/*
 * Stores beacon records in the two SQLite tables from CBDBHelper and reads them back as maps keyed
 * by MAC address. getBeaconsRecords is the main flow. It inserts a scan batch, loads prohibited
 * records after deleting those older than an hour, loads all scan records, and drops every scan
 * whose MAC also appears among the prohibited ones. Each helper method gets the writable database
 * itself and closes it afterwards, so the database is reopened on later calls. Instances come only
 * from getDbInterface, which makes a new one per call.
 */
package com.veltafen.beaconmanager.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltafen.beaconmanager.APIs.RequestModels.PostCbeaconModel;
import com.vincestyling.asqliteplus.statement.DeleteStatement;
import com.vincestyling.asqliteplus.statement.QueryStatement;
import com.vincestyling.asqliteplus.statement.Statement;

import veltafen.SDK.Utils.ReadWriteLockedMap;

import java.util.Collection;
import java.util.List;

public class CBDBOperations extends CBDBHelper implements CBDBInterface {
 /**
  * Milliseconds: 60 × 60 × 1000 = 3,600,000, one hour; passed as the expiry age for prohibited
  * records.
  */
 private final int PORTAL_REPORTING_AGE = 3600000; // one hour;


    private CBDBOperations(Context context){
        super(context);
        // Opening here runs onCreate on first use, so both tables exist before any query.
        getWritableDatabase();
    }

    public static CBDBInterface getDbInterface(Context context){
        // Builds a new helper on every call; callers do not share an instance.
        return new CBDBOperations(context);
    }

    @Override
    public void addCBeaconsRecords(List<PostCbeaconModel> scanredBeacons_) {
        addRecords(scanredBeacons_,TableScanRecords);
    }

    @Override
    public ReadWriteLockedMap<String, PostCbeaconModel> getBeaconHealthBeaconHealthScanRecords() {
        // The 0 age has no effect here because getRecords only expires rows in the prohibited
        // table.
        return  getRecords(TableScanRecords, 0);
    }

    @Override
    public ReadWriteLockedMap<String, PostCbeaconModel> getBeaconsRecords(List<PostCbeaconModel> scanredBeacons_) {

        this.addRecords(scanredBeacons_,TableScanRecords);

        // Prohibited records are loaded first, which also deletes those stored more than an hour
        // ago, so an expired entry no longer blocks its MAC.
        ReadWriteLockedMap<String, PostCbeaconModel> poProhibitedRecords = getCBeaconsProhibitedRecords(PORTAL_REPORTING_AGE);
        ReadWriteLockedMap<String, PostCbeaconModel> portalPotentialRecordsToBeReorted = getBeaconHealthBeaconHealthScanRecords();

        // A scan is dropped when its MAC is a key in the prohibited map; for example, with scans
        // from MACs A and B and A prohibited, only B is returned.
        for (PostCbeaconModel beacon: portalPotentialRecordsToBeReorted.values()) {
            if (poProhibitedRecords.containsKey(beacon.getMAC())){
                portalPotentialRecordsToBeReorted.removeConcurrent(beacon.getMAC());
            }
        }
        // The returned map is held in memory, so it stays usable after the database is closed.
        this.getWritableDatabase().close();
        return portalPotentialRecordsToBeReorted;
    }

    @Override
    public void addCBeaconsProhibitedRecords(List<PostCbeaconModel> beacons_) {
        addRecords(beacons_, TableProhibitedRecords);
    }

    @Override
    public ReadWriteLockedMap<String, PostCbeaconModel> getCBeaconsProhibitedRecords(long age_) {
        return  getRecords(TableProhibitedRecords,age_);
    }

    @Override
    public void DeleteCBeaconsRecords(List<Long> idsList_) {
        deleteRecords(TableScanRecords ,idsList_);
    }

    @Override
    public void DeleteCBeaconsProhibitedRecords(List<Long> idsList_) {
        deleteRecords(TableProhibitedRecords,idsList_);
    }

    private ReadWriteLockedMap<String,PostCbeaconModel> getRecords(String table, long age_){

        // Only the prohibited table is pruned by age; scan records are always returned in full,
        // whatever age_ is.
        if (table.equals(TableProhibitedRecords))
        removeExpiredRecords(table, age_);

        Statement query = QueryStatement.produce("*").from(table);
        ReadWriteLockedMap <String,PostCbeaconModel> recordsList = new ReadWriteLockedMap<>();

        try {
           Cursor q = getWritableDatabase().rawQuery(query.toString(), null);
            // An empty table makes moveToFirst false, so an empty map is returned and the close
            // below is skipped.
            if (q.moveToFirst()) {
                for (; ; ) {

                    PostCbeaconModel beaconModel = new PostCbeaconModel();
                    beaconModel.setTimeStamp(q.getString(q.getColumnIndex(CBDBHelper.COL_TIMESTAMP)));
                    beaconModel.setMajor(q.getInt(q.getColumnIndex(CBDBHelper.COL_MAJOR)));
                    beaconModel.setMinor(q.getInt(q.getColumnIndex(CBDBHelper.COL_MINOR)));
                    beaconModel.setUuid(q.getString(q.getColumnIndex(CBDBHelper.COL_UUID)));
                    beaconModel.setDateTime(q.getString(q.getColumnIndex(CBDBHelper.COL_DATE_TIME_UTC)));
                    beaconModel.setRaw(q.getString(q.getColumnIndex(CBDBHelper.COL_RAW)));
                    beaconModel.setP_K(q.getLong(q.getColumnIndex(CBDBHelper.COL_ID_PK)));
                    beaconModel.setMAC(q.getString(q.getColumnIndex(CBDBHelper.COL_MAC)));

                   // Keyed by MAC, so rows sharing a MAC collapse to one entry; for example, rows
                   // with ID_PK 4 and 9 for the same MAC leave only whichever row the cursor
                   // returned later.
                   recordsList.put(beaconModel.getMAC(),beaconModel);
                    if (!q.moveToNext()) {
                        break;
                    }
                }
                this.close();
            }
        }catch (Exception exception){exception.printStackTrace();}
        return recordsList;
    }

    private void addRecords(Collection<PostCbeaconModel> records,String table) {
        SQLiteDatabase beaconDbSQLiteDatabase = this.getWritableDatabase();//Write Access
        beaconDbSQLiteDatabase.beginTransaction();

        try {
            // One ContentValues is reused for every row; all seven keys are overwritten each time,
            // so no value carries over from the previous model.
            ContentValues contentValues = new ContentValues();

            for (PostCbeaconModel model: records) {

                contentValues.put(COL_DATE_TIME_UTC,model.getDateTime());
                contentValues.put(COL_MAJOR,model.getMajor());
                contentValues.put(COL_MINOR,model.getMinor());
                contentValues.put(COL_TIMESTAMP,model.getTimeStamp());
                contentValues.put(COL_UUID,model.getUuid());
                contentValues.put(COL_RAW ,model.getRaw());
                contentValues.put(COL_MAC,model.getMAC());

                // ID_PK is not supplied, so each model gets a fresh autoincremented key and
                // becomes a new row; the REPLACE conflict rule therefore never merges rows for the
                // same MAC.
                beaconDbSQLiteDatabase.insertWithOnConflict(table,null,contentValues,SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Marked successful only after every insert; an exception part way skips this line,
            // and endTransaction then rolls back the whole batch.
            beaconDbSQLiteDatabase.setTransactionSuccessful();
        }catch (Exception exception){
            exception.printStackTrace();
        }finally {
            beaconDbSQLiteDatabase.endTransaction();
        }

        // Closed after every batch; the next call reopens it through getWritableDatabase.
        beaconDbSQLiteDatabase.close(); // Closing database connection

    }

    private void removeExpiredRecords(String table, long age_) {
        try {
          long now = System.currentTimeMillis();
            // Deletes rows whose TIME_STAMP is below now minus age_ in milliseconds; for example,
            // with now at 10,000,000 and age_ at 3,600,000, rows below 6,400,000 are removed.
            Statement statement = DeleteStatement.produce(table).where(COL_TIMESTAMP).lt(now-age_);
            Cursor q = getWritableDatabase().rawQuery(statement.toString(), null);
            // rawQuery is lazy; getCount forces the statement to run
            q.getCount();
            this.close();

        }catch (Exception exception){exception.printStackTrace();}
    }

    private void deleteRecords(String table ,List<Long> idsList_) {
        try {
            StringBuilder fullString = new StringBuilder();
            // Joins the ids with commas, for example [3, 7, 12] becomes "3,7,12"; an empty list
            // gives an empty in () clause, which SQLite accepts and which deletes nothing.
            for (int i = 0; i < idsList_.size(); i++) {
                fullString.append(idsList_.get(i));
                if (i < idsList_.size() - 1) {
                    fullString.append(",");
                }
            }
            // The ids are inserted as literal text; the replaceAll strips any whitespace or square
            // brackets before the list goes into the IN clause.
            String query = "delete from " + table + " where " + COL_ID_PK + " in (" + fullString.toString().replaceAll("[\\s\\[\\]]", "") + ")";

            Cursor q = getWritableDatabase().rawQuery(query, null);
            // rawQuery is lazy; getCount forces the statement to run
            q.getCount();
            this.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
