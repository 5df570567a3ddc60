/*
 * Plays a list of songs in a foreground Android service with MediaPlayer, mirrors the current song
 * and play state into a MediaSessionCompat and a media-style notification, and reacts to audio
 * focus changes. onCreate publishes the service through the companion instance and builds the
 * audio manager, a placeholder foreground notification, the player and the session. Controls
 * arrive through the session callback, fed by media-button intents from the notification actions
 * via onStartCommand, and through the public methods. Each control moves trackIndex and
 * savedPosition in the companion and then calls updatePlayback, which rebuilds metadata, playback
 * state and notification and, when playing, restarts the player. setSongList must supply songs
 * before any control runs, because the callbacks index songList directly.
 */
package com.sm.enablespeaker.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import com.sm.enablespeaker.R
import com.sm.enablespeaker.activities.MusicActivity
import com.sm.enablespeaker.activities.SplashActivity
import com.sm.enablespeaker.datalayers.models.SongModel

import listeners.PlayStateListener
import listeners.TrackChangeListener

import utils.IdGenerator

class MusicService: Service(), AudioManager.OnAudioFocusChangeListener {

    /**
     * Replaced on every notification refresh, first by the placeholder in
     * startForegroundNotification, then by each updatePlayback call.
     */
    private lateinit var builder: NotificationCompat.Builder

    /**
     * Rebuilt from savedPosition on each updatePlayback, so the session's reported position is the
     * last stored one, not the live player position.
     */
    private var playbackState: PlaybackStateCompat? = null
    private var playbackStateBuilder: PlaybackStateCompat.Builder? = null
    private lateinit var manager: NotificationManager
    private lateinit var notificationChannel: NotificationChannel
    private var isStopped = true
    /**
     * Created in initPlayer and released in onDestroy; its callback and flags are set only inside
     * updatePlayback, so session commands reach mediaCallback only after the first updatePlayback.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Set to null in onDestroy; the public accessors check for null and return defaults (0 or
     * false) instead of failing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var playStateListener: PlayStateListener? = null

    private var trackChangeListener: TrackChangeListener? = null
    /**
     * Set only by updatePlayback; while it is null, refreshPlayback does nothing, so focus changes
     * and pauses before the first track change neither update the session nor the notification.
     */
    private var currentSong: SongModel? = null
    private var audioManager: AudioManager? = null
    /**
     * Assigned only by setSongList and only while still empty, so the first non-empty list stays
     * for the life of the service.
     */
    private var songList: List<SongModel> = arrayListOf()
    /** Set when a focus loss paused playback, cleared when playback starts again. */
    private var resumeOnFocusGain = false

    /**
     * Installed on the session each time updatePlayback runs; every handler ends by calling
     * updatePlayback or refreshPlayback, which rebuilds the notification with the right play or
     * pause button.
     */
    private val mediaCallback = object : MediaSessionCompat.Callback() {
        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, extras, cb)
        }

        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            return super.onMediaButtonEvent(mediaButtonIntent)
        }

        // pausePlayer stores the current position first, so the paused state and a later onPlay
        // both start from where playback stopped.
        override fun onPause() {
            super.onPause()
            pausePlayer()
            playStateListener?.onPlayingChanged(false)
            refreshPlayback(false, PlaybackStateCompat.STATE_PAUSED)
        }

        // Plays songList[trackIndex]; startPlayback seeks to savedPosition when it is non-zero, so
        // a play after a pause resumes mid-track.
        override fun onPlay() {
            super.onPlay()
            playStateListener?.onPlayingChanged(true)
            updatePlayback(true, PlaybackStateCompat.STATE_PLAYING, songList[trackIndex])
        }

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle) {
            super.onPlayFromMediaId(mediaId, extras)
        }

        // savedPosition is stored first because both branches rely on it: when playing,
        // refreshPlayback in the playing state ends in startPlayback, which resets, re-prepares
        // and seeks to this new position.
        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            savedPosition = pos
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    refreshPlayback(true, PlaybackStateCompat.STATE_PLAYING)
                }
                else{
                    // The player is re-prepared with the current track so seekTo lands on a
                    // prepared player. If that fails, seekTo is skipped.
                    try {
                        instance?.mediaPlayer?.reset()
                        instance?.mediaPlayer?.setDataSource(applicationContext, songList[trackIndex].songUri)
                        instance?.mediaPlayer?.prepare()
                        mediaPlayer!!.seekTo(pos.toInt())
                    } catch (x: Exception) {
                        //error setting up the player
                    }

                    // The paused state is published with the new savedPosition even if the seek
                    // inside the try did not happen.
                    refreshPlayback(false, PlaybackStateCompat.STATE_PAUSED)
                }
            }

        }

        // Wraps around; with 3 songs, index 2 becomes 0, otherwise the index moves up by one.
        override fun onSkipToNext() {
            super.onSkipToNext()
            if (trackIndex == songList.size - 1) {
                trackIndex = 0
            } else {
                trackIndex++
            }
            // Cleared so startPlayback, which seeks only for a non-zero position, starts the new
            // track from its beginning.
            savedPosition = 0
            playStateListener?.onSongPlayingChanged()
            trackChangeListener?.onSongPlayingChanged()
            updatePlayback(true, PlaybackStateCompat.STATE_PLAYING, songList[trackIndex])
        }

        // Wraps the other way; with 3 songs, index 0 becomes 2.
        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            if (trackIndex == 0) {
                trackIndex = songList.size - 1
            } else {
                trackIndex--
            }
            savedPosition = 0

            playStateListener?.onSongPlayingChanged()
            trackChangeListener?.onSongPlayingChanged()
            updatePlayback(true, PlaybackStateCompat.STATE_PLAYING, songList[trackIndex])
        }

    }

    /**
     * Gives the service a song-less notification right at creation so it runs in the foreground
     * before any track is chosen; later notifications use the same channel id, the package name.
     * On Android O and later the low-importance, silent channel is created here.
     */
    private fun startForegroundNotification() {
        val CHANNEL_ID = packageName
        manager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        val descriptionText = getString(R.string.scheduled_notification)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.description = descriptionText
            notificationChannel.enableLights(true)
            notificationChannel.setSound(null, null)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.enableVibration(false)
            notificationChannel.vibrationPattern = longArrayOf(0L)
            notificationChannel.setShowBadge(false)
            manager.createNotificationChannel(notificationChannel)
        }
        val contentIntent = PendingIntent.getActivity(this, 0, Intent(this, SplashActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        builder = NotificationCompat.Builder(this, CHANNEL_ID).apply{
            setSmallIcon(R.drawable.ic_notification)
            setVibrate(longArrayOf(0L))
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            color = ContextCompat.getColor(this@MusicService, R.color.colorAccent)
            setVisibility(NotificationCompat.VISIBILITY_SECRET)
            setStyle(NotificationCompat.DecoratedCustomViewStyle())
            setWhen(0L)
            setAutoCancel(true)
            setContentIntent(contentIntent)
        }
        // The same notification is posted and then passed to startForeground, both with ids from
        // IdGenerator.getNotificationId.
        manager.notify(IdGenerator.getNotificationId(), builder.build())
        startForeground(IdGenerator.getNotificationId(), builder.build())
    }

    private fun initPlayer() {
        mediaPlayer = MediaPlayer()
        mediaSession = MediaSessionCompat(this, "MusicService")
    }

    /**
     * Order matters: initPlayer must run before setupCompletionListener, which dereferences
     * mediaPlayer with !!.
     */
    private fun initialize() {
        audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        startForegroundNotification()
        initPlayer()
        setupCompletionListener()
    }

    private fun setupCompletionListener() {
        // When a track ends, onTrackCompleted picks the next index and starts it.
        mediaPlayer!!.setOnCompletionListener { mp -> onTrackCompleted(mp) }
    }

    /**
     * Advances with wrap-around unless repeatTrack is set. For example, with 3 songs index 1 becomes
     * 2 and index 2 becomes 0. An index past the end, possible if the list was replaced, falls
     * back to 0, or to the last song when repeatTrack is set.
     */
    private fun onTrackCompleted(mp: MediaPlayer){
        if (repeatTrack == false) {
            if (trackIndex == songList.size - 1) {
                trackIndex = 0
            } else {
                trackIndex++
                if(trackIndex >= songList.size){
                    trackIndex = 0
                }
            }
        } else {
            if(trackIndex >= songList.size){
                trackIndex = songList.size - 1
            }
        }
        // Reset so the next track is not sought to the finished track's position.
        savedPosition = 0

        // Listeners hear about the change before updatePlayback starts the new track.
        playStateListener?.onPlaybackStateChanged()
        trackChangeListener?.onPlaybackStateChanged()

        updatePlayback(true, PlaybackStateCompat.STATE_PLAYING, songList[trackIndex])
    }

    /**
     * Runs the reset, setDataSource, prepare, start sequence that MediaPlayer needs to switch
     * sources; prepare is synchronous, so it blocks until the source is ready. Any exception is
     * swallowed, which leaves the player stopped and audioSessionId unchanged.
     */
    private fun startPlayback(songUri: Uri) {
        try {
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(applicationContext, songUri)
            mediaPlayer?.prepare()
            // A position of 0 means start from the beginning, so the seek is skipped.
            if (savedPosition != 0L) {
                mediaPlayer?.seekTo(savedPosition.toInt())
            }
            resumeOnFocusGain = false
            mediaPlayer?.start()
            // Published in the companion so other code can read the player's audio session id.
            audioSessionId = mediaPlayer!!.audioSessionId
        } catch (x: Exception) {
            //error setting up the player
        }
    }

    /**
     * Returns milliseconds from the live player, or 0 when no player exists.
     */
    fun getPlaybackPosition(): Int {
        return if (mediaPlayer != null) {
            mediaPlayer!!.currentPosition
        } else {
            0
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Only a pause made by a focus loss is resumed. refreshPlayback in the playing state
            // re-prepares the player and starts from savedPosition.
            AudioManager.AUDIOFOCUS_GAIN -> if (resumeOnFocusGain) {
                playStateListener?.onPlayingChanged(true)
                refreshPlayback(
                    true,
                    PlaybackStateCompat.STATE_PLAYING
                )
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        playStateListener?.onPlayingChanged(false)
                        // pausePlayer stores savedPosition first, so the paused state reports
                        // where playback stopped.
                        pausePlayer()
                        refreshPlayback(false, PlaybackStateCompat.STATE_PAUSED)
                        resumeOnFocusGain = true
                    }
                }
                // Cleared on any loss, whether or not playback was paused.
                audioSessionId = 0
            }
            // A duckable loss keeps playing; the system lowers the volume.
            else -> {
            }
        }
    }

    /**
     * No binding is offered; callers reach the running service through the companion instance
     * instead.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Set before initialize so the instance is visible as soon as the service exists.
        instance = this
        initialize()
    }

    /**
     * Besides releasing the player and session, it resets the companion's static state, so a new
     * service starts at track 0 with repeat off.
     */
    override fun onDestroy() {
        super.onDestroy()
        isStopped = true
        audioManager?.abandonAudioFocus(this)
        mediaSession?.release()
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
            audioSessionId = 0
        }
        savedPosition = 0
        trackIndex = 0
        repeatTrack = false
    }

    /**
     * Turns media-button intents, such as those built for the notification actions, into calls on
     * the session callback. START_NOT_STICKY keeps the system from recreating the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return Service.START_NOT_STICKY
    }

    /**
     * The service stops when the app's task is removed from recents.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

    /**
     * Only the first list is kept: once songList holds songs, later calls are ignored. An empty
     * argument leaves it empty, so a later list can still be set.
     */
    fun setSongList(songs: List<SongModel>) {
        if (songList.isEmpty()) {
            songList = songs
        }
    }

    fun isPlaying(): Boolean {
        return if (mediaPlayer != null) {
            mediaPlayer!!.isPlaying
        } else false
    }

    /**
     * Stores the position even when the player is not playing, so a later startPlayback seeks back
     * to it.
     */
    fun pausePlayer() {
        if (mediaPlayer != null) {
            savedPosition = mediaPlayer!!.currentPosition.toLong()
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
            }
        }
    }

    /**
     * Republishes the state for currentSong without changing tracks; with isPlaying true it also
     * restarts the player from savedPosition.
     */
    fun refreshPlayback(isPlaying: Boolean, playCode: Int) {
        //refresh play state
        if (currentSong != null) {
            updatePlayback(isPlaying, playCode, currentSong!!)
        }
    }

    /**
     * Central refresh: makes nextSong current, builds session metadata and playback state,
     * rebuilds the notification, and when isPlaying requests audio focus and starts the track.
     * Callers must set savedPosition beforehand, because both the reported position and the seek
     * in startPlayback read it.
     */
    fun updatePlayback(isPlaying: Boolean, playCode: Int, nextSong: SongModel) {
        //set current song
        currentSong = nextSong
        // check for metadata
        var songArt: Bitmap? = null
        // Album art is read from the file's embedded picture; any failure leaves songArt null, and
        // the retriever is released in every case.
        val mmr = MediaMetadataRetriever()
        try {
            val options = BitmapFactory.Options()
            mmr.setDataSource(this, currentSong!!.songUri)
            val data = mmr.embeddedPicture
            if (data != null) {
                //set the album art picture
                songArt = BitmapFactory.decodeByteArray(data, 0, data.size, options)
            }
        } catch (x: Exception) {
            songArt = null
        } finally {
            mmr.release()
        }
        //if no album art set a placeholder
        if (songArt == null) {
            // Songs without embedded art, or whose art fails to decode, show the placeholder
            // drawable in both the session and the notification.
            songArt = BitmapFactory.decodeResource(resources, R.drawable.ic_song_placeholder)
        }

        //use artwork or placeholder in media metadata
        if (mediaSession != null) {
            mediaSession!!.setMetadata(MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, songArt)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, currentSong!!.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, currentSong!!.album)
                .putString(MediaMetadata.METADATA_KEY_TITLE, currentSong!!.songName)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, currentSong!!.songDuration)
                .build())
        }
        // Activating the session and setting callback and flags here, not in initPlayer, is what
        // first connects session commands to mediaCallback.
        mediaSession?.isActive = true
        mediaSession?.setCallback(mediaCallback)
        mediaSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        // The position is savedPosition at normal speed with a fixed buffered position of 5000;
        // the listed actions decide which transport controls the system offers.
        playbackStateBuilder = PlaybackStateCompat.Builder().setState(playCode, savedPosition, 1.0f).setBufferedPosition(5000).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE)
        playbackState = playbackStateBuilder?.build()
        mediaSession?.setPlaybackState(playbackState)



        val CHANNEL_ID = packageName
        manager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        val descriptionText = getString(R.string.scheduled_notification)
        // The channel is created again on every refresh with the same id and settings as in
        // startForegroundNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.description = descriptionText
            notificationChannel.enableLights(true)
            notificationChannel.setSound(null, null)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.enableVibration(false)
            notificationChannel.vibrationPattern = longArrayOf(0L)
            notificationChannel.setShowBadge(false)
            manager.createNotificationChannel(notificationChannel)
        }


        val openSessionIntent = Intent(this, MusicActivity::class.java)
        val contentIntent = PendingIntent.getActivity(this, 0, openSessionIntent, PendingIntent.FLAG_IMMUTABLE)
        builder = NotificationCompat.Builder(this@MusicService, CHANNEL_ID).apply{
            setLargeIcon(songArt)
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(currentSong!!.songName)
            setContentText(currentSong!!.artist + " - " + currentSong!!.album)
            setVibrate(longArrayOf(0L))
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setVisibility(NotificationCompat.VISIBILITY_SECRET)
            setWhen(0L)
            setOnlyAlertOnce(true)
            setContentIntent(contentIntent)
            // Compact view indexes 0, 1 and 2 refer to the three actions added below in order:
            // previous, play or pause, and next.
            setStyle(MediaStyle().setMediaSession(mediaSession?.sessionToken).setShowActionsInCompactView(0, 1, 2)
            )
            color = ContextCompat.getColor(this@MusicService, R.color.colorAccent)
            addAction(
                R.drawable.ic_previous,
                "Rewind",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this@MusicService,
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
            )
            // The middle button shows the action opposite to the current state; both variants send
            // ACTION_PLAY_PAUSE, which the session turns into onPlay or onPause.
            if (isPlaying) {
                addAction(
                    R.drawable.ic_pause_notification,
                    "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        this@MusicService,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                )
            } else {
                addAction(
                    R.drawable.ic_play_notification,
                    "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        this@MusicService,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                )
            }
            addAction(
                R.drawable.ic_next,
                "FastForward",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    this@MusicService,
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                )
            ).build()
        }

        // Focus is requested before playback so onAudioFocusChange can pause it when another app
        // takes focus.
        if (isPlaying) {
            audioManager?.requestAudioFocus(
                this@MusicService, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )

            //start playback
            startPlayback(currentSong!!.songUri)
        }

        // The rebuilt notification replaces the foreground notification posted earlier.
        manager.notify(IdGenerator.getNotificationId(), builder.build())
        startForeground(IdGenerator.getNotificationId(), builder.build())
    }

    fun setTrackChangeListener(listener: TrackChangeListener?) {

        trackChangeListener = listener
    }

    fun setPlayStateListener(listener: PlayStateListener?) {
        playStateListener = listener
    }

    fun getMediaPlayer(): MediaPlayer? {
        return mediaPlayer
    }

    companion object {
        /**
         * Holds the most recently created service; only the service itself can assign it.
         */
        var instance: MusicService? = null
            private set
        //currently playing track
        var trackIndex = 0
        /**
         * Playback position in milliseconds, used both for the session state and as the seek
         * target in startPlayback.
         */
        var savedPosition: Long = 0
        /**
         * When true, onTrackCompleted keeps the same index, so the finished track plays again.
         */
        var repeatTrack = false
        /**
         * The player's audio session id after a successful start, 0 after a focus loss or once the
         * player is released.
         */
        var audioSessionId = 0
            private set
    }
}
