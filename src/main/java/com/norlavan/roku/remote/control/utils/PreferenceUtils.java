package com.norlavan.roku.remote.control.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.norlavan.roku.remote.control.model.Device;

/**
 * The connected Roku, kept as its serial number; the device itself is read from DBUtils.
 */
public class PreferenceUtils {
    private static final String CONNECTED_DEVICE = "connected_device";

    public static void setConnectedDevice(Context context, String serialNumber) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CONNECTED_DEVICE, serialNumber).commit();
    }

    /** The saved device that is connected, or null when none is. */
    public static Device getConnectedDevice(Context context) {
        String serialNumber = PreferenceManager.getDefaultSharedPreferences(context).getString(CONNECTED_DEVICE, null);
        return serialNumber == null ? null : DBUtils.getDevice(context, serialNumber);
    }
}
