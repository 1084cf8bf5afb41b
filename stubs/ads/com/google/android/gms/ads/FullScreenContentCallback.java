// Plain stand-in for the Google Mobile Ads SDK, which is not served: it never fills. Every load
// is answered "no ad" (onAdFailedToLoad), so no ad view is ever filled or shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    /** Never called: nothing is shown. */
    public void onAdDismissedFullScreenContent() {
    }
}
