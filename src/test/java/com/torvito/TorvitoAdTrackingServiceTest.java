/*
 * Tests the install tracking service against TrackingServer, which the tests reach as an HTTPS
 * proxy through system properties. The tests check the posted form fields, the saved
 * TORVITO_INSTALLED flag and that the service stops itself. startTracking is also used by
 * HostExample.
 */
package com.torvito;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.torvito.stubs.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorvitoAdTrackingServiceTest {
    private TrackingServer mServer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; getPort reports the one actually bound.
        mServer = new TrackingServer(0);
        // The JDK's HTTPS connections go through the proxy named by these properties.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mServer.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        mServer.stop();
        // The properties are cleared so that later tests don't use a proxy that has already
        // stopped.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TorvitoAdFile", Context.MODE_PRIVATE);
    }

    /** Starts the service and runs the main looper until it stops itself or 15 s pass. */
    static TorvitoAdTrackingService startTracking() throws InterruptedException {
        TorvitoAdTrackingService service = Robolectric.buildService(TorvitoAdTrackingService.class)
                .create().startCommand(0, 1).get();
        // Allows at most 300 rounds of 50 ms, which is 15 s. Sleeping gives background work time
        // to run, and idling runs whatever it posted back to the main looper.
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    @Test
    public void firstStartPostsTheInstallOnceSavesTheFlagAndStops() throws Exception {
        TorvitoAdTrackingService service = startTracking();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, mServer.installs.size());
        Map<String, String> install = mServer.installs.get(0);
        assertEquals("track", install.get("event"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), install.get("package"));
        assertEquals(Build.MODEL, install.get("model"));
        // The test expects ANDROID_ID to be empty under Robolectric; DeviceInfo would also send a
        // null value as empty.
        assertEquals("", install.get("android_id"));
        assertTrue(prefs().getBoolean("TORVITO_INSTALLED", false));
    }

    @Test
    public void startAfterTheInstallWasSavedPostsNothing() throws Exception {
        prefs().edit().putBoolean("TORVITO_INSTALLED", true).commit();
        Robolectric.buildService(TorvitoAdTrackingService.class).create().startCommand(0, 1);
        // There is no stop to wait for here, so the test uses a fixed sleep and one idle before
        // checking that nothing was posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mServer.installs.isEmpty());
    }

    @Test
    public void unreachableServerLeavesTheFlagUnsavedForALaterStart() throws Exception {
        // With the server stopped before the service starts, the post fails and the service still
        // has to stop itself.
        mServer.stop();
        TorvitoAdTrackingService service = startTracking();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs().getBoolean("TORVITO_INSTALLED", false));
    }
}
