package com.norlavan.roku.remote.control.tasks;

import android.content.Context;

import com.norlavan.roku.remote.control.model.Device;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Refreshes the saved devices from the ones found on the network; returns the found devices.
 */
public class UpdatePairedDeviceTask implements Callable<List<Device>> {
    private final Context mContext;

    public UpdatePairedDeviceTask(Context context) {
        mContext = context;
    }

    @Override
    public List<Device> call() throws Exception {
        return new AvailableDevicesTask(mContext, true).call();
    }
}
