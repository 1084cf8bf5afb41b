// Plain stand-in for the Google Mobile Ads SDK, which is not served: it never fills. Every load
// is answered "no ad" (onAdFailedToLoad), so no ad view is ever filled or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner view that stays empty: every loadAd is answered with onAdFailedToLoad on the listener
 * set at that time.
 */
public class AdView extends FrameLayout {
    private AdListener adListener;

    /**
     * Ad size and unit id attributes go unread here; the SDK's AdView reads them.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError());
            }
        });
    }
}
