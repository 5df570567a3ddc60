/*
 * Runs the music player, its service, the playlist and the media controls against a content
 * provider that acts as the device's audio library. openPlayer() fills the provider, grants the
 * audio permission and opens the player from the home tile, waiting until the loader hides. The
 * tests then drive the screen, the playlist, the session callback and audio focus, and read the
 * state MusicService keeps in its static fields and its media player. settle() moves the clock so
 * that scrolls and the progress loop run. SongsProvider.hold keeps a query waiting, so a test can
 * act while the library still loads.
 */
package com.sm.enablespeaker

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.media.session.MediaSessionCompat
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.common.module.view.CustomRecyclerView
import com.sm.enablespeaker.activities.MusicActivity
import com.sm.enablespeaker.activities.PlaylistActivity
import com.sm.enablespeaker.activities.VolumeBoosterActivity
import com.sm.enablespeaker.services.ForegroundService
import com.sm.enablespeaker.services.MusicService
import com.yarolegovich.discretescrollview.DiscreteScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The device's audio library: rows in the app's projection order (TITLE, ARTIST, ALBUM, DURATION, DATA). */
class SongsProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns all rows whatever the selection or sort, with columns named by the given
     * projection. So each row must list its values in the app's projection order. The query first
     * waits up to ten seconds on hold, then returns the rows even if hold is still closed.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { hold.await(10, TimeUnit.SECONDS); rows.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Static, so it outlives a single test; openPlayer() clears and refills it before each
         * use.
         */
        val rows = mutableListOf<Array<Any>>()
        /** A slow library: queries wait until it opens. */
        @Volatile var hold = CountDownLatch(0)
    }
}

/** The music player opened from the home tile on a library of songs, with the audio permission. */
fun AppTest.openPlayer(songs: List<Array<Any>>): MusicActivity {
    SongsProvider.rows.apply { clear(); addAll(songs) }
    // Registered under the MediaStore authority, so the app's audio library queries reach this
    // provider.
    Robolectric.setupContentProvider(SongsProvider::class.java, MediaStore.AUTHORITY)
    // Every data source prepares at once and reports 200 000 ms, whatever length the row lists.
    // The last tests rely on this gap between listed and played length.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200_000, 0) }
    // Granted before the tile is tapped, so the player opens without a prompt.
    shadowOf(Host.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
    click(home(), R.id.llMusic)
    val music = Host.open(MusicActivity::class.java)
    // The library loads off the main thread, and the hidden loader marks that its rows reached the
    // screen.
    Host.waitFor { music.findViewById<View>(R.id.rlLoader).visibility == View.GONE }
    return music
}

class MusicTest : AppTest() {
    /**
     * Durations are in ms: 185 000 shows as 03:05, and 3 725 000 shows as 01:02:05 because it
     * passes an hour. Three songs let skips wrap at both ends.
     */
    private val songs = listOf(
        arrayOf<Any>("One", "Ann", "First", 185_000L, "/music/one.mp3"),
        arrayOf<Any>("Two", "Ben", "Second", 3_725_000L, "/music/two.mp3"),
        arrayOf<Any>("Three", "Cy", "Third", 65_000L, "/music/three.mp3")
    )

    private fun player(withSongs: Boolean = true): MusicActivity {
        val music = openPlayer(if (withSongs) songs else emptyList())
        settle()
        return music
    }

    /** Lets time pass, so that scrolls, frames and the progress loop run. */
    private fun settle(seconds: Long = 1) {
        // idleFor moves the main looper's clock so that delayed posts run. Host.idle() then
        // handles any service those posts started or stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Host.idle()
    }

    /**
     * Throws if MusicService is not among the running services.
     */
    private val service get() = Host.service(MusicService::class.java)!!

    /** The service's own session callback, which Robolectric routes no media button to. */
    private fun mediaCallback() = MusicService::class.java.getDeclaredField("mediaCallback")
        .apply { isAccessible = true }.get(service) as MediaSessionCompat.Callback

    private fun tap(activity: Activity, id: Int) {
        click(activity, id)
        settle()
    }

    @Test
    fun listsTheLibraryAndFormatsTimes() {
        val music = player()
        assertEquals(3, music.findViewById<DiscreteScrollView>(R.id.dsvSongs).adapter!!.itemCount)
        assertEquals("One", text(music, R.id.tvSongName))
        assertEquals("Ann", text(music, R.id.tvArtist))
        assertEquals("03:05", text(music, R.id.tvTotalTime))
        // The second song's total gains an hours field, while the first stays in minutes and
        // seconds.
        tap(music, R.id.ivNext)
        assertEquals("Two", text(music, R.id.tvSongName))
        assertEquals("01:02:05", text(music, R.id.tvTotalTime))
    }

    @Test
    fun emptyLibraryShowsTheEmptyViews() {
        val music = player(withSongs = false)
        assertEquals(View.VISIBLE, music.findViewById<View>(R.id.llEmptyViewMain).visibility)
        assertEquals(music.getString(R.string.no_audio_found), text(music, R.id.tvEmptyTitle))
        val playlist = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()
        Host.waitFor { playlist.findViewById<CustomRecyclerView>(R.id.rvPlaylist).adapter != null }
        assertEquals(View.VISIBLE, playlist.findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun controlsPlayPauseSkipWrapSwipeSeekAndRepeat() {
        val music = player()
        tap(music, R.id.ivPlayPause)
        assertTrue(service.isPlaying())
        // Three seconds of looper time move the shown position to 00:03, since the shadow player
        // follows the same clock.
        settle(3)
        assertEquals("00:03", text(music, R.id.tvCurrentTime))
        tap(music, R.id.ivPlayPause)
        assertFalse(service.isPlaying())
        // Previous from the first song wraps to the last, index 2, and starts playing although the
        // player was paused. Next from there wraps back to the first song.
        tap(music, R.id.ivPrevious)
        assertEquals("Three", text(music, R.id.tvSongName))
        assertEquals(2, MusicService.trackIndex)
        assertTrue(service.isPlaying())
        tap(music, R.id.ivNext)
        assertEquals("One", text(music, R.id.tvSongName))
        // Scrolling the carousel to position 1 picks that song as well, setting trackIndex to 1.
        music.findViewById<DiscreteScrollView>(R.id.dsvSongs).smoothScrollToPosition(1)
        settle()
        assertEquals("Two", text(music, R.id.tvSongName))
        assertEquals(1, MusicService.trackIndex)
        tap(music, R.id.ivPlayPause)
        val seekBar = music.findViewById<SeekBar>(R.id.sbProgress)
        // The seek happens on the stop of a touch. Progress is set first, then onStopTrackingTouch
        // is called by hand since no real drag takes place. The player was paused just before, and
        // it stays paused after the seek.
        seekBar.progress = 42_000
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        Host.idle()
        assertEquals(42_000, service.getMediaPlayer()!!.currentPosition)
        assertFalse(service.isPlaying())
        assertEquals("00:42", text(music, R.id.tvCurrentTime))
        tap(music, R.id.rlRepeat)
        assertTrue(MusicService.repeatTrack)
        // Repeat tints the icon lavender with SRC_IN; a second tap turns repeat off again.
        val lavender = PorterDuffColorFilter(ContextCompat.getColor(music, R.color.lightLavender), PorterDuff.Mode.SRC_IN)
        assertEquals(lavender, music.findViewById<ImageView>(R.id.ivRepeat).colorFilter)
        tap(music, R.id.rlRepeat)
        assertFalse(MusicService.repeatTrack)
    }

    @Test
    fun serviceShowsTheMediaNotificationMovesOnAtTheEndAndPausesOnFocusLoss() {
        val music = player()
        tap(music, R.id.ivPlayPause)
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification carries three actions. The middle one reads Pause while
        // playing and Play once paused, as the end of this test checks.
        assertEquals(listOf("Rewind", "Pause", "FastForward"), notification.actions.map { it.title.toString() })
        assertEquals("One", notification.extras.getString("android.title"))
        // A completion moves on to the next song. With repeatTrack set, the same index plays again
        // instead.
        shadowOf(service.getMediaPlayer()).invokeCompletionListener()
        settle()
        assertEquals(1, MusicService.trackIndex)
        assertEquals("Two", text(music, R.id.tvSongName))
        MusicService.repeatTrack = true
        shadowOf(service.getMediaPlayer()).invokeCompletionListener()
        settle()
        assertEquals(1, MusicService.trackIndex)
        assertTrue(service.isPlaying())
        val button = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        // A media button broadcast is routed to MusicService as a start command carrying the key
        // event. peek leaves it queued, so the Host.idle() below delivers it.
        Host.app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, button))
        shadowOf(Looper.getMainLooper()).idle()
        val routed = shadowOf(Host.app).peekNextStartedService()
        assertEquals(MusicService::class.java.name, routed.component!!.className)
        assertEquals(button.keyCode, routed.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)!!.keyCode)
        Host.idle()
        val audio = Host.app.getSystemService(AudioManager::class.java)
        // A permanent focus loss pauses playback and turns the notification's middle action to
        // Play.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        Host.idle()
        assertFalse(service.isPlaying())
        assertEquals("Play", shadowOf(service).lastForegroundNotification.actions[1].title.toString())
    }

    @Test
    fun boosterLinkOpensTheBoosterAndBackStopsAPausedService() {
        val music = player()
        tap(music, R.id.tvVolumeBooster)
        assertNotNull(Host.service(ForegroundService::class.java))
        Host.open(VolumeBoosterActivity::class.java)
        // With nothing playing, back from the player stops MusicService, even though the booster
        // screen was opened from it.
        music.onBackPressed()
        Host.idle()
        assertNull(Host.service(MusicService::class.java))
    }

    @Test
    fun playlistPlaysARowAndPickingReturnsToThePlayer() {
        val music = player()
        tap(music, R.id.ivPlaylist)
        val playlist = Host.open(PlaylistActivity::class.java)
        val rows = playlist.findViewById<CustomRecyclerView>(R.id.rvPlaylist)
        Host.waitFor { rows.childCount == 3 }
        // The play button inside the third row starts that song, index 2, from the playlist
        // itself.
        rows.getChildAt(2).findViewById<View>(R.id.ivPlayPause).performClick()
        settle()
        assertTrue(service.isPlaying())
        assertEquals(2, MusicService.trackIndex)
        // Tapping a row picks it: the playlist finishes with result code 1221 and isSongPlaying
        // false. The result is then handed to the player by hand, and the player switches to the
        // second song and keeps playing.
        rows.getChildAt(1).performClick()
        assertTrue(playlist.isFinishing)
        val picked = shadowOf(playlist)
        assertEquals(1221, picked.resultCode)
        assertFalse(picked.resultIntent.getBooleanExtra("isSongPlaying", true))
        shadowOf(music).receiveResult(shadowOf(music).nextStartedActivityForResult.intent, picked.resultCode, picked.resultIntent)
        settle()
        assertEquals("Two", text(music, R.id.tvSongName))
        assertTrue(service.isPlaying())
    }

    @Test
    fun progressReachingTheListedLengthKeepsTheTrackAndTheLoop() {
        // A single song listed at 3 000 ms, while the player reports 200 000 ms. After five
        // seconds the shown time has passed the listed length, yet the index stays 0 and the time
        // keeps counting.
        val music = openPlayer(listOf(arrayOf<Any>("Solo", "Ann", "First", 3_000L, "/music/solo.mp3")))
        settle()
        tap(music, R.id.ivPlayPause)
        settle(5)
        assertEquals(0, MusicService.trackIndex)
        assertEquals("00:05", text(music, R.id.tvCurrentTime))
    }

    @Test
    fun playlistTakesTrackChangesWhileItStillLoads() {
        val music = player()
        tap(music, R.id.ivPlayPause)
        // The closed latch makes the playlist's query wait, so the completion and the skip below
        // happen while it still loads. countDown then lets the rows arrive.
        SongsProvider.hold = CountDownLatch(1)
        tap(music, R.id.ivPlaylist)
        val playlist = Host.open(PlaylistActivity::class.java)
        shadowOf(service.getMediaPlayer()).invokeCompletionListener()
        // The completion moves from 0 to 1 and the skip from 1 to 2. The loaded playlist must
        // therefore mark the third row with the pause icon, following the service's current state
        // rather than the state when loading began.
        mediaCallback().onSkipToNext()
        SongsProvider.hold.countDown()
        val rows = playlist.findViewById<CustomRecyclerView>(R.id.rvPlaylist)
        Host.waitFor { rows.childCount == 3 }
        assertEquals(2, MusicService.trackIndex)
        val playing = rows.getChildAt(2).findViewById<ImageView>(R.id.ivPlayPause)
        assertEquals(R.drawable.ic_pause, shadowOf(playing.drawable).createdFromResId)
    }

    @Test
    fun focusLossPausesWhereItStoppedAndOnlyThatPauseResumes() {
        val music = player()
        tap(music, R.id.ivPlayPause)
        val focus = shadowOf(audio).lastAudioFocusRequest.listener
        val position = { service.getMediaPlayer()!!.currentPosition }
        // After 1.5 s of play, the position is kept for the later checks to compare against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val reached = position()
        // A loss that allows ducking leaves playback running at the same position. A transient
        // loss pauses, and the gain that follows resumes from that same position.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertTrue(service.isPlaying())
        assertEquals(reached, position())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(service.isPlaying())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        Host.idle()
        assertTrue(service.isPlaying())
        assertEquals(reached, position())
        // Once the user has paused, a transient loss followed by a gain must not resume. Only a
        // pause caused by a focus loss is undone by the gain.
        tap(music, R.id.ivPlayPause)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(service.isPlaying())
        // Leaving the player abandons focus with the same listener that requested it.
        music.onBackPressed()
        Host.idle()
        assertEquals(focus, shadowOf(audio).lastAbandonedAudioFocusListener)
    }
}
