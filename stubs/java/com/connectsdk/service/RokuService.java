// Stand-in for the Connect SDK's RokuService (not served here): the SSDP search target a Roku
// answers to, and media sent to the Roku over its External Control Protocol as one request that
// carries the kind (image, video, audio) and the URL.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RokuService implements MediaPlayer {
    public static final String SEARCH_TARGET = "roku:ecp";

    private final String baseUrl;

    /** baseUrl: the LOCATION the Roku gave in its SSDP answer, such as http://host:8060/. */
    public RokuService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void displayImage(String url, String mimeType, String title, String description, String iconSrc,
                             LaunchListener listener) {
        send("image", url, listener);
    }

    @Override
    public void playMedia(String url, String mimeType, String title, String description, String iconSrc,
                          boolean shouldLoop, LaunchListener listener) {
        send(mimeType != null && mimeType.startsWith("audio") ? "audio" : "video", url, listener);
    }

    private void send(String kind, String mediaUrl, LaunchListener listener) {
        new Thread(() -> {
            ServiceCommandError error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "input?t=" + kind
                        + "&u=" + URLEncoder.encode(mediaUrl, "UTF-8")).openConnection();
                connection.setRequestMethod("POST");
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code != 200) error = new ServiceCommandError("HTTP " + code);
            } catch (Exception e) {
                error = new ServiceCommandError(e.toString());
            }
            if (listener == null) return;
            ServiceCommandError result = error;
            Util.runOnUI(() -> {
                if (result == null) listener.onSuccess(null);
                else listener.onError(result);
            });
        }).start();
    }
}
