// Stand-in for Google Mobile Ads (stubs/): no ad network here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
