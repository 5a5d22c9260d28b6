// Stand-in for Google Mobile Ads (stubs/): no ad network here.
package com.google.android.gms.ads;

public final class MobileAds {
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
