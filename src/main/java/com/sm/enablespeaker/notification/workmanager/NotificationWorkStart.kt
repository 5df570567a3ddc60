/*
 * WorkManager job that posts one reminder notification. It makes sure the reminder channel exists,
 * builds a notification whose tap starts SplashActivity, and posts it under a fixed id. Because
 * the id never changes, a later run replaces the earlier notification instead of adding another.
 */
package com.sm.enablespeaker.notification.workmanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sm.enablespeaker.R
import com.sm.enablespeaker.activities.SplashActivity

/**
 * Posts the reminder notification, which opens the app.
 */
class NotificationWorkStart(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val context = applicationContext
        val channelId = context.packageName + ".reminder"
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android 8.0 (O). Creating a channel that already
        // exists is allowed, so each run can make this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        val intent = Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.reminder_title))
            .setContentText(context.getString(R.string.reminder_text))
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        manager.notify(REMINDER_ID, notification)
        // Always reports success, so WorkManager does not retry the job.
        return Result.success()
    }

    companion object {
        const val REMINDER_ID = 2001
    }
}
