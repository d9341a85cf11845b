/*
 * Runs Sancak2Activity through its lifecycle with Robolectric and checks what the activity wires
 * up. This covers the launcher entry, the surface and bridge made in onCreate, the keep-alive
 * service started in onStop and stopped in onStart and onDestroy, and the web page torn down on
 * destroy. Service starts and stops are read in order from the application shadow's queues, so the
 * tests that check them first drain the stop recorded by the initial onStart.
 */
package com.selrotra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class Sancak2ActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherIntentOpensGameWithBridgeOverItsSurface() {
        // The launch intent resolves through the manifest, so this also checks that the game
        // activity is declared as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Sancak2Activity.class.getName(), launch.getComponent().getClassName());
        Sancak2Activity activity = Robolectric.buildActivity(Sancak2Activity.class, launch).setup().get();

        assertNotNull(activity.mWebBrowser);
        // The surface is the only view set as content, so it is child 0 of the content frame, and
        // after setup it has been laid out with a nonzero size.
        View surface = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(surface instanceof SurfaceView);
        assertTrue(surface.getWidth() > 0 && surface.getHeight() > 0);
        int[] at = new int[2];
        surface.getLocationInWindow(at);
        assertArrayEquals(new int[]{at[0], at[1], surface.getWidth(), surface.getHeight()},
                activity.getGamePresentationRect());
    }

    @Test
    public void backgroundKeepsGameConnectedUntilItReturns() throws Exception {
        ActivityController<Sancak2Activity> game =
                Robolectric.buildActivity(Sancak2Activity.class).setup();
        // Draining this stop leaves the queues holding only what stopping the activity causes.
        shadowOf(app).getNextStoppedService(); // the stop from the first start
        game.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        // Android 14 lets the service go foreground as special use only when the manifest says so.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.getPackageManager()
                .getServiceInfo(started.getComponent(), 0).getForegroundServiceType());

        // The service is built from the intent the activity actually sent, so the start path is
        // tested as the activity uses it.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started)
                .create().startCommand(0, 1).get();
        // The foreground notification carries the app name and launcher icon, and its content
        // intent reopens the game activity.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(Sancak2Activity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Coming back to the foreground runs onStart, which asks the service to stop.
        game.restart();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop request, so the test calls onDestroy itself to check
        // that the wake lock is released.
        service.onDestroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void destroyClosesTheWebPageAndTheKeepAlive() {
        ActivityController<Sancak2Activity> game =
                Robolectric.buildActivity(Sancak2Activity.class).setup();
        // Any small rectangle works here, since the test only needs a showing popup.
        game.get().mWebBrowser.show("http://oyun.test/".getBytes(), 1254, 0, 0, 10, 10, 10, 10, 1);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        shadowOf(app).getNextStoppedService(); // the stop from the first start

        // onStop queues a start, and then onDestroy hides the popup, destroys its WebView and
        // queues one more stop, which is the next stop read below.
        game.pause().stop().destroy();
        assertFalse(popup.isShowing());
        assertTrue(shadowOf((WebView) popup.getContentView()).wasDestroyCalled());
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
