/*
 * Reports whether the active network is connected, using the application's ConnectivityManager.
 */
package com.norlavan.roku.remote.control.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norlavan.roku.remote.control.RemoteApplication;

public class Utils {
    /** Whether the phone has a network connection. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) RemoteApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no manager or no active network, the answer is false.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
