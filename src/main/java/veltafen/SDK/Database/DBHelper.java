/*
 * Opens the BeaconHealthRecord SQLite database and, when it is first created, builds two tables
 * with the same columns: one for scan records and one for prohibited records. Table and column
 * names are public static fields that DBOperations uses to build its queries.
 */
package veltafen.SDK.Database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static String TableScanRecords = "SCAN_RECORDS";
    public static String TableProhibitedRecords = "PROHIBITED_RECORDS";
    public static String DATABASE_NAME = "BeaconHealthRecord";
    /**
     * SQLiteOpenHelper compares this with the stored version; onUpgrade has an empty body, so
     * tables stay as first created.
     */
    public static int DATABASE_VERSION = 1;

    public static String COL_ID_PK = "ID_PK";
    public static String COL_MAC = "MAC";
    public static String COL_MAJOR = "MAJOR";
    public static String COL_MINOR = "MINOR";
    public static String COL_UUID = "UUID";
    public static String COL_VOLTAGE = "VOLTAGE";
    public static String COL_TIMESTAMP = "TIME_STAMP";

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DBHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
        createScanRecordsTable(db);
        createProhibitedRecordsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createScanRecordsTable(SQLiteDatabase db) {
        // MAC is NOT NULL UNIQUE, so each beacon has at most one row. An insert with
        // CONFLICT_REPLACE for an existing MAC removes the old row and adds a new one with a new
        // ID_PK.
        String str = "CREATE TABLE " + TableScanRecords + "("
                + COL_ID_PK + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
                + COL_MAC + " VARCHAR NOT NULL UNIQUE,"
                + COL_MAJOR + " INTEGER,"
                + COL_MINOR + " INTEGER,"
                + COL_UUID + " VARCHAR,"
                + COL_VOLTAGE + " REAL,"
                + COL_TIMESTAMP + " DATETIME)";
        // A failed CREATE is printed and swallowed, so onCreate still goes on to the second table.
        try {
            db.execSQL(str);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    private void createProhibitedRecordsTable(SQLiteDatabase db) {
        // Same layout as SCAN_RECORDS except that TIME_STAMP is declared INTEGER. SQLite's type
        // affinity lets both columns hold the millisecond longs that DBOperations writes.
        String str = "CREATE TABLE " + TableProhibitedRecords + "("
                + COL_ID_PK + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
                + COL_MAC + " VARCHAR NOT NULL UNIQUE,"
                + COL_MAJOR + " INTEGER,"
                + COL_MINOR + " INTEGER,"
                + COL_UUID + " VARCHAR,"
                + COL_VOLTAGE + " REAL,"
                + COL_TIMESTAMP + " INTEGER)";
        try {
            db.execSQL(str);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
