package com.norlavan.roku.remote.control;

/**
 * Shows the loaded full-screen ad when the app comes back from the background, unless ads are
 * hidden; nothing on the first start.
 */
public class AppOpenManager {
    private final RemoteApplication mApplication;

    public AppOpenManager(RemoteApplication application) {
        mApplication = application;
    }

    public void showAdIfAvailable() {
        if (!mApplication.appJustEnteredBackground) {
            return;
        }
        mApplication.appJustEnteredBackground = false;
        // showFulAdsNow shows nothing while ads are hidden or none is loaded.
        mApplication.showFulAdsNow();
    }
}
