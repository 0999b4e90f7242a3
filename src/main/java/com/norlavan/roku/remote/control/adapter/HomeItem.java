/*
 * Describes one home-menu entry: a title, a description and an icon, plus an item_id taken from
 * the constants below that names the feature or marks the entry as a native ad.
 */
package com.norlavan.roku.remote.control.adapter;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class HomeItem {
    public static final int PHOTO_ITEM = 1;
    public static final int VIDEO_ITEM = 2;
    public static final int SCREEN_MIRRORING_ITEM = 3;
    public static final int GUIDE_ITEM = 4;
    public static final int AUDIO_ITEM = 5;
    public static final int IMAGE_ONLINE_ITEM = 6;
    public static final int PDF_ITEM = 7;
    public static final int GOOGLE_PHOTO_ITEM = 8;
    /**
     * Only entries with this id carry unifiedNativeAd, and the adapter renders them with the ad
     * template instead of the title-and-icon row.
     */
    public static final int NATIVE_ADS_ITEM = 9;
    public static final int SETTING_ITEM = 10;
    public static final int YOUTUBE_ITEM = 11;
    public static final int IPTV_ITEM = 12;
    public String text;
    public String des;
    public int   item_id;
    public int   setting_item_id;
    public int   icon_id;
    public UnifiedNativeAd unifiedNativeAd;

    public HomeItem(String text, int item_id) {
        this.text = text;
        this.item_id = item_id;
    }
}
