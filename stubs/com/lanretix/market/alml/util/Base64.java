// Stand-in for the au Market library's Base64: hands on to Android's, whose flags mean the same.
package com.lanretix.market.alml.util;

public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
