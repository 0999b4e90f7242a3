// Stand-in for the dictbox native-ads loader (not served here): a load succeeds at once with
// blank ads, as many as asked for.
package com.dictbox.admobnativeadsadvancelib;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class DBNativeAdvanceAdsLoader {
    public List<NativeAds> mNativeAds = new ArrayList<>();
    private NativeAdvanceAdsLoaderListener listener;
    private int numberAdsLoad = 1;

    public DBNativeAdvanceAdsLoader(Context context) {
    }

    public void setListener(NativeAdvanceAdsLoaderListener listener) {
        this.listener = listener;
    }

    public void setNumberAdsLoad(int number) {
        numberAdsLoad = number;
    }

    /**
     * The ad unit id is ignored here, and the listener is called before this returns; a real load
     * goes to the network and reports later.
     */
    public void loadNativeAd(String adUnitId) {
        for (int i = 0; i < numberAdsLoad; i++) {
            NativeAds ads = new NativeAds();
            ads.mUnifiedNativeAds = new UnifiedNativeAd();
            mNativeAds.add(ads);
        }
        if (listener != null) listener.onNativeAdsAdvanceLoaded();
    }

    public static class NativeAds {
        public UnifiedNativeAd mUnifiedNativeAds;
    }

    public interface NativeAdvanceAdsLoaderListener {
        void onNativeAdsAdvanceLoaded();

        void onNativeAdsOpened();
    }
}
