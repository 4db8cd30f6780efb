// Stand-in for com.google.android.vending.licensing.util.Base64 (Play licensing library, served by
// no registry): standard Base64 without line breaks.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
