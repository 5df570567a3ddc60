/*
 * Lists the device's audio files and lets the user play, pause or pick one through the shared
 * MusicService. fetchSongListAndSetInRecyclerView queries MediaStore on an IO coroutine, then on
 * the main thread builds a PlaylistAdapter over the same songs list. The click and track-change
 * callbacks rewrite that list's isPlaying flags before notifying the adapter. Row positions double
 * as MusicService.trackIndex, and savedPosition is reset to 0 whenever a different index is
 * chosen. Picking a song returns result code 1221 and finishes, and onDestroy cancels the scope
 * and unregisters the track listener.
 */
package com.sm.enablespeaker.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.view.CustomRecyclerView
import com.sm.enablespeaker.R
import com.sm.enablespeaker.datalayers.models.SongModel
import com.sm.enablespeaker.services.MusicService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import base.BaseActivity
import listeners.CompletionListener
import listeners.SongItemListener
import listeners.TrackChangeListener
import adapters.PlaylistAdapter
import utils.AdsHelper

class PlaylistActivity : BaseActivity(), CompletionListener, SongItemListener, TrackChangeListener {

    //region CONSTANTS
    private val tag = "PlaylistActivity"
    //endregion

    //region VARIABLES
    // Coroutine Variables;
    private val scope = CoroutineScope(Dispatchers.IO)

    // Data Variables;
    private lateinit var songs: List<SongModel>

    // Instance Variables;
    private lateinit var adapter: PlaylistAdapter
    //endregion

    //region LIFECYCLE CALLBACKS
    override fun getLayoutId() = R.layout.activity_playlist

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        // Cleared so the service stops calling back into the destroyed activity.
        MusicService.instance?.setTrackChangeListener(null)
    }
    //endregion

    //region INIT METHODS
    private fun init() {
        setUpToolbar()
        setUpAds()
        setUpEmptyView()
        // Registered before loading starts, so track changes can arrive while songs is still
        // uninitialized.
        MusicService.instance?.setTrackChangeListener(this)
        fetchSongListAndSetInRecyclerView()
        setUpListeners()
    }

    private fun fetchSongListAndSetInRecyclerView() {
        // The loader is shown and the empty view hidden while the query runs;
        // setSongsInRecyclerView decides whether the empty view returns.
        findViewById<RelativeLayout>(R.id.rlLoader).visibility = View.VISIBLE
        findViewById<View>(R.id.emptyView).visibility = View.GONE
        scope.launch {
            songs = queryLocalSongs()
            // Views are touched only on the main thread, so the results are applied there.
            withContext(Dispatchers.Main) {
                findViewById<RelativeLayout>(R.id.rlLoader).visibility = View.GONE
                findViewById<CustomRecyclerView>(R.id.rvPlaylist).visibility =
                    View.VISIBLE
                setSongsInRecyclerView(songs)
            }
        }
    }

    private fun queryLocalSongs(): List<SongModel> {
        val songs = mutableListOf<SongModel>()
        // With null selection and sort order, every external audio row is returned in the
        // provider's default order.
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media.TITLE, //0
            MediaStore.Audio.Media.ARTIST, //1
            MediaStore.Audio.Media.ALBUM, //2
            MediaStore.Audio.Media.DURATION, //3
            MediaStore.Audio.Media.DATA //4
        )
        // query may return null. In that case, and for an empty cursor, no songs are added and an
        // empty list is returned.
        val cursor = contentResolver.query(uri, projection, null, null, null)

        if (cursor?.moveToFirst() == true) {
            do {
                // Column indexes follow the projection order above, 0 for title through 4 for
                // data.
                val title = cursor.getString(0)
                val artist = cursor.getString(1)
                val album = cursor.getString(2)
                val duration = cursor.getLong(3)
                val data = Uri.parse(cursor.getString(4))
                songs.add(
                    SongModel(
                        songName = title,
                        artist = artist,
                        album = album,
                        songDuration = duration,
                        songUri = data,
                        isPlaying = false
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return songs
    }

    //endregion

    //region SETUP METHODS
    private fun setUpListeners() {
        findViewById<RelativeLayout>(R.id.rlLoader).setOnClickListener { onPlaylistClick(it) }
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { onBackClick(this@PlaylistActivity, it) }
    }

    /**
     * Pauses the player, then publishes STATE_PAUSED so the service's reported state matches.
     */
    private fun stopPlayback() {
        MusicService.instance?.pausePlayer()
        MusicService.instance?.refreshPlayback(isPlaying = false, playCode = PlaybackStateCompat.STATE_PAUSED)
    }

    /**
     * Hands the track to the service together with STATE_PLAYING.
     */
    private fun playSong(track: SongModel) {
        MusicService.instance?.updatePlayback(
            isPlaying = true,
            playCode = PlaybackStateCompat.STATE_PLAYING,
            nextSong = track
        )
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.playlist)
        findViewById<AppCompatImageView>(R.id.ivBack).run {
            setImageResource(R.drawable.ic_back)
            visibility = View.VISIBLE
        }
    }

    private fun setUpEmptyView() {
        findViewById<CustomRecyclerView>(R.id.rvPlaylist).run {
            setEmptyView(this@PlaylistActivity.findViewById(R.id.emptyView))
            setEmptyData(getString(R.string.no_audio_found), R.drawable.ic_empty_list_img, false)
        }
    }

    private fun setUpAds() {
        AdsHelper.loadBanner(this, findViewById(R.id.rlAds))
    }
    //endregion

    //region CALLBACK METHODS
    override fun getCallbacks(): CompletionListener = this

    override fun onComplete() {
        setUpAds()
    }

    /**
     * Example: with trackIndex 3, picking position 5 resets savedPosition to 0, sends
     * isSongPlaying false and sets trackIndex to 5. Picking 3 keeps the saved position and sends
     * true. The caller receives result code 1221 with that extra.
     */
    override fun onSongPicked(songModel: SongModel, position: Int) {
        val isSongPlaying: Boolean =
            if (MusicService.trackIndex != position) {
                MusicService.savedPosition = 0
                false
            } else
                true
        MusicService.trackIndex = position
        val intent = Intent()
        intent.putExtra("isSongPlaying", isSongPlaying)
        setResult(1221, intent)
        finish()
    }

    /**
     * A playing row toggles to paused. Any other row becomes the only flagged row and plays;
     * savedPosition is reset only when its index differs from trackIndex, so the current track
     * keeps its saved position. notifyDataSetChanged redraws all rows, since two rows can change
     * at once.
     */
    override fun onSongClicked(songModel: SongModel, position: Int) {
        if (songModel.isPlaying) {
            songModel.isPlaying = false
            stopPlayback()
        } else {
            songs.forEach { it.isPlaying = false }
            songs[position].isPlaying = true
            if (MusicService.trackIndex != position) {
                MusicService.savedPosition = 0
                MusicService.trackIndex = position
            }
            playSong(songModel)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Flags the row at MusicService.trackIndex as the only playing row. The adapter can still be
     * missing when songs is set but the main-thread step has not run yet.
     */
    override fun onSongPlayingChanged() {
        // Nothing to flag until the query has finished.
        if (!this::songs.isInitialized) return
        songs.forEach { it.isPlaying = false }
        songs[MusicService.trackIndex].isPlaying = true
        if (this::adapter.isInitialized)
            adapter.notifyDataSetChanged()
    }

    /**
     * Same marking as onSongPlayingChanged, applied whatever the new playback state is.
     */
    override fun onPlaybackStateChanged() {
        if (!this::songs.isInitialized) return
        songs.forEach { it.isPlaying = false }
        songs[MusicService.trackIndex].isPlaying = true
        if (this::adapter.isInitialized)
            adapter.notifyDataSetChanged()
    }

    /**
     * Runs on the main thread after the query. The empty view is shown again for an empty list,
     * because the fetch hid it.
     */
    private fun setSongsInRecyclerView(songs: List<SongModel>) {
        adapter = PlaylistAdapter(
            this,
            songs,
            this
        )
        findViewById<CustomRecyclerView>(R.id.rvPlaylist).run {
            this.adapter = this@PlaylistActivity.adapter
            if (songs.isEmpty())
                this@PlaylistActivity.findViewById<View>(R.id.emptyView).visibility =
                    View.VISIBLE
            // When the service is already playing, its track is flagged and scrolled into view so
            // the list opens on it.
            if (MusicService.instance?.isPlaying() == true) {
                songs.forEach { it.isPlaying = false }
                songs[MusicService.trackIndex].isPlaying = true
                this@PlaylistActivity.adapter.notifyDataSetChanged()
                scrollToPosition(MusicService.trackIndex)
            }
        }
    }
    //endregion

    companion object {
        private fun onBackClick(activity: PlaylistActivity, it: View) {
            activity.onBackPressed()
        }

        // Consumes clicks on the loading overlay
        private fun onPlaylistClick(it: View) {

        }
    }
}
