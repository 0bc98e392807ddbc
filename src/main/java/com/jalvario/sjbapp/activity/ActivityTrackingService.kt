package com.jalvario.sjbapp.activity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.jalvario.sjbapp.settings.AppSettings

/**
 * Keeps the app in the foreground with an ongoing notification while an activity records, so
 * location updates go on with the screen off. The tracker starts and stops it.
 */
class ActivityTrackingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val settings = AppSettings.getInstance(this)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                settings.t("Запись активности", "Activity recording", "Aktivitātes ieraksts"),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(settings.t("Идёт запись активности", "Recording an activity", "Notiek aktivitātes ieraksts"))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "activity_recording"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ActivityTrackingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ActivityTrackingService::class.java))
        }
    }
}
