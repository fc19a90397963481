/*
 * Exercises AlmlLicense on a real activity: clearing the cache confirms with a toast, and a
 * licence request records auth error -4 in result, message and log.
 */
package com.lanretix.alml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlmlLicenseTest {

    @Test
    public void requestLicenseIsRefusedAndLogged() {
        AlmlLicense license = new AlmlLicense(Robolectric.buildActivity(Activity.class).setup().get());

        license.clearCache();
        assertEquals("キャッシュをクリアしました", ShadowToast.getTextOfLatestToast());

        // True comes back alongside a refused result, so callers must read getResultCode rather
        // than trust this value alone.
        assertTrue(license.requestLicense());
        assertTrue(license.isResponsed());
        assertEquals(-4, license.getResultCode());
        assertEquals("アプリケーションを終了します。(AL-4)", license.getUserMessage());
        assertTrue(license.getLog().contains("ALML_AUTH_ERROR(-4)"));
    }
}
