/*
 * Stand-in for Google Mobile Ads (not served here). No ad service is reached: loadAd reports "no ad" to the
 * listener, posted on the main thread as the real SDK answers later.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    /** The error this stand-in reports with every load: no ad to show. */
    private static final int NO_FILL = 1;

    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null && !destroyed) listener.onAdFailedToLoad(NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
