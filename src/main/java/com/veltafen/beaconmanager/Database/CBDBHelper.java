/*
 * Defines the SQLite layout for two tables with the same column names: scan records and prohibited
 * records. onCreate builds both the first time the database file is opened. The table and column
 * names are public statics, so CBDBOperations builds its queries from them. The tables differ in
 * declared types: RAW is REAL versus VARCHAR, and TIME_STAMP is DATETIME versus INTEGER. Through
 * SQLite type affinity, numeric-looking text in those columns may be stored as numbers.
 */
package com.veltafen.beaconmanager.Database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CBDBHelper extends SQLiteOpenHelper {
   /**
    * Changing this name opens a different file; rows in the previous file are left there.
    */
   public static String DATABASE_NAME = "BeaconHealthRecord2";
    public static int DATABASE_VERSION = 1;


    public static String TableScanRecords = "CBEACON_RECODRS";
    public static String TableProhibitedRecords = "PROHIBITED_CBEACON_RECORDS";
    public static String COL_RAW = "RAW";
    public static String COL_ID_PK = "ID_PK";
    public static String COL_DATE_TIME_UTC = "DATE_TIME_UTC";
    public static String COL_MAJOR = "MAJOR";
    public static String COL_MINOR = "MINOR";
    public static String COL_UUID = "UUID";
    public static String COL_TIMESTAMP = "TIME_STAMP";
    public static String COL_MAC = "MAC";

    private void createScanRecordsTable(SQLiteDatabase db) {
        String createTable = "CREATE TABLE " + TableScanRecords +
                "(" +COL_ID_PK + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                COL_MAC + " VARCHAR," +
                COL_DATE_TIME_UTC + " VARCHAR," +
                COL_MAJOR + " INTEGER," +
                COL_MINOR + " INTEGER," +
                COL_UUID + " VARCHAR," +
                COL_RAW +" REAL," +
                COL_TIMESTAMP+ " DATETIME)";
        // A failed CREATE is logged and not rethrown, so onCreate returns normally and the
        // database counts as created even if this table is missing.
        try {
            db.execSQL(createTable);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
    private void createProhibitedRecordsTable(SQLiteDatabase db ) {
        String createTable = "CREATE TABLE " + TableProhibitedRecords +
                "(" + COL_ID_PK + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
               COL_MAC+ " VARCHAR," +
               COL_DATE_TIME_UTC + " VARCHAR," +
                COL_MAJOR + " INTEGER," +
               COL_MINOR + " INTEGER," +
               COL_UUID+ " VARCHAR," +
               COL_RAW+ " VARCHAR," +
               COL_TIMESTAMP+ " INTEGER)";
        try {
            db.execSQL(createTable);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    public CBDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }
    /**
     * Opens the fixed DATABASE_NAME at DATABASE_VERSION with the default cursor factory.
     */
    public CBDBHelper (Context context){
        super  (context,DATABASE_NAME,null,DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createScanRecordsTable(db);
        createProhibitedRecordsTable(db);
    }

    /**
     * Empty, so raising DATABASE_VERSION runs no migration and existing tables keep their old
     * layout.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {

    }
}
