/*
 * Plays music from the device: it reads audio entries from MediaStore on an IO coroutine, shows
 * them in a scaling DiscreteScrollView carousel, and controls playback through MusicService's
 * static fields trackIndex, savedPosition and repeatTrack plus its live instance. Once the list
 * arrives, setupSongList registers this activity as the service's play-state listener, restores
 * the saved track and position, and starts a one-second progress loop on the main Handler. Swiping
 * the carousel starts a track through onCurrentItemChanged, and the next and previous buttons only
 * move trackIndex and scroll, so that callback does the playing. Service callbacks refresh the
 * now-playing views. Opening the playlist stops the loop, and its result restarts it.
 */
package com.sm.enablespeaker.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.sm.enablespeaker.R
import com.sm.enablespeaker.datalayers.models.SongModel
import com.sm.enablespeaker.services.ForegroundService
import com.sm.enablespeaker.services.MusicService
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import base.BaseActivity

import adapters.SongPlayingAdapter

import ids.ViewIds

import listeners.PlayStateListener
import listeners.CompletionListener

import utils.AdsHelper

class MusicActivity : BaseActivity(), CompletionListener,
    DiscreteScrollView.OnItemChangedListener<SongPlayingAdapter.SongPlayingViewHolder>,
    PlayStateListener {

    private val tag = "MusicActivity"
    /**
     * IO scope for the MediaStore query; it is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Replaced as a whole by fetchSongList; every index into it comes from
     * MusicService.trackIndex.
     */
    private var songs: MutableList<SongModel> = mutableListOf()
    /**
     * Created during construction on the main thread, so the progress runnable posts to the main
     * looper and can touch views.
     */
    private val handler = Handler()
    /**
     * Assigned only by startProgressUpdates, which never runs when the query finds no songs, so
     * reading it before then throws; the callers that remove it wrap the call in try.
     */
    private lateinit var runnable: Runnable
    private lateinit var songPlayingAdapter: SongPlayingAdapter
    /**
     * Mirrors the play/pause icon and decides which branch togglePlayPause takes; updatePlayButton
     * is the usual way it changes.
     */
    private var isPlaying = false
    /**
     * Set by playNext and playPrevious, which change trackIndex before scrolling, so
     * onCurrentItemChanged sees a position equal to trackIndex and needs this flag to still start
     * that track.
     */
    private var pendingSkip = false

    override fun getLayoutId() = R.layout.activity_music

    /**
     * Returns this activity as the CompletionListener, whose onComplete reloads the ads.
     */
    override fun getCallbacks(): CompletionListener? {
        return this
    }

    /**
     * fetchSongList only launches the query and returns, so tooltips and click listeners are in
     * place before the list arrives.
     */
    private fun init() {
        setUpToolbar()
        setUpAds()
        setUpEmptyView()
        this.fetchSongList()
        setTooltips()
        setUpClickListeners()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text = getString(R.string.music)
        findViewById<AppCompatImageView>(ViewIds.ivBack).apply {
            this.setImageResource(R.drawable.ic_back)
            this.visibility = View.VISIBLE
        }
    }

    private fun setUpAds() {
        AdsHelper.loadBanner(this, findViewById(ViewIds.rlAds))
        AdsHelper.loadInterstitial(this)
    }

    /**
     * Fills in the empty-state image and text but leaves the container hidden; only setupSongList
     * shows it, and only for an empty list.
     */
    private fun setUpEmptyView() {
        findViewById<LinearLayout>(R.id.llEmptyViewMain).visibility = View.GONE
        findViewById<ImageView>(R.id.ivEmptyImage)
            .setImageResource(R.drawable.ic_empty_list_img)
        findViewById<TextView>(R.id.tvEmptyTitle).text = getString(R.string.no_audio_found)
        findViewById<ImageView>(R.id.ivEmptyImage).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvEmptyTitle).visibility = View.VISIBLE
    }

    /**
     * Shows only the loader while the query runs, then switches to the main thread to hide it and
     * build the player.
     */
    private fun fetchSongList() {
        findViewById<LinearLayout>(R.id.llEmptyViewMain).visibility = View.GONE
        findViewById<RelativeLayout>(ViewIds.rlMusicPlayer).visibility = View.GONE
        findViewById<RelativeLayout>(ViewIds.rlLoader).visibility = View.VISIBLE
        scope.launch {
            // Written on the IO thread and read afterwards on the main thread inside withContext,
            // so the list is complete before any UI code touches it.
            this@MusicActivity.songs = this@MusicActivity.queryDeviceSongs()
            withContext(Dispatchers.Main) {
                findViewById<RelativeLayout>(ViewIds.rlLoader).visibility = View.GONE
                setupSongList(this@MusicActivity.songs)
            }
        }
    }

    private fun setTooltips() {
        //To show tooltips
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<AppCompatImageView>(ViewIds.ivPlaylist).tooltipText = getString(R.string.playlist)
            findViewById<AppCompatImageView>(ViewIds.ivNext).tooltipText = getString(R.string.next)
            findViewById<AppCompatImageView>(ViewIds.ivPrevious).tooltipText = getString(R.string.previous)
            findViewById<AppCompatImageView>(ViewIds.ivRepeat).tooltipText = getString(R.string.repeat)
            findViewById<AppCompatImageView>(ViewIds.ivPlayPause).tooltipText = getString(R.string.play_pause)
        }
    }

    private fun setUpClickListeners() {
        //Click listeners
        findViewById<RelativeLayout>(ViewIds.rlLoader).apply {
            // An empty listener makes the loader clickable, so it consumes taps meant for the
            // controls underneath while loading.
            this.setOnClickListener { }
        }
        findViewById<AppCompatImageView>(ViewIds.ivBack).apply {
            this.setOnClickListener { onBackPressed() }
        }
        findViewById<AppCompatImageView>(ViewIds.ivPlaylist).apply {
            this.setOnClickListener { openPlaylist() }
        }
        findViewById<AppCompatImageView>(ViewIds.ivPlayPause).apply {
            this.setOnClickListener { togglePlayPause() }
        }
        findViewById<AppCompatImageView>(ViewIds.ivNext).apply {
            this.setOnClickListener { playNext() }
        }
        findViewById<AppCompatImageView>(ViewIds.ivPrevious).apply {
            this.setOnClickListener { playPrevious() }
        }
        findViewById<RelativeLayout>(ViewIds.rlRepeat).apply {
            this.setOnClickListener { toggleRepeat() }
        }
        findViewById<AppCompatTextView>(ViewIds.tvVolumeBooster).apply {
            this.setOnClickListener { openVolumeBooster() }
        }
        findViewById<AppCompatSeekBar>(ViewIds.sbProgress).apply {
            this.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seek: SeekBar) {
                }

                // Seeking happens once, when the finger lifts, not on every progress change while
                // dragging.
                override fun onStopTrackingTouch(seek: SeekBar) {
                    seekToProgress(seek)
                }
            })
        }
    }

    /**
     * Runs on the main thread after the query; the adapter and item-change listener are attached
     * even for an empty list so the carousel is always wired.
     */
    private fun setupSongList(songs: List<SongModel>) {
        this.songPlayingAdapter = SongPlayingAdapter(this, songs)
        findViewById<DiscreteScrollView>(ViewIds.dsvSongs).apply {
            this.adapter = songPlayingAdapter
            this.addOnItemChangedListener(this@MusicActivity)
        }
        // Items away from the centre shrink down to 70 percent of their size.
        findViewById<DiscreteScrollView>(ViewIds.dsvSongs)?.setItemTransformer(
            ScaleTransformer.Builder()
                .setMinScale(0.7f)
                .build()
        )

        if (songs.isEmpty()) {
            findViewById<RelativeLayout>(ViewIds.rlMusicPlayer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llEmptyViewMain).visibility = View.VISIBLE
            return
        }

        findViewById<LinearLayout>(R.id.llEmptyViewMain).visibility = View.GONE
        findViewById<RelativeLayout>(ViewIds.rlMusicPlayer).visibility = View.VISIBLE
        // trackIndex is static on MusicService and outlives this activity, so it must be a valid
        // index into the freshly queried list. An index past the end falls back to 0.
        if (MusicService.trackIndex >= songs.size) MusicService.trackIndex = 0
        val currentSong = songs[MusicService.trackIndex]
        // When the service has no live instance, no listener or list is handed over and the UI
        // only shows the static saved state.
        MusicService.instance?.apply {
            this.setPlayStateListener(this@MusicActivity)
            this.setSongList(songs)
        }

        findViewById<AppCompatTextView>(ViewIds.tvSongName).text = currentSong.songName
        findViewById<AppCompatTextView>(ViewIds.tvArtist).text = currentSong.artist
        // savedPosition outlives the activity, so reopening the screen shows where playback
        // stopped rather than 00:00.
        findViewById<AppCompatTextView>(ViewIds.tvCurrentTime).text =
            formatDuration(MusicService.savedPosition)
        findViewById<AppCompatTextView>(ViewIds.tvTotalTime).text =
            formatDuration(currentSong.songDuration)
        findViewById<AppCompatSeekBar>(ViewIds.sbProgress).apply {
            this.max = currentSong.songDuration.toInt()
            this.progress = MusicService.savedPosition.toInt()
        }
        findViewById<DiscreteScrollView>(ViewIds.dsvSongs).apply {
            this.scrollToPosition(MusicService.trackIndex)
        }

        // The else branch leaves the isPlaying field false, so the next toggle takes the play
        // path.
        if (isServiceRunning(MusicService::class.java)) {
            if (MusicService.instance!!.isPlaying()) {
                this@MusicActivity.isPlaying = true
                findViewById<AppCompatImageView>(ViewIds.ivPlayPause).setImageResource(R.drawable.ic_pause)
            } else {
                MusicService.instance?.updatePlayback(false, PlaybackStateCompat.STATE_PAUSED, currentSong)
                findViewById<AppCompatImageView>(ViewIds.ivPlayPause).setImageResource(R.drawable.ic_play)
            }
        }

        // Lavender means repeatTrack is on and grey means off. toggleRepeat uses the same mapping.
        if (MusicService.repeatTrack) {
            findViewById<AppCompatImageView>(ViewIds.ivRepeat).setColorFilter(
                ContextCompat.getColor(
                    this, R.color.lightLavender
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
            findViewById<AppCompatImageView>(ViewIds.ivRepeat).setColorFilter(
                ContextCompat.getColor(
                    this, R.color.grey
                ), PorterDuff.Mode.SRC_IN
            )
        }
        ForegroundService.service?.applyBooster()
        this@MusicActivity.startProgressUpdates()
    }

    /**
     * Reads every row of the external audio table with no filter or sort. The projection order
     * fixes the column indexes 0 to 4 used below, so reordering it breaks the reads. A null cursor
     * or an empty table gives an empty list.
     */
    private fun queryDeviceSongs(): MutableList<SongModel> {
        val songList = mutableListOf<SongModel>()
        val resolver = contentResolver
        val musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
        )
        val cursor = resolver.query(musicUri, projection, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val title = cursor.getString(0)
                val artist = cursor.getString(1)
                val album = cursor.getString(2)
                val duration = cursor.getLong(3)
                // The DATA column holds a file path, which is parsed into the Uri used later as
                // the player's data source.
                val uri = Uri.parse(cursor.getString(4))
                songList.add(SongModel(title, artist, album, duration, uri, false))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return songList
    }

    /**
     * Makes pos the current track, resets the time views and savedPosition to zero, and asks the
     * service to play it. For example, a swipe to index 3 of a 180000 ms song shows 00:00 of 03:00
     * and starts playing that song.
     */
    private fun playSongAt(pos: Int) {
        MusicService.trackIndex = pos
        val songProgress = 0
        val currentSong = songs[pos]
        findViewById<AppCompatTextView>(ViewIds.tvSongName).text = currentSong.songName
        findViewById<AppCompatTextView>(ViewIds.tvArtist).text = currentSong.artist
        findViewById<AppCompatTextView>(ViewIds.tvCurrentTime).text =
            formatDuration(songProgress.toLong())
        findViewById<AppCompatTextView>(ViewIds.tvTotalTime).text =
            formatDuration(currentSong.songDuration)
        findViewById<AppCompatSeekBar>(ViewIds.sbProgress).apply {
            this.progress = songProgress
            this.max = currentSong.songDuration.toInt()
        }
        updatePlayButton(true)
        MusicService.savedPosition = 0
        MusicService.instance?.updatePlayback(true, PlaybackStateCompat.STATE_PLAYING, songs[MusicService.trackIndex])
    }

    /**
     * Reacts to track changes made by the service itself. It scrolls to trackIndex, so
     * onCurrentItemChanged sees an equal position with pendingSkip false and does not restart the
     * track. savedPosition is left alone.
     */
    private fun updateNowPlayingUi() {
        findViewById<DiscreteScrollView>(ViewIds.dsvSongs).smoothScrollToPosition(
            MusicService.trackIndex
        )
        val currentSong = songs[MusicService.trackIndex]
        findViewById<AppCompatTextView>(ViewIds.tvSongName).text = currentSong.songName
        findViewById<AppCompatTextView>(ViewIds.tvArtist).text = currentSong.artist
        findViewById<AppCompatTextView>(ViewIds.tvCurrentTime).text = formatDuration(0)
        findViewById<AppCompatTextView>(ViewIds.tvTotalTime).text =
            formatDuration(currentSong.songDuration)
        findViewById<AppCompatSeekBar>(ViewIds.sbProgress).apply {
            this.progress = 0
            this.max = currentSong.songDuration.toInt()
        }
        updatePlayButton(true)
    }

    private fun startForegroundService() {
        // ContextCompat calls startForegroundService on API 26 and later and startService below
        // that.
        ContextCompat.startForegroundService(
            this, Intent(this, ForegroundService::class.java)
        )
    }

    /**
     * Each call builds a new runnable that re-posts itself every 1000 ms and keeps savedPosition
     * current while playing. The re-post follows the try, so an exception does not end the loop.
     */
    private fun startProgressUpdates() {
        runnable = object : Runnable {
            override fun run() {
                try {
                    if (MusicService.instance != null) {
                        if (MusicService.instance!!.isPlaying()) {
                            // The playing position is copied into the static savedPosition each
                            // tick, so a later seek, reopen or playlist return starts from it.
                            MusicService.savedPosition =
                                MusicService.instance?.getPlaybackPosition()?.toLong()!!
                            val position = MusicService.savedPosition
                            findViewById<AppCompatTextView>(ViewIds.tvCurrentTime).text =
                                formatDuration(position)
                            findViewById<AppCompatSeekBar>(ViewIds.sbProgress).progress =
                                position.toInt()
                            // Only an exact match with the stored duration recentres the carousel
                            // on the current track.
                            if (position == songs[MusicService.trackIndex].songDuration) {
                                findViewById<DiscreteScrollView>(ViewIds.dsvSongs).smoothScrollToPosition(
                                    MusicService.trackIndex
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                }
                handler.postDelayed(this, 1000)
            }
        }
        // The first tick runs one second after the call, not at once.
        handler.postDelayed(runnable, 1000)
    }

    /**
     * The pause path stops the player and then reports the paused state. The play path hands the
     * current song back to the service.
     */
    private fun togglePlayPause() {
        if (this@MusicActivity.isPlaying) {
            updatePlayButton(isPlaying = false)
            MusicService.instance?.pausePlayer()
            MusicService.instance?.refreshPlayback(false, PlaybackStateCompat.STATE_PAUSED)
        } else {
            updatePlayButton(isPlaying = true)
            MusicService.instance?.updatePlayback(true, PlaybackStateCompat.STATE_PLAYING, songs[MusicService.trackIndex])
        }
    }

    private fun seekToProgress(seek: SeekBar) {
        // The seek bar's max is the song duration, so its progress is in milliseconds and can be
        // stored straight into savedPosition.
        MusicService.savedPosition = seek.progress.toLong()
        findViewById<AppCompatTextView>(ViewIds.tvCurrentTime).text = formatDuration(seek.progress.toLong())
        if (MusicService.instance != null) {
            // When playing, savedPosition is already updated before the service is asked to play
            // the current song.
            if (MusicService.instance?.getMediaPlayer()!!.isPlaying) {
                updatePlayButton(true)
                MusicService.instance?.updatePlayback(true, PlaybackStateCompat.STATE_PLAYING, songs[MusicService.trackIndex])
            } else {
                updatePlayButton(false)
                // While paused, the player is reset and prepared again with the current track, so
                // seekTo acts on a prepared player and playback stays paused. If that fails,
                // seekTo is skipped.
                try {
                    MusicService.instance?.getMediaPlayer()?.reset()
                    MusicService.instance?.getMediaPlayer()?.setDataSource(
                        applicationContext, songs[MusicService.trackIndex].songUri
                    )
                    MusicService.instance?.getMediaPlayer()?.prepare()
                    MusicService.instance?.getMediaPlayer()!!.seekTo(seek.progress)
                } catch (e: Exception) {
                }
                MusicService.instance?.refreshPlayback(false, PlaybackStateCompat.STATE_PAUSED)
            }
        }
    }

    /**
     * The single place that keeps the isPlaying field and the play/pause icon in step.
     */
    private fun updatePlayButton(isPlaying: Boolean) {
        this@MusicActivity.isPlaying = isPlaying
        if (isPlaying) {
            findViewById<AppCompatImageView>(ViewIds.ivPlayPause).setImageResource(R.drawable.ic_pause)
        } else {
            findViewById<AppCompatImageView>(ViewIds.ivPlayPause).setImageResource(R.drawable.ic_play)
        }
    }

    /**
     * Wraps from the last index to 0; with 5 songs, index 4 becomes 0. Playback starts later, when
     * the scroll reaches onCurrentItemChanged.
     */
    private fun playNext() {
        this@MusicActivity.pendingSkip = true
        MusicService.trackIndex = if (MusicService.trackIndex == songs.size - 1) {
            0
        } else {
            MusicService.trackIndex + 1
        }
        findViewById<DiscreteScrollView>(ViewIds.dsvSongs).also { recyclerView ->
            recyclerView.smoothScrollToPosition(MusicService.trackIndex)
        }
    }

    /**
     * Wraps from 0 to the last index; with 5 songs, index 0 becomes 4.
     */
    private fun playPrevious() {
        this@MusicActivity.pendingSkip = true
        MusicService.trackIndex = if (MusicService.trackIndex == 0) {
            songs.size - 1
        } else {
            MusicService.trackIndex - 1
        }
        findViewById<DiscreteScrollView>(ViewIds.dsvSongs).also { recyclerView ->
            recyclerView.smoothScrollToPosition(MusicService.trackIndex)
        }
    }

    /**
     * Flips the shared repeatTrack flag and recolours the icon, lavender for on and grey for off.
     */
    private fun toggleRepeat() {
        if (MusicService.repeatTrack) {
            MusicService.repeatTrack = false
            findViewById<AppCompatImageView>(ViewIds.ivRepeat).setColorFilter(
                ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN
            )
        } else {
            MusicService.repeatTrack = true
            findViewById<AppCompatImageView>(ViewIds.ivRepeat).setColorFilter(
                ContextCompat.getColor(this, R.color.lightLavender), PorterDuff.Mode.SRC_IN
            )
        }
    }

    private fun openVolumeBooster() {
        // The foreground service is started only when it is not already running, so repeated taps
        // do not start it again.
        if (!isServiceRunning(ForegroundService::class.java)) startForegroundService()
        // Assigning intent here replaces the activity's own intent through setIntent.
        intent = Intent(applicationContext, VolumeBoosterActivity::class.java)
        openActivity(intent)
    }

    private fun openPlaylist() {
        try {
            // The progress loop stops while the playlist is open, and onActivityResult starts a
            // new one.
            handler.removeCallbacks(runnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        intent = Intent(applicationContext, PlaylistActivity::class.java)
        // Request code 1221 is the one onActivityResult checks to resync after the playlist
        // closes.
        startActivityForResult(intent, 1221)
    }

    /**
     * Integer division splits milliseconds into parts; 3725000 gives 1 h 2 min 5 s, shown as
     * "01:02:05", and 65000 gives "01:05". Hours are shown only when non-zero and are not wrapped.
     */
    private fun formatDuration(ms: Long): String {
        val seconds = (ms.toInt() / 1000) % 60
        val minutes = ((ms.toInt() / (1000 * 60)) % 60)
        val hours = (ms.toInt() / (1000 * 60 * 60))
        return when {
            (hours > 0) -> {
                String.format("%02d:%02d:%02d", hours, minutes, seconds)
            }

            else -> {
                String.format("%02d:%02d", minutes, seconds)
            }
        }
    }

    /**
     * A position that differs from trackIndex comes from a swipe and always plays. An equal
     * position plays only when a next or previous press left pendingSkip set, and that flag is
     * cleared here. So the scrolls done by setupSongList and updateNowPlayingUi do not restart the
     * track.
     */
    override fun onCurrentItemChanged(viewHolder: SongPlayingAdapter.SongPlayingViewHolder?, position: Int) {
        if (position != MusicService.trackIndex) {
            playSongAt(position)
            return
        }
        if (this.pendingSkip) {
            this.pendingSkip = false
            playSongAt(position)
        }
    }

    /**
     * Both service callbacks lead to the same refresh, driven by trackIndex.
     */
    override fun onSongPlayingChanged() {
        updateNowPlayingUi()
    }

    override fun onPlaybackStateChanged() {
        updateNowPlayingUi()
    }

    /**
     * The service's playing state drives the icon and the isPlaying field.
     */
    override fun onPlayingChanged(isPlaying: Boolean) {
        updatePlayButton(isPlaying)
    }

    /**
     * Without data, nothing is started. With data whose isSongPlaying extra is false or missing,
     * the current track is played. The views are then resynced from the shared state, and the
     * progress loop is restarted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.openedForResult = false
        if (requestCode == 1221) {
            if (data != null) {
                if (!data.getBooleanExtra("isSongPlaying", false)) {
                    MusicService.instance?.updatePlayback(true, PlaybackStateCompat.STATE_PLAYING, songs[MusicService.trackIndex])
                }
            }
            val currentSong = songs[MusicService.trackIndex]
            findViewById<AppCompatTextView>(ViewIds.tvSongName).text = currentSong.songName
            findViewById<AppCompatTextView>(ViewIds.tvArtist).text = currentSong.artist
            findViewById<AppCompatTextView>(ViewIds.tvCurrentTime).text =
                formatDuration(MusicService.savedPosition)
            findViewById<AppCompatTextView>(ViewIds.tvTotalTime).text =
                formatDuration(currentSong.songDuration)
            findViewById<AppCompatSeekBar>(ViewIds.sbProgress).apply {
                this.max = currentSong.songDuration.toInt()
                this.progress = MusicService.savedPosition.toInt()
            }
            findViewById<DiscreteScrollView>(ViewIds.dsvSongs).scrollToPosition(MusicService.trackIndex)
            if (MusicService.instance != null) {
                // The icon follows the service's real state rather than the isPlaying field from
                // before the playlist opened.
                updatePlayButton(MusicService.instance?.isPlaying()!!)
            }
            this@MusicActivity.startProgressUpdates()
        }
    }

    /**
     * The music service is stopped only when it is not playing, so music that is playing keeps
     * going after this screen closes. The interstitial is requested before the screen finishes.
     */
    override fun onBackPressed() {
        if (isServiceRunning(MusicService::class.java)) {
            if (!MusicService.instance!!.isPlaying()) {
                MusicService.instance?.stopSelf()
            }
        }
        AdsHelper.showInterstitial(this)
        super.onBackPressed()
    }

    /**
     * Reloads both the banner and the interstitial.
     */
    override fun onComplete() {
        setUpAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.init()
    }

    /**
     * Cancels the query scope, detaches the listener so the service stops calling into this
     * activity, and removes the progress loop. The try covers a runnable that was never assigned.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        MusicService.instance?.setPlayStateListener(null)
        try {
            handler.removeCallbacks(runnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
