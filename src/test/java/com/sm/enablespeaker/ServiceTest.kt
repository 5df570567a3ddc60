/*
 * Tests the ForegroundService, started either from the home switch or from the app widget. It
 * checks the service's ongoing notification, the icons in the notification and the widget, and
 * what taps on them do to the microphone, the speaker route and Bluetooth. The helpers inflate the
 * last foreground notification's RemoteViews into a new FrameLayout and read which drawable
 * resource each ImageView was built from, so every icon check sees the latest posted notification.
 * Every tap is followed by Host.idle, so that what it set off is processed before the next
 * assertion.
 */
package com.sm.enablespeaker

import android.app.Notification
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import com.sm.enablespeaker.services.ForegroundService
import com.sm.enablespeaker.widget.AppWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import receivers.HeadsetPlugReceiver

class ServiceTest : AppTest() {
    /**
     * The order is speaker/headphone, microphone, Bluetooth, matching the order of the expected
     * icon lists.
     */
    private val notificationIds =
        intArrayOf(R.id.ivSpeakerHeadphoneNotification, R.id.ivMicrophoneNotification, R.id.ivBluetoothNotification)

    /**
     * The !! throws if clicking the home switch, followed by idling, leaves no running
     * ForegroundService.
     */
    private fun startFromHomeSwitch(): ForegroundService {
        home().findViewById<SwitchCompat>(R.id.switchHome).performClick()
        Host.idle()
        return Host.service(ForegroundService::class.java)!!
    }

    /**
     * Inflates a new view on every call. A view kept from an earlier call would still show the
     * icons it had then.
     */
    private fun notificationView(service: ForegroundService): View =
        shadowOf(service).lastForegroundNotification.contentView.apply(Host.app, FrameLayout(Host.app))

    /**
     * Returns the resource id the drawable was created from, which the tests compare with
     * R.drawable ids.
     */
    private fun icon(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    private fun icons(view: View, ids: IntArray) = ids.map { icon(view, it) }

    /**
     * Clicks the button in a freshly inflated notification view, then idles.
     */
    private fun tap(service: ForegroundService, id: Int) {
        notificationView(service).findViewById<View>(id).performClick()
        Host.idle()
    }

    @Test
    fun homeSwitchPostsTheOngoingNotificationWithTheStateIcons() {
        // With the adapter off, the expected row is speaker, microphone on, Bluetooth off.
        shadowOf(adapter).setEnabled(false)
        val service = startFromHomeSwitch()
        val notification = shadowOf(service).lastForegroundNotification
        // The notification must carry FLAG_ONGOING_EVENT.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(
            listOf(R.drawable.ic_speaker_widget, R.drawable.ic_microphone_on_widget, R.drawable.ic_bluetooth_off_widget),
            icons(notificationView(service), notificationIds)
        )
    }

    @Test
    fun notificationButtonsToggleMicrophoneAndBluetooth() {
        shadowOf(adapter).setEnabled(true)
        val service = startFromHomeSwitch()
        tap(service, R.id.ivMicrophoneNotification)
        assertTrue(audio.isMicrophoneMute)
        assertEquals(R.drawable.ic_microphone_off_widget, icon(notificationView(service), R.id.ivMicrophoneNotification))
        // The second tap unmutes and must also leave the audio mode at MODE_NORMAL.
        tap(service, R.id.ivMicrophoneNotification)
        assertFalse(audio.isMicrophoneMute)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(R.drawable.ic_microphone_on_widget, icon(notificationView(service), R.id.ivMicrophoneNotification))
        // The tap disables the adapter, but the icon is checked only after
        // adapterTurned(STATE_OFF) reports the change.
        tap(service, R.id.ivBluetoothNotification)
        assertFalse(adapter.isEnabled)
        adapterTurned(BluetoothAdapter.STATE_OFF)
        assertEquals(R.drawable.ic_bluetooth_off_widget, icon(notificationView(service), R.id.ivBluetoothNotification))
        tap(service, R.id.ivBluetoothNotification)
        assertTrue(adapter.isEnabled)
        adapterTurned(BluetoothAdapter.STATE_ON)
        assertTrue(service.isBluetoothEnabled())
    }

    @Test
    fun speakerButtonFlipsTheRouteOnlyWithAHeadphone() {
        val service = startFromHomeSwitch()
        // With no headphone, the speaker button changes nothing: speakerphone stays off and
        // isHeadphoneMode stays false.
        tap(service, R.id.ivSpeakerHeadphoneNotification)
        assertFalse(audio.isSpeakerphoneOn)
        assertFalse(ForegroundService.isHeadphoneMode)
        plug(1)
        // Plugging alone switches the icon to headphone, with no tap.
        assertEquals(R.drawable.ic_headphone_widget, icon(notificationView(service), R.id.ivSpeakerHeadphoneNotification))
        // With a headphone, a tap turns speakerphone on in MODE_IN_COMMUNICATION, and the next tap
        // turns it off and returns to MODE_NORMAL.
        tap(service, R.id.ivSpeakerHeadphoneNotification)
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(R.drawable.ic_speaker_widget, icon(notificationView(service), R.id.ivSpeakerHeadphoneNotification))
        tap(service, R.id.ivSpeakerHeadphoneNotification)
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        plug(0)
        assertFalse(service.isHeadphoneConnected())
        assertEquals(R.drawable.ic_speaker_widget, icon(notificationView(service), R.id.ivSpeakerHeadphoneNotification))
    }

    @Test
    fun bluetoothLinkCountsAsHeadphoneUnlessAWiredOneStaysPlugged() {
        val service = startFromHomeSwitch()
        // A Bluetooth link counts as a headphone. A disconnect while a wired headset is on keeps
        // it connected; only a disconnect with no wired headset clears it.
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        assertTrue(service.isHeadphoneConnected())
        @Suppress("DEPRECATION") audio.isWiredHeadsetOn = true
        broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        assertTrue(service.isHeadphoneConnected())
        @Suppress("DEPRECATION") audio.isWiredHeadsetOn = false
        broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        assertFalse(service.isHeadphoneConnected())
    }

    @Test
    fun widgetStartsTheServiceAndItsIconsToggle() {
        shadowOf(adapter).setEnabled(true)
        val widgets = shadowOf(AppWidgetManager.getInstance(Host.app))
        // A full update replaces all that the home screen shows of the widget, as on a device.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        // Creating the widget must by itself start the service, which is checked once the queue is
        // idle.
        val id = widgets.createWidget(AppWidget::class.java, R.layout.layout_remoteview_for_widget)
        Host.idle()
        val service = Host.service(ForegroundService::class.java)
        assertNotNull(service)
        // Reads the widget's current views on every call, which setAlwaysRecreateViewsDuringUpdate
        // keeps up to date after each update.
        val widgetIcons = { icons(widgets.getViewFor(id), intArrayOf(R.id.ivSpeakerHeadphone, R.id.ivMicrophone, R.id.ivBluetooth)) }
        val tapWidget = { icon: Int -> widgets.getViewFor(id).findViewById<View>(icon).performClick(); Host.idle() }
        assertEquals(R.drawable.ic_speaker_widget, widgetIcons()[0])
        tapWidget(R.id.ivMicrophone)
        assertTrue(audio.isMicrophoneMute)
        assertEquals(R.drawable.ic_microphone_off_widget, widgetIcons()[1])
        // A widget tap must also update the notification's icon.
        assertEquals(R.drawable.ic_microphone_off_widget, icon(notificationView(service!!), R.id.ivMicrophoneNotification))
        tapWidget(R.id.ivBluetooth)
        assertFalse(adapter.isEnabled)
        // Unlike the notification, the widget already shows Bluetooth off before adapterTurned is
        // called.
        val speakerMutedOff = listOf(R.drawable.ic_speaker_widget, R.drawable.ic_microphone_off_widget, R.drawable.ic_bluetooth_off_widget)
        assertEquals(speakerMutedOff, widgetIcons())
        adapterTurned(BluetoothAdapter.STATE_OFF)
        plug(1)
        // With a headphone plugged in, the tap turns speakerphone on while the widget keeps the
        // speaker icon.
        tapWidget(R.id.ivSpeakerHeadphone)
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(speakerMutedOff, widgetIcons())
        tapWidget(R.id.ivMicrophone)
        assertFalse(audio.isMicrophoneMute)
        // Once the service is stopped, the Bluetooth tap must leave the disabled adapter as it is.
        Host.app.stopService(Intent(Host.app, ForegroundService::class.java))
        Host.idle()
        tapWidget(R.id.ivBluetooth)
        assertFalse(adapter.isEnabled)
    }

    @Test
    fun stoppingTheServiceResetsAudioAndUnregisters() {
        val main = home()
        val switch = main.findViewById<SwitchCompat>(R.id.switchHome)
        switch.performClick()
        Host.idle()
        val service = Host.service(ForegroundService::class.java)!!
        // The value 70 must be reset to 0 when the service stops. The default of -1 tells a
        // missing key apart from 0.
        prefs.edit().putInt("boosterValue", 70).commit()
        // Plugs in a headphone and turns on speaker and mute, so the stop has audio state to
        // reset.
        plug(1)
        tap(service, R.id.ivSpeakerHeadphoneNotification)
        tap(service, R.id.ivMicrophoneNotification)
        // A second click on the home switch stops the service.
        switch.performClick()
        Host.idle()
        assertNull(Host.service(ForegroundService::class.java))
        assertEquals(0, prefs.getInt("boosterValue", -1))
        assertFalse(audio.isSpeakerphoneOn)
        assertFalse(audio.isMicrophoneMute)
        // No HeadsetPlugReceiver may stay registered after the stop.
        assertTrue(shadowOf(Host.app).registeredReceivers.none { it.broadcastReceiver is HeadsetPlugReceiver })
        // Adding a widget after the stop must start the service again.
        shadowOf(AppWidgetManager.getInstance(Host.app)).createWidget(AppWidget::class.java, R.layout.layout_remoteview_for_widget)
        Host.idle()
        assertNotNull(Host.service(ForegroundService::class.java))
    }
}
