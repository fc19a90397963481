package com.lanretix.alml;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Plays Unity's part: sets the game's activity and calls the plug-in as a game script would.
 * The start, not a test: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity must be set before any plug-in call, as Unity does when the game starts.
        UnityPlayer.currentActivity = activity;

        boolean verified = AlmlLicensePlugin.verifyAuLogin();
        // Without idling, the queued toast and dialog work never runs, so the toast printed next
        // would not reflect this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("verifyAuLogin: " + verified);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // Same activity, so the stub client is bound and refuses with -4.
        AlmlLicense license = new AlmlLicense(activity);
        // The boolean is not used; the code, message and log below report the outcome.
        license.requestLicense();
        System.out.println("AlmlLicense result: " + license.getResultCode());
        System.out.println("AlmlLicense message: " + license.getUserMessage());
        System.out.println("AlmlLicense log:" + license.getLog());
    }
}
