/*
 * Stores known Rokus in a SQLite table keyed by serial number. Each call opens its own helper and
 * closes the database when it is done. Writes replace any row with the same serial, and reads map
 * rows back to Device objects.
 */
package com.norlavan.roku.remote.control.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlavan.roku.remote.control.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved Rokus: one row a serial number, so saving a device again replaces its row.
 */
public class DBUtils {
    private static final String TABLE = "devices";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Built on the application context, so an activity passed in is not kept. This is
            // version 1 of devices.db.
            super(context.getApplicationContext(), "devices.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The serial_number primary key is what lets CONFLICT_REPLACE in insertDevice
            // overwrite a saved device.
            db.execSQL("CREATE TABLE " + TABLE + " (serial_number TEXT PRIMARY KEY, user_device_name TEXT,"
                    + " model_name TEXT, custom_user_device_name TEXT, host TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static void insertDevice(Context context, Device device) {
        ContentValues values = new ContentValues();
        values.put("serial_number", device.getSerialNumber());
        values.put("user_device_name", device.getUserDeviceName());
        values.put("model_name", device.getModelName());
        values.put("custom_user_device_name", device.getCustomUserDeviceName());
        values.put("host", device.getHost());
        try (SQLiteDatabase db = new Helper(context).getWritableDatabase()) {
            // Saving the same serial again replaces every column, so a null custom name clears a
            // stored one.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static List<Device> getAllDevices(Context context) {
        // A null selection returns all rows.
        return query(context, null, null);
    }

    /** The saved device with this serial number, or null. */
    public static Device getDevice(Context context, String serialNumber) {
        // The serial is bound as an argument rather than pasted into the SQL.
        List<Device> devices = query(context, "serial_number = ?", new String[]{serialNumber});
        // The primary key allows at most one match.
        return devices.isEmpty() ? null : devices.get(0);
    }

    private static List<Device> query(Context context, String selection, String[] args) {
        List<Device> devices = new ArrayList<>();
        try (SQLiteDatabase db = new Helper(context).getReadableDatabase();
             Cursor cursor = db.query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                Device device = new Device();
                // Columns are looked up by name, so their order in the table does not matter.
                device.setSerialNumber(cursor.getString(cursor.getColumnIndexOrThrow("serial_number")));
                device.setUserDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("user_device_name")));
                device.setModelName(cursor.getString(cursor.getColumnIndexOrThrow("model_name")));
                device.setCustomUserDeviceName(cursor.getString(cursor.getColumnIndexOrThrow("custom_user_device_name")));
                device.setHost(cursor.getString(cursor.getColumnIndexOrThrow("host")));
                devices.add(device);
            }
        }
        return devices;
    }
}
