/* Stand-in for the Millennial Media SDK (not served here): the listener that MMAdView reports to. */
package com.millennialmedia.android;

public interface RequestListener {
    void requestCompleted(MMAd ad);

    void requestFailed(MMAd ad, MMException exception);

    void MMAdOverlayClosed(MMAd ad);

    void MMAdOverlayLaunched(MMAd ad);

    void onSingleTap(MMAd ad);

    void MMAdRequestIsCaching(MMAd ad);
}
