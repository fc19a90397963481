/*
 * Runs AuLoginTask and blocks on get() for its result; any exception is printed and gives false.
 */
package com.lanretix.alml;

import android.app.Activity;

public class AlmlLicensePlugin extends Activity{
    public static boolean verifyAuLogin() {
        Boolean result = false;
        try {
            result = new AuLoginTask().execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
