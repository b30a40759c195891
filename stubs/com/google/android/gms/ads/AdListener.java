// Stand-in for Google Mobile Ads, which no registry here serves: the app overrides these; the
// stand-in calls none of them, as it serves no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
