/*
 * Bottom-sheet dialog that lists reachable devices and saves the one the user taps as the
 * connected device. The constructor starts a background AvailableDevicesTask whose result is
 * delivered on the main thread and fills DeviceAdapter. It also tells the hosting MainActivity
 * whether any device was found. A tap stores the device in the database and preferences, updates
 * the app title through the listener, broadcasts a device change plus a widget update, and
 * dismisses the sheet. Dismissal disposes the CompositeDisposable, which drops any discovery
 * result still pending.
 */
package com.norlavan.roku.remote.control.activity;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.adapter.DeviceAdapter;
import com.norlavan.roku.remote.control.model.Device;
import com.norlavan.roku.remote.control.tasks.AvailableDevicesTask;
import com.norlavan.roku.remote.control.tasks.UpdatePairedDeviceTask;
import com.norlavan.roku.remote.control.utils.DBUtils;
import com.norlavan.roku.remote.control.utils.PreferenceUtils;
import com.norlavan.roku.remote.control.widget.RokuAppWidgetProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetDevicePicker extends BottomSheetDialog {
    Context mContext;

    /**
     * Holds the discovery subscription. Once it is disposed on dismiss, RxJava disposes anything
     * added later at once, so a dismissed sheet cannot load again.
     */
    private CompositeDisposable bin = new CompositeDisposable();
    ListView mListView;
    TextView mPickerTitle, mTVTips;
    ProgressBar mProgress;
    View mLineBreak;
    List<Device> myDevices;

    private DeviceAdapter mDeviceAdapter;
    /**
     * Given to DeviceAdapter; each message carries the row View in obj and is passed to showMenu.
     * The no-argument Handler binds to the looper of the constructing thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            final View v = (View) message.obj;
            showMenu(v);
        }
    };
    BottomSheetDevicePickerListener mListener;
    Button mBtnSetup;

    public void setListener(BottomSheetDevicePickerListener listener) {
        this.mListener = listener;
    }
    public BottomSheetDevicePicker(Context context) {
        super(context);
        mContext = context;
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_device_picker, null);
        mListView = view.findViewById(R.id.listDevices);
        mPickerTitle = view.findViewById(R.id.pickerTitle);
        mTVTips = view.findViewById(R.id.tvTips);
        mProgress = view.findViewById(R.id.my_progressBar);
        mLineBreak = view.findViewById(R.id.lineBreak);
        setContentView(view);
        // The adapter starts empty and is filled only by the load callbacks.
        mDeviceAdapter = new DeviceAdapter(mContext, new ArrayList<Device>(), mHandler);
        mListView.setAdapter(mDeviceAdapter);
        // Discovery starts as soon as the sheet is built, so rows can appear while it opens.
        refreshList(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device existDev = (Device) parent.getItemAtPosition(position);
                // Persists the tapped device and marks its serial number as connected before the
                // broadcasts below, so their receivers can read the new choice.
                DBUtils.insertDevice(mContext, existDev);
                PreferenceUtils.setConnectedDevice(mContext, existDev.getSerialNumber());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("first_use", false);
                // commit() writes synchronously, so the flag is stored before the broadcasts are
                // sent.
                editor.commit();

                if (existDev != null && existDev.getUserDeviceName() != null) {
                    Toast.makeText(mContext, "Device " + existDev.getUserDeviceName() + " " + mContext.getString(R.string.connected), Toast.LENGTH_SHORT).show();
                    if (mListener != null) {
                       mListener.updateAppTitle(existDev.getUserDeviceName());
                    }
                }
                mContext.sendBroadcast(new Intent("com.norlavan.roku.remote.control.UPDATE_DEVICE"));
                // Collects every placed RokuAppWidgetProvider widget so that all of them redraw
                // for the new device; with none placed the array is empty.
                int ids[] = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, RokuAppWidgetProvider.class));
                Intent updateIntent = new Intent();
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                // Manifest receivers get no implicit broadcasts since Android 8.
                updateIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(updateIntent);
                // Triggers the dismiss listener below, which disposes bin.
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bin.dispose();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("text", "bin_dispose");
    }

    /**
     * Reads the stored devices and passes them to onPairedDeviceLoadFinished on the main thread.
     */
    private void loadPairedDevices() {
        Observable.just(DBUtils.getAllDevices(getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    onPairedDeviceLoadFinished(list);
                });
    }

    private List<Device> getMyDevices() {

        if (myDevices == null) {

            myDevices = new ArrayList<Device>();
        }
        return myDevices;
    }

    /**
     * Merges newDevices into a copy of myDevices by serial number, and neither input list is
     * changed. An unseen serial is appended. A known serial is replaced by the new object only
     * when insertExistsDevice is true, and the replacement moves to the end. Example: old [A1, B2]
     * and new [B2', C3] give [A1, B2', C3] with true, or [A1, B2, C3] with false. Two entries in
     * newDevices with the same serial are both added, because they are checked only against the
     * old list.
     */
    private List<Device> addNewDevicesToList(List<Device> newDevices, boolean insertExistsDevice){
        List<Device> devs = new ArrayList<>();
        List<Device> listDevices = getMyDevices();
        Log.d("text", "old_device:" + listDevices.size());

        devs.addAll(listDevices);
        for (Device newDev : newDevices) {
            boolean exist = false;
            for (int i = 0; i < listDevices.size(); i++) {
                Device oldDev = listDevices.get(i);
                if (oldDev.getSerialNumber().equals(newDev.getSerialNumber())) {
                    exist = true;
                    if (insertExistsDevice) {
                        // Removal relies on Device.equals to find the old entry inside the copy.
                        devs.remove(listDevices.get(i));
                        devs.add(newDev);
                        Log.d("text", "action_process_add_remove_device");
                    }
                    break;
                }
            }
            if (!exist) {
                devs.add(newDev);
            }
        }
        return devs;
    }

    private void onPairedDeviceLoadFinished(List<Device> paired) {
        // An empty result leaves the current rows untouched.
        if (paired.size() == 0) {
            return;
        }
         mDeviceAdapter.clear();
         mDeviceAdapter.notifyDataSetChanged();

        Log.d("text", "onPairedDeviceLoadFinished:" + paired.size());

        Log.d("text", "old_device:" + "_onPaired");
        // true lets the stored copy of a device replace the entry already listed.
        List<Device> devs = addNewDevicesToList(paired, true);

        for (int k = 0; k < devs.size(); k++) {
            mDeviceAdapter.add(devs.get(k));
            hideGuideUI();
        }
        mDeviceAdapter.notifyDataSetChanged();
    }

    private void loadAvailableDevices() {
        // AvailableDevicesTask runs on an io thread and its list comes back on the main thread;
        // adding the subscription to bin ties it to the sheet's lifetime.
        bin.add(Observable.fromCallable(new AvailableDevicesTask(getContext(), false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devices -> {
                    onAvailableDevicesLoadFinished(devices);
                }));
    }

    private void onAvailableDevicesLoadFinished(List<Device> devices) {
        setLoadingText(false);
        // The adapter is cleared only when there is something to show, so an empty scan keeps the
        // rows already listed.
        if (devices.size() > 0) {
            mDeviceAdapter.clear();
            mDeviceAdapter.notifyDataSetChanged();
        }
        Log.d("text", "onPairedDeviceLoadFinished:" + devices.size());
        // The local variable shadows the field, and the cast requires the sheet to have been built
        // with a MainActivity. The isFinishing check keeps a closing activity from being called
        // back.
        MainActivity mContext = (MainActivity) this.mContext;
        if (devices.size() == 0) {
            // On an empty scan the hint text changes and the activity is told the connection
            // failed; the progress bar stays visible.
            String tips = "No devices found. Please tap on cast button to try again. In case it's not working, please close app and connect again !";
            mTVTips.setText(tips);
            if (mContext != null && !mContext.isFinishing()) {
                mContext.connectDeviceSuccess(false);
            }
            return;
        }
        for (int k = 0; k < devices.size(); k++) {
            mDeviceAdapter.add(devices.get(k));
            // Called once per row, but it only sets visibility, so repeating it changes nothing;
            // it runs only when at least one device exists.
            hideGuideUI();
        }
        if (mContext != null && !mContext.isFinishing()) {
            mContext.connectDeviceSuccess(true);
        }
        mDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * Switches the sheet from its loading look to the list look.
     */
    private void hideGuideUI() {
        mProgress.setVisibility(View.GONE);
        mTVTips.setVisibility(View.GONE);
        mLineBreak.setVisibility(View.VISIBLE);
    }

    private void updatePairedDevice() {
        // The task runs on an io thread, and its result is ignored.
        Observable.fromCallable(new UpdatePairedDeviceTask(getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void refreshList(boolean shouldShowLoadingText) {
        setLoadingText(shouldShowLoadingText);
        loadAvailableDevices();
    }


    public void setLoadingText(boolean shouldShowLoadingText) {

    }

    private void showMenu(final View v) {

    }


    /**
     * Receives the user-facing name of the tapped device, only when that name is non-null.
     */
    public interface BottomSheetDevicePickerListener {
        void updateAppTitle(String name);
    }
}
