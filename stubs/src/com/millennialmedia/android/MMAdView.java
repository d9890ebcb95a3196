/*
 * Stand-in for the Millennial Media SDK (not served here). No ad service is reached: getAd reports "no ad"
 * to the listener, posted on the main thread as the real SDK answers later.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MMAdView extends View implements MMAd {
    private RequestListener listener;

    public MMAdView(Context context) {
        super(context);
    }

    public void setApid(String apid) {
    }

    public void setMMRequest(MMRequest request) {
    }

    public void setWidth(int width) {
    }

    public void setHeight(int height) {
    }

    public void setListener(RequestListener requestListener) {
        listener = requestListener;
    }

    public void getAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) listener.requestFailed(MMAdView.this, new MMException("no ad"));
            }
        });
    }
}
