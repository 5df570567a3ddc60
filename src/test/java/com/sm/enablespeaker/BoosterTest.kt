/*
 * Drives the volume booster screen, reached from the music player while a song plays, and checks
 * that its two bars and four presets move three things together: the music stream volume, the
 * stored booster value and the loudness gain held by ForegroundService. Each test builds a fresh
 * screen through booster(). gain() reads the service's effect by reflection, so it only works once
 * the service has been set.
 */
package com.sm.enablespeaker

import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sm.enablespeaker.activities.VolumeBoosterActivity
import com.sm.enablespeaker.services.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BoosterTest : AppTest() {
    /**
     * Read through the audio manager on each use. The volume bar's range and the preset volumes
     * are checked against this value.
     */
    private val max get() = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    /** The booster opened from the music player while a song plays. */
    private fun booster(): VolumeBoosterActivity {
        // One song is enough. The booster link is tapped while it plays, which starts the
        // foreground service that holds the effect before the screen opens.
        val music = openPlayer(listOf(arrayOf("One", "Ann", "First", 185_000L, "/music/one.mp3")))
        click(music, R.id.ivPlayPause)
        click(music, R.id.tvVolumeBooster)
        return Host.open(VolumeBoosterActivity::class.java)
    }

    /** The effect that the service holds: Robolectric lists no effects of this kind of its own. */
    private fun gain(): Float {
        // Reflection reaches the private field because Robolectric lists no such effect. The call
        // fails if the field is renamed or the service has not been set.
        val field = ForegroundService::class.java.getDeclaredField("loudnessEnhancer").apply { isAccessible = true }
        val effect = field.get(ForegroundService.service) as LoudnessEnhancer
        // The gain is only returned after the check that the effect is enabled.
        assertTrue(effect.enabled)
        return effect.targetGain
    }

    @Test
    fun volumeBarSetsTheStreamAndVolumeKeysMoveIt() {
        val screen = booster()
        val bar = screen.findViewById<SeekBar>(R.id.sbVolume)
        assertEquals(max, bar.max)
        // Setting progress from code still runs the bar's listener, and that listener is what sets
        // the stream volume checked below.
        bar.progress = 3
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The screen consumes the key (true) and raises the stream one step, from 3 to 4. The bar
        // then follows the stream, and volume down brings both back to 3.
        assertTrue(screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(4, bar.progress)
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(3, bar.progress)
    }

    @Test
    fun boosterBarStoresTheValueAndSetsTheGain() {
        val screen = booster()
        // A value of 40 is stored as given and yields a gain of 3200, which is 80 per step. The
        // presets below expect 50 to give 4000 and 100 to give 8000 on the same scale.
        screen.findViewById<SeekBar>(R.id.sbBooster).progress = 40
        assertEquals(40, prefs.getInt("boosterValue", -1))
        assertEquals(3200f, gain())
    }

    @Test
    fun presetsSetBothBarsAndShowWhilePressed() {
        val screen = booster()
        // Each preset maps to its expected stream volume, booster value and gain. The two volume
        // presets leave the booster and gain at 0, while the boost presets set the volume to max.
        val presets = mapOf(
            R.id.tvHalfVolume to Triple(max / 2, 0, 0f), R.id.tvZeroBoost to Triple(max, 0, 0f),
            R.id.tvFiftyBoost to Triple(max, 50, 4000f), R.id.tvMaxBoost to Triple(max, 100, 8000f)
        )
        for ((id, expected) in presets) {
            val preset = screen.findViewById<TextView>(id)
            // A press applies the preset's values and shows the highlight colour already on
            // ACTION_DOWN. The ACTION_UP below only brings the text back to white.
            preset.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            assertEquals(ContextCompat.getColor(screen, R.color.volumeBoosterTextColor), preset.currentTextColor)
            assertEquals(expected.first, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            assertEquals(expected.first, screen.findViewById<SeekBar>(R.id.sbVolume).progress)
            assertEquals(expected.second, screen.findViewById<SeekBar>(R.id.sbBooster).progress)
            assertEquals(expected.second, prefs.getInt("boosterValue", -1))
            assertEquals(expected.third, gain())
            preset.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            assertEquals(ContextCompat.getColor(screen, R.color.white), preset.currentTextColor)
        }
    }
}
