package com.norlavan.roku.remote.control.utils;

import android.content.Context;

import com.jaku.model.Channel;
import com.norlavan.roku.remote.control.model.Device;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Requests of Roku's External Control Protocol, sent to the base URL that the device gave when it
 * answered the search (Device.getHost()).
 */
public class CommandHelper {

    /** The connected device's icon URL for this channel, or null when no device is connected. */
    public static String getIconURL(Context context, String channelId) {
        Device device = PreferenceUtils.getConnectedDevice(context);
        return device == null ? null : device.getHost() + "query/icon/" + channelId;
    }

    /** GET query/apps: the device's channels. */
    public static List<Channel> getChannels(Device device) throws Exception {
        NodeList apps = getXml(device.getHost() + "query/apps").getElementsByTagName("app");
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < apps.getLength(); i++) {
            Element app = (Element) apps.item(i);
            channels.add(new Channel(app.getAttribute("id"), app.getTextContent()));
        }
        return channels;
    }

    /** POST launch/id: starts the channel on the device. */
    public static void launchChannel(Device device, String channelId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(device.getHost() + "launch/" + channelId).openConnection();
        connection.setRequestMethod("POST");
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code != 200) throw new IOException("launch " + channelId + ": HTTP " + code);
    }

    public static Document getXml(String url) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
    }

    /** The text of the first element with this tag, or null. */
    public static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
