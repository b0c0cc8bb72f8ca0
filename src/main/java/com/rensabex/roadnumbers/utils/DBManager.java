/*
 * Inserts, deletes and reads rows of a "record" table through the shared SampleSQLiteDBHelper, and
 * can delete the "records_database" file outright. Each method pairs openDatabase with
 * closeDatabase around a single statement or query. getRecordsInJson turns every row into a JSON
 * object under the name, type, lat, lon and street keys, while isTableEmpty and isAlreadyInserted
 * answer by counting rows.
 */
package com.rensabex.roadnumbers.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.rensabex.roadnumbers.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class that handles all database inserting and methods related to it.
 */
public class DBManager {

    /**
     * These keys name the JSON fields produced by getRecordsInJson, not table columns, which are
     * userInput, isPoi, latitude, longitude and street.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "lon";
    public static final String KEY_STREET = "street";

    private DBManager() {
    }

    /**
     * The holder class is initialized only on first access to Loader.INSTANCE, and the JVM runs
     * class initialization once, so getSharedInstance returns the same object without locking.
     */
    private static class Loader { // thread-safe lazy loading of singleton
        static volatile DBManager INSTANCE = new DBManager();
    }

    public static DBManager getSharedInstance() {
        return Loader.INSTANCE;
    }


    /**
     * Save the record to the DB. Build the insert query for SQLite with parameters specified as arguments.
     *
     * @param name
     * @param type
     * @param location
     * @param destination street that the user entered.
     */
    public void saveToDB(String name, String type, Location location, String destination) {
        SQLiteDatabase database = SampleSQLiteDBHelper.getSharedInstance().openDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("userInput", name);
        contentValues.put("isPoi", type);
        // location must not be null; its coordinates are stored as doubles.
        contentValues.put("latitude", location.getLatitude());
        contentValues.put("longitude", location.getLongitude());
        contentValues.put("street", destination);


        // contentValues always holds five entries, so the null column-hack argument is never
        // needed.
        database.insert("record", null, contentValues);


        SampleSQLiteDBHelper.getSharedInstance().closeDatabase();
    }

    public void dropDB() {
        // Removes the database file itself, not only the rows of the table.
        MyApplication.getContext().deleteDatabase("records_database");
    }

    /**
     * Method to delete the row between specified parameters. Records are saved & queried using their latitude & longitude
     * so they are the easiest to delete the row with.
     *
     * @param name
     * @param lat
     * @param lon
     */
    public void deleteRow(String name, String lat, String lon) {
        SQLiteDatabase db = SampleSQLiteDBHelper.getSharedInstance().openDatabase();

        // A row is deleted only if all three values match, and every row matching all three is
        // deleted.
        db.delete("record", "userInput=? AND latitude=? AND longitude=?", new String[]{name, lat, lon});

        SampleSQLiteDBHelper.getSharedInstance().closeDatabase();
    }

    public JSONArray getRecordsInJson() {
        JSONArray arr = new JSONArray();
        SQLiteDatabase db = SampleSQLiteDBHelper.getSharedInstance().openDatabase();
        String selectQuery = "SELECT * FROM record";
        Cursor cursor = db.rawQuery(selectQuery, null);


        // On an empty table moveToFirst returns false, the loop is skipped and an empty array is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                JSONObject record = new JSONObject();
                try {
                    // Columns are read by position from SELECT *, so positions 1 to 5 must stay in
                    // name, type, lat, lon, street order; position 0 is never read.
                    record.put(KEY_NAME, cursor.getString(1));
                    record.put(KEY_TYPE, cursor.getString(2));
                    record.put(KEY_LATITUDE, cursor.getString(3));
                    record.put(KEY_LONGITUDE, cursor.getString(4));
                    record.put(KEY_STREET, cursor.getString(5));

                } catch (JSONException e) {
                    // After a failed put the partly filled object is still added to the array.
                    e.printStackTrace();
                }


                arr.put(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        SampleSQLiteDBHelper.getSharedInstance().closeDatabase();
        return (arr);

    }

    public boolean isTableEmpty() {
        boolean isEmpty = false;

        SQLiteDatabase db = SampleSQLiteDBHelper.getSharedInstance().openDatabase();
        String count = "SELECT count(*) FROM record";
        Cursor mcursor = db.rawQuery(count, null);
        // count(*) always yields one row, so moveToFirst succeeds even when the table is empty; 0
        // rows gives true, 3 rows give false.
        mcursor.moveToFirst();
        int icount = mcursor.getInt(0);
        if (icount > 0) {
            isEmpty = false;
            mcursor.close();
            SampleSQLiteDBHelper.getSharedInstance().closeDatabase();
        } else {
            isEmpty = true;
            mcursor.close();
            SampleSQLiteDBHelper.getSharedInstance().closeDatabase();
        }
        return isEmpty;

    }

    public boolean isAlreadyInserted(String street) {
        boolean isAlreadyInserted = false;
        SQLiteDatabase db = SampleSQLiteDBHelper.getSharedInstance().openDatabase();
        // Any row whose street equals the argument counts; one earlier save with the same
        // destination makes this return true.
        Cursor cursor = db.rawQuery("SELECT * FROM record WHERE street =?", new String[]{street});
        if (cursor.getCount() > 0) {
            isAlreadyInserted = true;
            cursor.close();
            SampleSQLiteDBHelper.getSharedInstance().closeDatabase();
        } else {
            isAlreadyInserted = false;
            cursor.close();
            SampleSQLiteDBHelper.getSharedInstance().closeDatabase();
        }
        return isAlreadyInserted;


    }
}
