// Stand-in for the Connect SDK's MediaPlayer capability (not served here): shows an image or
// plays a video or audio from a URL on the TV.
package com.connectsdk.service.capability;

import com.connectsdk.service.command.ServiceCommandError;

public interface MediaPlayer {
    void displayImage(String url, String mimeType, String title, String description, String iconSrc,
                      LaunchListener listener);

    void playMedia(String url, String mimeType, String title, String description, String iconSrc,
                   boolean shouldLoop, LaunchListener listener);

    interface LaunchListener {
        void onSuccess(Object object);

        void onError(ServiceCommandError error);
    }
}
