/*
 * Holds one row of the channel list, which is either a channel or a native ad, told apart by
 * item_id.
 */
package com.norlavan.roku.remote.control.adapter;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.jaku.model.Channel;

public class ChannelItem {
    public static final int NATIVE_ADS_ITEM = 1;
    public static final int CHANNEL_ITEM = 2;
    public int item_id;
    // Ads Item
    public UnifiedNativeAd unifiedNativeAd;
    // Channel Item
    public Channel channel;

}
