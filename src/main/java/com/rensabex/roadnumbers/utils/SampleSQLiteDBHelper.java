/*
 * Keeps one SQLite database with a "record" table of user inputs, a POI flag, coordinates and
 * street, all stored as text. A singleton, built on first use, hands out a single writable
 * connection through openDatabase and closeDatabase. These two methods share a counter, so the
 * connection closes only when every opener has closed. On a version change the table is dropped
 * and recreated, which discards stored rows.
 */
package com.rensabex.roadnumbers.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rensabex.roadnumbers.MyApplication;

public class SampleSQLiteDBHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes onUpgrade run the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "records_database";
    public static final String RECORD_TABLE_NAME = "record";
    public static final String RECORD_COLUMN_ID = "_id";
    public static final String RECORD_USER_INPUT = "userInput";
    public static final String RECORD_USER_IS_POI = "isPoi";
    public static final String RECORD_LATITUDE = "latitude";
    public static final String RECORD_LONGITUDE = "longitude";
    public static final String RECORD_STREET = "street";
    /**
     * Counts openDatabase calls not yet matched by closeDatabase; the connection is fetched at 1
     * and closed at 0.
     */
    private int mOpenCounter;
    private SQLiteDatabase sqLiteDatabase;

    public static SampleSQLiteDBHelper getSharedInstance() {
        return SampleSQLiteDBHelper.Loader.INSTANCE;
    }

    private SampleSQLiteDBHelper() {
        // MyApplication.getContext() must already return a context when getSharedInstance is first
        // called.
        super(MyApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE record (_id INTEGER PRIMARY KEY AUTOINCREMENT, userInput TEXT, isPoi TEXT, latitude TEXT, longitude TEXT, street TEXT)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("com.roadnumbers", "Replacing database version: " + oldVersion + " with version: " + newVersion);
        db.execSQL("DROP TABLE IF EXISTS record");
        this.onCreate(db);
    }

    // Reference-counted: the database is opened on the first call and shared by later callers.
    public synchronized SQLiteDatabase openDatabase() {
        ++this.mOpenCounter;
        if(this.mOpenCounter == 1) {
            this.sqLiteDatabase = this.getWritableDatabase();
        }

        return this.sqLiteDatabase;
    }

    /**
     * Each call must pair with an earlier openDatabase; after open, open, close the counter is 1
     * and the shared connection stays open.
     */
    public synchronized void closeDatabase() {
        --this.mOpenCounter;
        if(this.mOpenCounter == 0) {
            this.sqLiteDatabase.close();
        }

    }

    private static class Loader {
        /**
         * The holder class, and so the helper, is initialised only on the first getSharedInstance
         * call.
         */
        static volatile SampleSQLiteDBHelper INSTANCE = new SampleSQLiteDBHelper();
    }
}
