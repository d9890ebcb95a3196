/* Stand-in for the Millennial Media SDK (not served here): set-up and the default view id. */
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {
    public static void initialize(Context context) {
    }

    public static int getDefaultAdId() {
        return 1;
    }
}
