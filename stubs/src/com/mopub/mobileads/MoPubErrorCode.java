/* Stand-in for the MoPub SDK (not served here): the failure reasons of a banner. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
