// Plain stand-in for the Google Mobile Ads SDK, which is not served: it never fills. Every load
// is answered "no ad" (onAdFailedToLoad), so no ad view is ever filled or shown.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Never called: no ad ever loads. */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
