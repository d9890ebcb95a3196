/* Stand-in for Google Play licensing (not served here): the obfuscator a policy is built with. */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
