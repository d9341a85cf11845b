/*
 * Drives KeepAliveService directly with its start and stop actions and reads the wake lock that
 * Robolectric's PowerManager shadow recorded last.
 */
package com.selrotra.client;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    @Test
    public void repeatedStartKeepsOneWakeLock() {
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class,
                new Intent(KeepAliveService.ACTION_START)).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second start command must reuse the lock from the first one rather than create
        // another, and that lock must still be held.
        service.startCommand(0, 2);
        assertSame(first, ShadowPowerManager.getLatestWakeLock());
        assertTrue(first.isHeld());
    }

    @Test
    public void stopActionStopsWithoutGoingForeground() {
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class,
                new Intent(KeepAliveService.ACTION_STOP)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
