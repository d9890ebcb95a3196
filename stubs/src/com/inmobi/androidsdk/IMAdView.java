/*
 * Stand-in for the InMobi SDK (not served here). No ad service is reached: loadNewAd reports "no ad" to the
 * listener, posted on the main thread as the real SDK answers later.
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class IMAdView extends View {
    private IMAdListener listener;
    private boolean destroyed;

    public IMAdView(Activity activity, int adSize, String appId) {
        super(activity);
    }

    public void setIMAdRequest(IMAdRequest request) {
    }

    public void setIMAdListener(IMAdListener adListener) {
        listener = adListener;
    }

    public void loadNewAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null && !destroyed) listener.onAdRequestFailed(IMAdView.this, IMAdRequest.ErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
