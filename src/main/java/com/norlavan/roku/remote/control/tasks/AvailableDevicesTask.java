/*
 * Discovers Rokus by sending one SSDP M-SEARCH, collecting LOCATION headers for 1.5 s, and then
 * asking each location for its device-info XML. Each answer becomes a Device whose host is the
 * root of its location URL. Devices whose info request fails are left out. With mUpdateSaved, a
 * found device that is already saved replaces its row and keeps its custom name.
 */
package com.norlavan.roku.remote.control.tasks;

import android.content.Context;
import android.util.Log;

import com.norlavan.roku.remote.control.model.Device;
import com.norlavan.roku.remote.control.utils.CommandHelper;
import com.norlavan.roku.remote.control.utils.DBUtils;

import org.w3c.dom.Document;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Finds the Rokus on the network: an SSDP search for roku:ecp, then GET query/device-info from
 * each device that answered. The search goes to the system property ssdp.address (host:port), by
 * default the SSDP multicast group. With updateSaved, each found device that is already saved is
 * saved again as found, keeping its custom name.
 */
public class AvailableDevicesTask implements Callable<List<Device>> {
    /**
     * The whole window for collecting answers. The request's MX of 1 asks devices to answer within
     * one second, inside this limit.
     */
    private static final int WAIT_MILLIS = 1500;

    private final Context mContext;
    private final boolean mUpdateSaved;

    public AvailableDevicesTask(Context context, boolean updateSaved) {
        mContext = context;
        mUpdateSaved = updateSaved;
    }

    @Override
    public List<Device> call() throws Exception {
        List<Device> devices = new ArrayList<>();
        for (String location : search()) {
            // Each location is tried on its own; a failure is logged and that device is left out.
            try {
                Document info = CommandHelper.getXml(new URL(new URL(location), "query/device-info").toString());
                Device device = new Device();
                device.setSerialNumber(CommandHelper.text(info, "serial-number"));
                device.setUserDeviceName(CommandHelper.text(info, "user-device-name"));
                device.setModelName(CommandHelper.text(info, "model-name"));
                device.setHost(new URL(new URL(location), "/").toString());
                Device saved = DBUtils.getDevice(mContext, device.getSerialNumber());
                // Without updateSaved nothing is written, and the returned device has no custom
                // name even when it is saved.
                if (mUpdateSaved && saved != null) {
                    device.setCustomUserDeviceName(saved.getCustomUserDeviceName());
                    DBUtils.insertDevice(mContext, device);
                }
                devices.add(device);
            } catch (Exception e) {
                Log.d("text", "device_info_failed:" + location + " " + e);
            }
        }
        return devices;
    }

    /** The LOCATION of every answer to one M-SEARCH; those received so far when it fails. */
    private static Set<String> search() {
        String address = System.getProperty("ssdp.address", "239.255.255.250:1900");
        int colon = address.lastIndexOf(':');
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: roku:ecp\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        // A set, so a device answering twice counts once; the order of first answers is kept.
        Set<String> locations = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(request, request.length,
                    InetAddress.getByName(address.substring(0, colon)), Integer.parseInt(address.substring(colon + 1))));
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < end) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                // The timeout is the time left, at least 1 ms, because a timeout of 0 would wait
                // forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout means the window has passed.
                    break;
                }
                // Only the first 2048 bytes of an answer are read.
                for (String line : new String(buffer, 0, answer.getLength(), StandardCharsets.US_ASCII).split("\r\n")) {
                    // The header name matches case-insensitively, and the value is whatever
                    // follows the nine characters of "LOCATION:".
                    if (line.regionMatches(true, 0, "LOCATION:", 0, 9)) locations.add(line.substring(9).trim());
                }
            }
        } catch (IOException e) {
            // On failure, the locations collected so far are returned, possibly none.
            Log.d("text", "ssdp_search_failed:" + e);
        }
        return locations;
    }
}
