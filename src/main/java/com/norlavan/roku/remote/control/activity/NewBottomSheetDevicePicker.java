/*
 * Bottom-sheet dialog that lists the TVs found by the Connect SDK DiscoveryManager while discovery
 * runs. It registers itself as a discovery listener when constructed and unregisters when detached
 * from its window. Each discovery callback moves its adapter work onto the UI thread with
 * Util.runOnUI. Added devices keep the list sorted by name, with one row per IP address. Taps go
 * to the caller's listener and then close the sheet.
 */
package com.norlavan.roku.remote.control.activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.DevicePickerAdapter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.norlavan.roku.remote.control.R;

/**
 * Show PickerDialog and set DevicePickerAdapter to ListView
 */
public class NewBottomSheetDevicePicker extends  BottomSheetDialog implements DiscoveryManagerListener {


    /**
     * Picker adapter
     */
    DevicePickerAdapter pickerAdapter;

    /**
     * The hint, progress bar and divider switch from the loading look to the list look once the
     * first device row appears.
     */
    ListView mListView;
    TextView mPickerTitle, mTVTips;
    ProgressBar mProgress;
    View mLineBreak;


    /**
     * Constructor
     *
     * @param context
     */
    public NewBottomSheetDevicePicker(Context context) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_roku_picker, null);
        mListView = view.findViewById(R.id.listDevices);
        mPickerTitle = view.findViewById(R.id.pickerTitle);
        mTVTips = view.findViewById(R.id.tvTips);
        mProgress = view.findViewById(R.id.my_progressBar);
        mLineBreak = view.findViewById(R.id.lineBreak);
        setContentView(view);

        pickerAdapter = new DevicePickerAdapter(context);
        mListView.setAdapter(pickerAdapter);

        // From here on, discovery events reach this sheet, even before it is shown, until
        // onDetachedFromWindow removes it.
        DiscoveryManager.getInstance().addListener(this);
    }

    /** Called once the sheet is dismissed or its activity is closed; it stops following discovery. */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DiscoveryManager.getInstance().removeListener(this);
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError commandError) {
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                // A failure empties the list, and the hint and progress views are not shown again.
                pickerAdapter.clear();
            }
        });
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device) {
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                // Walks the rows in order and stops at the first matching IP or the first row
                // whose name sorts after the new one. Example: rows "Bedroom" and "Living Room"
                // plus a new "Kitchen" at a new IP compare greater than "bedroom" and less than
                // "living room", so Kitchen is inserted at index 1.
                int i = 0;
                boolean added = false;
                while (i < pickerAdapter.getCount()) {
                    ConnectableDevice listDevice = pickerAdapter.getItem(i);

                    // Falls back to the model name when no friendly name is reported.
                    String deviceName = (device.getFriendlyName() != null) ? device.getFriendlyName() : device.getModelName();
                    String replaceableDeviceName = (listDevice.getFriendlyName() != null) ? listDevice.getFriendlyName() : listDevice.getModelName();

                    // The IP test runs before the name test, so a device seen again at the same IP
                    // keeps its position, even if its name changed.
                    if (listDevice.getIpAddress().equals(device.getIpAddress())) {
                        pickerAdapter.remove(listDevice);
                        pickerAdapter.insert(device, i);
                        if (mTVTips != null) {
                            mTVTips.setVisibility(View.GONE);
                            mProgress.setVisibility(View.GONE);
                            mLineBreak.setVisibility(View.VISIBLE);
                        }
                        added = true;
                        break;
                    } else if (deviceName.compareToIgnoreCase(replaceableDeviceName) < 0) {
                        pickerAdapter.insert(device, i);
                        if (mTVTips != null) {
                            mTVTips.setVisibility(View.GONE);
                            mProgress.setVisibility(View.GONE);
                            mLineBreak.setVisibility(View.VISIBLE);
                        }
                        added = true;
                        break;
                    }

                    i++;
                }

                // Reached when the list is empty or every row sorts before the new device, so it
                // goes at the end.
                if (!added) {
                    pickerAdapter.add(device);
                    if (mTVTips != null) {
                        mTVTips.setVisibility(View.GONE);
                        mProgress.setVisibility(View.GONE);
                        mLineBreak.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, final ConnectableDevice device) {
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                // Only redraws the rows; the device is not reinserted, so a changed name does not
                // change its position.
                pickerAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, final ConnectableDevice device) {
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                // ArrayAdapter.remove uses equals, and removing a device that is not listed does
                // nothing.
                pickerAdapter.remove(device);
            }
        });
    }

    /**
     * Replaces any earlier click listener. The caller's listener runs first with the original
     * arguments, and then the sheet dismisses itself, which also ends its discovery subscription.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                NewBottomSheetDevicePicker.this.dismiss();
            }
        });
    }

}
