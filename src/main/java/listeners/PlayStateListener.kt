package listeners

/**
 * Told by MusicService when the track or the playing state changes.
 */
interface PlayStateListener {
    fun onSongPlayingChanged()
    fun onPlaybackStateChanged()
    fun onPlayingChanged(isPlaying: Boolean)
}
