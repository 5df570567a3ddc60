/*
 * Tests three feature screens, each opened from its home tile, and checks their switches, their
 * status texts and the audio or Bluetooth state they change. Each test is one ordered scenario.
 * Clicks, headphone plugging, broadcasts and permission answers alternate with assertions, so each
 * step relies on the state left by the step before it. The screens, the running ForegroundService
 * and the tests all read and change the same audio manager and Bluetooth adapter, which come from
 * AppTest.
 */
package com.sm.enablespeaker

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.sm.enablespeaker.activities.BluetoothActivity
import com.sm.enablespeaker.activities.HeadphoneSpeakerActivity
import com.sm.enablespeaker.activities.MicrophoneActivity
import com.sm.enablespeaker.services.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {

    /**
     * Clicks the tile on the home screen first and only then asks Host.open for the screen of
     * class cls, so that screen must be one the click started.
     */
    private fun <T : Activity> fromTile(tile: Int, cls: Class<T>): T {
        click(home(), tile)
        return Host.open(cls)
    }

    @Test
    fun headphoneSpeakerSwitchesOnlyWithAHeadphoneAndFollowsPlugging() {
        val screen = fromTile(R.id.llHeadphoneSpeaker, HeadphoneSpeakerActivity::class.java)
        val switch = screen.findViewById<Switch>(R.id.speaker_headphone)
        // With no headphone plugged in, the switch starts checked, so checked means speaker mode.
        assertTrue(switch.isChecked)
        assertEquals(screen.getString(R.string.device_is_in_speaker_mode), text(screen, R.id.tv_title))
        // With no headphone, a click only shows the toast and leaves the switch checked.
        click(screen, R.id.fl_speaker_headphone)
        assertEquals(screen.getString(R.string.headphone_not_connected), ShadowToast.getTextOfLatestToast())
        assertTrue(switch.isChecked)
        // plug(1) alone unchecks the switch and changes the title, with no click, so the screen
        // follows plugging.
        plug(1)
        assertFalse(switch.isChecked)
        assertEquals(screen.getString(R.string.now_device_is_in_headphone_mode), text(screen, R.id.tv_title))
        click(screen, R.id.fl_speaker_headphone)
        assertTrue(switch.isChecked)
        assertTrue(audio.isSpeakerphoneOn)
        // Switching to speaker also sets the music volume to half its maximum, using integer
        // division, so a maximum of 15 gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        click(screen, R.id.fl_speaker_headphone)
        assertFalse(switch.isChecked)
        assertFalse(audio.isSpeakerphoneOn)
        // Unplugging brings the screen back to speaker mode without a click.
        plug(0)
        assertTrue(switch.isChecked)
        assertEquals(screen.getString(R.string.device_is_in_speaker_mode), text(screen, R.id.tv_title))
    }

    @Test
    fun microphoneSwitchMutesAndFollowsTheNotification() {
        val screen = fromTile(R.id.llMicrophone, MicrophoneActivity::class.java)
        val switch = screen.findViewById<SwitchCompat>(R.id.swMicrophone)
        // Checked means the microphone is on, that is, not muted.
        assertTrue(switch.isChecked)
        assertEquals(screen.getString(R.string.microphone_is_on), text(screen, R.id.tvMicrophoneStatus))
        click(screen, R.id.swMicrophone)
        assertTrue(audio.isMicrophoneMute)
        // The !! throws unless ForegroundService.service is set, so muting from this screen must
        // also show up in the running service.
        assertTrue(ForegroundService.service!!.isMicrophoneMuted())
        assertEquals(screen.getString(R.string.microphone_is_off), text(screen, R.id.tvMicrophoneStatus))
        // An explicit intent to the service's receiver, with extra "microphone" = 224, acts like
        // the notification's microphone button: it unmutes, and the screen's switch and text must
        // follow.
        val fromNotification = Intent(Host.app, ForegroundService.NotificationButtonClickReceiver::class.java)
        broadcast(fromNotification.putExtra("microphone", 224))
        assertFalse(audio.isMicrophoneMute)
        assertTrue(switch.isChecked)
        assertEquals(screen.getString(R.string.microphone_is_on), text(screen, R.id.tvMicrophoneStatus))
        // Host.idle lets the stop finish before the click. With the service gone, the click must
        // change nothing: the microphone stays unmuted and the switch stays checked.
        Host.app.stopService(Intent(Host.app, ForegroundService::class.java))
        Host.idle()
        click(screen, R.id.swMicrophone)
        assertFalse(audio.isMicrophoneMute)
        assertTrue(switch.isChecked)
        assertEquals(screen.getString(R.string.microphone_is_on), text(screen, R.id.tvMicrophoneStatus))
    }

    @Test
    fun bluetoothAsksForConnectPermissionThenUsesTheSettingsPage() {
        // With the adapter enabled, the switch starts checked.
        shadowOf(adapter).setEnabled(true)
        val screen = fromTile(R.id.llBluetooth, BluetoothActivity::class.java)
        val switch = screen.findViewById<SwitchCompat>(R.id.swBluetooth)
        assertTrue(switch.isChecked)
        // A click on the switch must request a permission with request code 2231, and that request
        // is then refused.
        val deny = {
            click(screen, R.id.swBluetooth)
            assertEquals(2231, shadowOf(screen).lastRequestedPermission.requestCode)
            Host.answerPermissions(screen, grant = false)
        }
        // Presses the positive button of the latest AlertDialog, which is the one shown after the
        // refusal.
        val ok = {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Host.idle()
        }
        // In the first round the permission is still missing, so OK leads to the app details
        // settings page.
        deny()
        ok()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Host.nextStarted()!!.action)
        // In the second round the permission is granted between the refusal and OK, so OK opens
        // the Bluetooth settings page for a result instead.
        deny()
        shadowOf(Host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ok()
        val page = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, page.intent.action)
        // The adapter is turned off before a cancelled result comes back. The switch and text must
        // still show off, so the screen reads the adapter rather than the result code.
        shadowOf(adapter).setEnabled(false)
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        Host.idle()
        assertFalse(switch.isChecked)
        assertEquals(screen.getString(R.string.bluetooth_is_off), text(screen, R.id.tvMsg))
        // An adapter state change alone turns the switch and text back on.
        adapterTurned(BluetoothAdapter.STATE_ON)
        assertTrue(switch.isChecked)
        assertEquals(screen.getString(R.string.bluetooth_is_on), text(screen, R.id.tvMsg))
    }
}
