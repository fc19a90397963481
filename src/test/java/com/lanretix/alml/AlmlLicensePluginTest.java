/*
 * Calls the plug-in's static login check as the Unity host would: with the activity set, the check
 * fails, no dialog is left open, and the player gets the AL-4 exit toast.
 */
package com.lanretix.alml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlmlLicensePluginTest {

    @Test
    public void verifyAuLoginFailsBehindTheLicenceAndTellsThePlayer() {
        // The plug-in takes its activity from this static field, so it must be set before
        // verifyAuLogin runs.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(AlmlLicensePlugin.verifyAuLogin());
        // Idling the main looper lets work posted to the UI thread run before the dialog and toast
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("アプリケーションを終了します。(AL-4)", ShadowToast.getTextOfLatestToast());
    }
}
