/* Stand-in for the InMobi SDK (not served here): an ad request and its failure reasons. */
package com.inmobi.androidsdk;

public class IMAdRequest {
    public enum ErrorCode {
        NO_FILL
    }
}
