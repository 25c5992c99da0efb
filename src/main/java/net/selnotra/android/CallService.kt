/*
 * Keeps a call running in the foreground. Each start command posts an ongoing low-importance
 * notification, promotes the service with a microphone or microphone-plus-camera type, then holds
 * a partial CPU wake lock and a high-performance Wi-Fi lock. An intent carrying ACTION_STOP stops
 * the service instead, and onDestroy releases both locks. The notification channel is created in
 * onCreate, before any start command posts to it.
 */
package net.selnotra.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class CallService : Service() {
    override fun onCreate() { super.onCreate(); createChannel() }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request ends the service without posting the notification, and onDestroy then
        // frees any locks still held.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_messes_foreground)
            .setContentTitle("selnotra.net")
            .setContentText(getString(R.string.active_call))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // A null intent, as on a sticky restart, yields false here, so only the microphone type is
        // requested.
        val withVideo = intent?.getBooleanExtra("video", false) == true
        // The camera type is added only on API R and above, so older versions fall back to
        // microphone alone even for video calls.
        val serviceType = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && withVideo -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        // If promotion throws, the service stops and returns early, so no locks are taken.
        val started = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, notification, serviceType)
            } else {
                @Suppress("DEPRECATION")
                startForeground(ID, notification)
            }
        }.isSuccess
        if (!started) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands keep a lock that is already held instead of creating a second
        // one.
        if (cpuLock?.isHeld != true) {
            val power = getSystemService(POWER_SERVICE) as PowerManager
            cpuLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "selnotra.net:active-call").apply {
                // Without reference counting, the single release in onDestroy is enough to free
                // the lock.
                setReferenceCounted(false)
                acquire()
            }
        }
        if (wifiLock?.isHeld != true) {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "selnotra.net:active-call-wifi").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
        // Sticky, so the system may recreate the service after killing it and call this again with
        // a null intent.
        return START_STICKY
    }
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        // Each release is wrapped separately, so a failure on the CPU lock still lets the Wi-Fi
        // lock be released.
        runCatching { if (cpuLock?.isHeld == true) cpuLock?.release() }
        runCatching { if (wifiLock?.isHeld == true) wifiLock?.release() }
        cpuLock = null
        wifiLock = null
        super.onDestroy()
    }
    private fun createChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.call_channel), NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * Both locks are set in onStartCommand and cleared in onDestroy, and they are null whenever no
     * start has succeeded yet.
     */
    private var cpuLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    companion object {
        const val ACTION_STOP = "net.selnotra.android.STOP_CALL_SERVICE"
        private const val CHANNEL = "messes_calls"
        private const val ID = 4101
    }
}
