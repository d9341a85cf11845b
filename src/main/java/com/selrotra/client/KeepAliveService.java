/*
 * Keeps the game process in the foreground with an ongoing silent notification and a partial CPU
 * wake lock. The static start/stop helpers wrap the Context calls and only log failures. onCreate
 * registers the notification channel before onStartCommand posts a notification on it.
 * onStartCommand then promotes the service to foreground and takes the wake lock, and onDestroy
 * releases the lock and removes the notification.
 */
package com.selrotra.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Foreground "on plan" service that keeps the game process running and its
 * server connection alive while the app is in the background. It shows an
 * ongoing low-importance notification and holds a partial wake lock until it
 * is stopped.
 */
public class KeepAliveService extends Service {

    private static final String TAG = "selrotra";

    /** Start the on-plan foreground service. */
    public static void start(Context ctx) {
        // Any exception from the start request is logged and swallowed, so callers never see it.
        try {
            Intent i = new Intent(ctx, KeepAliveService.class)
                    .setAction(ACTION_START);
            ctx.startForegroundService(i);
        } catch (Exception e) {
            Log.w(TAG, "KeepAliveService baslatilamadi: " + e);
        }
    }

    /** Stop the on-plan foreground service. */
    public static void stop(Context ctx) {
        try {
            // Stops directly instead of delivering ACTION_STOP. Either way onDestroy performs the
            // cleanup.
            ctx.stopService(new Intent(ctx, KeepAliveService.class));
        } catch (Exception e) {
            Log.w(TAG, "KeepAliveService durdurulamadi: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before buildNotification posts under CHANNEL_ID, so it is created
        // on every service creation.
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action shuts the service down without going foreground.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            // The stop path never calls startForeground or takes the wake lock.
            return START_NOT_STICKY;
        }
        Notification n = buildNotification();
        try {
            // API 34 and later take an explicit foreground service type. Older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Exception e) {
            // Failure to go foreground is only logged; the wake lock is still acquired below.
            Log.w(TAG, "startForeground basarisiz: " + e);
        }
        // Repeated start commands reach here each time, but acquireWakeLock keeps a single lock.
        acquireWakeLock();
        Log.i(TAG, "KeepAliveService: on plan servisi aktif (oyun arka planda bagli kalir)");
        // Not sticky: if the system kills the process, the service is not recreated until start()
        // is called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the shade.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignore) { }
        Log.i(TAG, "KeepAliveService: durdu");
        super.onDestroy();
    }

    // ── Notification ────────────────────────────────────────────────────────

    private void createChannel() {
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Oyun bağlantısı",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Oyun arka plandayken sunucu bağlantısını korur");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        // Tapping the notification returns the user to the game.
        Intent open = new Intent(this, Sancak2Activity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        // SINGLE_TOP brings back the running activity instead of stacking another.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        b.setContentTitle(getString(R.string.app_name))
                .setContentText("Oyun arka planda bağlı kalıyor")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        b.setCategory(Notification.CATEGORY_SERVICE);
        return b.build();
    }

    // ── CPU WakeLock ────────────────────────────────────────────────────────

    // Keeps the CPU running while the service is active; released in onDestroy.
    private void acquireWakeLock() {
        // A second call while a lock is held is a no-op.
        if (mWakeLock != null) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "selrotra:keepalive");
        // Not reference-counted, so one release frees the lock however many times acquire ran.
        mWakeLock.setReferenceCounted(false);
        // No timeout is given; the lock is held until releaseWakeLock runs.
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (mWakeLock == null) return;
        try {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception ignore) { }
        // Cleared even if release threw, so a later acquireWakeLock creates a fresh lock.
        mWakeLock = null;
    }

    private static final String CHANNEL_ID = "m2mobile_keepalive";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * onStartCommand treats every action other than ACTION_STOP, including a null intent, as a
     * start.
     */
    public static final String ACTION_START = "com.metin2mobile.client.KEEPALIVE_START";
    public static final String ACTION_STOP = "com.metin2mobile.client.KEEPALIVE_STOP";

    private PowerManager.WakeLock mWakeLock;

}
