/*
 * Shows each discovered device as a list row with its display name and a connected or
 * not-connected label. For every row it reads the saved connected device from preferences and
 * compares serial numbers. Row views are recycled through a holder stored in the view's tag.
 */
package com.norlavan.roku.remote.control.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norlavan.roku.remote.control.R;
import com.norlavan.roku.remote.control.model.Device;
import com.norlavan.roku.remote.control.utils.PreferenceUtils;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<Device> {

    private Context mContext;
    private Handler mHandler;

    public DeviceAdapter(Context context, List<Device> objects, Handler handler) {
        super(context, R.layout.device, objects);
        this.mContext = context;
        this.mHandler = handler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a fresh row inflates the layout and looks up its text views; a recycled row reuses
        // the holder already stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.new_device, null);

            holder = new ViewHolder();
            holder.mText1 = convertView.findViewById(android.R.id.text1);
            holder.mText3 = convertView.findViewById(R.id.text3);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Device d = getItem(position);
        Device connectedDevice = null;
        // Any failure reading the saved device leaves connectedDevice null, so the row shows the
        // not-connected label instead of failing.
        try {
            connectedDevice = PreferenceUtils.getConnectedDevice(mContext);
        } catch (Exception ignored) {
        }

        // set text display
        holder.mText1.setText(d.getDisplayName());
        // A match is by serial number only, so a device whose display name has changed still shows
        // as connected.
        if (connectedDevice != null && d.getSerialNumber().equals(connectedDevice.getSerialNumber())) {
            holder.mText3.setText(R.string.connected);
            holder.mText3.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.black));
        } else {
            holder.mText3.setText(R.string.not_connected);
            holder.mText3.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.grey));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    private class ViewHolder {
        TextView mText1, mText3;
    }
}
