/* Stand-in for the Millennial Media SDK (not served here): what a request listener is told about. */
package com.millennialmedia.android;

public interface MMAd {
}
