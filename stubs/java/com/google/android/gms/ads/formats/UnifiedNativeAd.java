// Stand-in for AdMob's native ad (the ads service is not served here): a blank ad.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {
}
