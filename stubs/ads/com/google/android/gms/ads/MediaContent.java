// Plain stand-in for the Google Mobile Ads SDK, which is not served: it never fills. Every load
// is answered "no ad" (onAdFailedToLoad), so no ad view is ever filled or shown.
package com.google.android.gms.ads;

/**
 * No instance exists, since no native ad ever loads.
 */
public interface MediaContent {
    VideoController getVideoController();
}
