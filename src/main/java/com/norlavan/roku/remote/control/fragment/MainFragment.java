/*
 * Lists the Rokus found on the network, reusing the device picker layout. The search runs on an
 * I/O thread and fills the list when it finishes. A tap stores the device, marks it connected,
 * notifies MainActivity's receiver through the UPDATE_DEVICE broadcast, redraws the widgets and
 * calls the host. The host must implement OnDeviceSelectedListener.
 */
package com.norlavan.roku.remote.control.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.adapter.DeviceAdapter;
import com.norlavan.roku.remote.control.model.Device;
import com.norlavan.roku.remote.control.tasks.AvailableDevicesTask;
import com.norlavan.roku.remote.control.utils.DBUtils;
import com.norlavan.roku.remote.control.utils.PreferenceUtils;
import com.norlavan.roku.remote.control.widget.RokuAppWidgetProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Lists the Rokus on the network; a tap saves the device, makes it the connected one, redraws the
 * widgets and tells the host.
 */
public class MainFragment extends Fragment {
    private DeviceAdapter mDeviceAdapter;
    private Disposable mSearch;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_device_picker, container, false);
        ListView listView = view.findViewById(R.id.listDevices);
        TextView tips = view.findViewById(R.id.tvTips);
        View progress = view.findViewById(R.id.my_progressBar);
        mDeviceAdapter = new DeviceAdapter(getContext(), new ArrayList<Device>(), null);
        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            Context context = getContext();
            Device device = mDeviceAdapter.getItem(position);
            // The row is written first because getConnectedDevice looks the device up in the
            // database by the serial saved on the next line.
            DBUtils.insertDevice(context, device);
            PreferenceUtils.setConnectedDevice(context, device.getSerialNumber());
            // Sent after the save so that receivers read the new device.
            context.sendBroadcast(new Intent("com.norlavan.roku.remote.control.UPDATE_DEVICE"));
            RokuAppWidgetProvider.updateAll(context);
            ((OnDeviceSelectedListener) getActivity()).onDeviceSelected();
        });
        // The false flag keeps the search from rewriting saved rows; the result only feeds the
        // list.
        mSearch = Observable.fromCallable(new AvailableDevicesTask(getContext(), false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devices -> {
                    progress.setVisibility(View.GONE);
                    // An empty result keeps the tips view visible as a message instead of hiding
                    // it.
                    if (devices.isEmpty()) tips.setText(R.string.no_devices_found);
                    else tips.setVisibility(View.GONE);
                    mDeviceAdapter.addAll(devices);
                });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing keeps a late search result from touching the destroyed views.
        mSearch.dispose();
    }
}
