/*
 * Checks that authorizing on a client that was never bound answers at once with the disconnect
 * code instead of staying pending.
 */
package com.lanretix.alml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlmlLicenseClientTest {

    @Test
    public void authorizeBeforeBindIsDisconnected() {
        AlmlLicenseClient client = new AlmlLicenseClient(RuntimeEnvironment.getApplication());

        client.authorize();

        assertTrue(client.isResponsed());
        // -98 is the not-bound code, and the user message ends with it as the AL-98 suffix.
        assertEquals(-98, client.getResultCode());
        assertTrue(client.getUserMessage().endsWith("(AL-98)"));
    }
}
