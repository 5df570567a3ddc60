/*
 * A home-screen widget with three toggle buttons: headphone/speaker routing, microphone mute and
 * Bluetooth, each acting through the running ForegroundService. onUpdate starts that service when
 * its shared instance is null, then redraws each widget with icons and click intents. Every click
 * intent is a broadcast back to this same provider carrying one of three action strings, and
 * onReceive dispatches on that string. Shared state lives in ForegroundService's service and
 * isHeadphoneMode fields and in the "widgetId" preference. Toggles only patch icons with partial
 * updates, so a full redraw must run first to attach the click intents.
 */
package com.sm.enablespeaker.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.common.module.storage.AppPref
import com.sm.enablespeaker.R
import com.sm.enablespeaker.services.ForegroundService

class AppWidget : AppWidgetProvider() {

    /**
     * Every call uses request code 0, so the three buttons' PendingIntents differ only by action.
     * Without FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists is returned
     * unchanged.
     */
    private fun createPendingIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, AppWidget::class.java).apply {
            this.action = action
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * On API 26 and later, ContextCompat uses startForegroundService, which obliges the started
     * service to call startForeground promptly. Older versions fall back to startService.
     */
    private fun startForegroundService(context: Context) {
        val serviceIntent = Intent(context, ForegroundService::class.java)
        ContextCompat.startForegroundService(context, serviceIntent)
    }

    /**
     * Performs a full redraw: all three icons plus all three click intents, replacing whatever
     * RemoteViews the widget held before.
     */
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.layout_remoteview_for_widget)

        // Each full redraw overwrites the stored id, so with several widget instances, onReceive
        // patches only the one drawn last.
        AppPref.instance.setValue("widgetId",appWidgetId)

        val service = ForegroundService.service
        // True shows the headphone icon, and onReceive flips the mode on each toggle.
        if (ForegroundService.isHeadphoneMode) {
            views.setImageViewResource(R.id.ivSpeakerHeadphone, R.drawable.ic_headphone_widget)
        } else {
            views.setImageViewResource(R.id.ivSpeakerHeadphone, R.drawable.ic_speaker_widget)
        }
        // With no service instance, the microphone and Bluetooth images keep whatever the layout
        // declares.
        if (service != null) {
            if (service.isMicrophoneMuted()) {
                views.setImageViewResource(R.id.ivMicrophone, R.drawable.ic_microphone_off_widget)
            } else {
                views.setImageViewResource(R.id.ivMicrophone, R.drawable.ic_microphone_on_widget)
            }
        }
        if (service != null) {
            if (service.isBluetoothEnabled()) {
                views.setImageViewResource(R.id.ivBluetooth, R.drawable.ic_bluetooth_on_widget)
            } else {
                views.setImageViewResource(R.id.ivBluetooth, R.drawable.ic_bluetooth_off_widget)
            }
        }

        // The click intents are reattached on every full update because updateAppWidget replaces
        // the entire view set, and the partial updates in onReceive depend on them.
        views.setOnClickPendingIntent(R.id.ivSpeakerHeadphone, createPendingIntent(context, "headphoneSpeaker"))
        views.setOnClickPendingIntent(R.id.ivMicrophone, createPendingIntent(context, "microphone"))
        views.setOnClickPendingIntent(R.id.ivBluetooth, createPendingIntent(context, "bluetooth"))

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Same as updateWidget, except the caller decides the headphone/speaker icon instead of
     * reading isHeadphoneMode.
     */
    fun updateWidgetState(isHeadphone: Boolean, context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.layout_remoteview_for_widget)

        AppPref.instance.setValue("widgetId",appWidgetId)

        if (isHeadphone) {
            views.setImageViewResource(R.id.ivSpeakerHeadphone, R.drawable.ic_headphone_widget)
        } else {
            views.setImageViewResource(R.id.ivSpeakerHeadphone, R.drawable.ic_speaker_widget)
        }
        val service = ForegroundService.service
        if (service != null) {
            if (service.isMicrophoneMuted()) {
                views.setImageViewResource(R.id.ivMicrophone, R.drawable.ic_microphone_off_widget)
            } else {
                views.setImageViewResource(R.id.ivMicrophone, R.drawable.ic_microphone_on_widget)
            }
        }
        if (service != null) {
            if (service.isBluetoothEnabled()) {
                views.setImageViewResource(R.id.ivBluetooth, R.drawable.ic_bluetooth_on_widget)
            } else {
                views.setImageViewResource(R.id.ivBluetooth, R.drawable.ic_bluetooth_off_widget)
            }
        }

        views.setOnClickPendingIntent(R.id.ivSpeakerHeadphone, createPendingIntent(context, "headphoneSpeaker"))
        views.setOnClickPendingIntent(R.id.ivMicrophone, createPendingIntent(context, "microphone"))
        views.setOnClickPendingIntent(R.id.ivBluetooth, createPendingIntent(context, "bluetooth"))

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * super.onReceive routes the standard widget broadcasts, such as APPWIDGET_UPDATE, to
     * onUpdate. The custom action strings then fall through to the three blocks below, and at most
     * one of them matches a given action.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        if ("headphoneSpeaker" == intent?.action) {
            val views = RemoteViews(context?.packageName, R.layout.layout_remoteview_for_widget)

            // The mode flips only when a service exists and a headphone is connected. For example,
            // with isHeadphoneMode true and headphones plugged in, speakerphone is enabled, the
            // speaker icon is set and the flag becomes false. Without a headphone, nothing changes
            // and views carries no new image.
            if (ForegroundService.isHeadphoneMode) {
                val service = ForegroundService.service
                if (service != null) {
                    if (service.isHeadphoneConnected()) {
                        service.enableSpeakerphone()
                        views.setImageViewResource(R.id.ivSpeakerHeadphone, R.drawable.ic_speaker_widget)
                        ForegroundService.isHeadphoneMode = false
                    }
                }
            } else {
                val service = ForegroundService.service
                if (service != null) {
                    if (service.isHeadphoneConnected()) {
                        service.disableSpeakerphone()
                        views.setImageViewResource(R.id.ivSpeakerHeadphone, R.drawable.ic_headphone_widget)
                        ForegroundService.isHeadphoneMode = true
                    }
                }
            }
            // The notification is refreshed even when no toggle happened, so it always reflects
            // the current flag.
            ForegroundService.service?.updateNotification(ForegroundService.isHeadphoneMode)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Falls back to id 0 when no full update has stored an id yet.
            val appWidgetId = AppPref.instance.sharedPreferences.getInt("widgetId", 0)
            // A partial update keeps the other icons and the click intents of the last full one.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
        }

        if ("microphone" == intent?.action) {
            val views = RemoteViews(context?.packageName, R.layout.layout_remoteview_for_widget)

            // The current mute state picks the direction. The service is both told to mute or
            // unmute and given the new value through setMicrophoneMuted, and the icon is set to
            // match.
            val service = ForegroundService.service
            if (service != null) {
                if (service.isMicrophoneMuted()) {
                    service.unmuteMicrophone()
                    views.setImageViewResource(R.id.ivMicrophone, R.drawable.ic_microphone_on_widget)
                    service.setMicrophoneMuted(false)
                } else {
                    service.muteMicrophone()
                    views.setImageViewResource(R.id.ivMicrophone, R.drawable.ic_microphone_off_widget)
                    service.setMicrophoneMuted(true)
                }
            }
            ForegroundService.service?.updateNotification(ForegroundService.isHeadphoneMode)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetId = AppPref.instance.sharedPreferences.getInt("widgetId", 0)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
        }

        if ("bluetooth" == intent?.action) {
            val views = RemoteViews(context?.packageName, R.layout.layout_remoteview_for_widget)
            // Bluetooth state is queried fresh here rather than read from the cached
            // isBluetoothEnabled. Without a service instance the tap changes nothing.
            val bluetoothEnabled = ForegroundService.service?.queryBluetoothEnabled() ?: return

            // The new state is the opposite of the queried one. Unlike the other two actions, this
            // block does not refresh the notification.
            if (bluetoothEnabled) {
                ForegroundService.service?.setBluetoothEnabled(false)
                views.setImageViewResource(R.id.ivBluetooth, R.drawable.ic_bluetooth_off_widget)
            } else {
                ForegroundService.service?.setBluetoothEnabled(true)
                views.setImageViewResource(R.id.ivBluetooth, R.drawable.ic_bluetooth_on_widget)
            }

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetId = AppPref.instance.sharedPreferences.getInt("widgetId", 0)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Broadcast receivers and service creation both run on the main thread, so a service started
     * here cannot exist yet when the loop runs. On that first pass, the microphone and Bluetooth
     * icons keep their layout defaults.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (ForegroundService.service == null) {
            startForegroundService(context)
        }
        // Each id is redrawn in turn, so the stored "widgetId" ends up as the last id in
        // appWidgetIds.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
