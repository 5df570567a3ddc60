package listeners

/**
 * Told by MusicService when it moves to another track.
 */
interface TrackChangeListener {
    fun onSongPlayingChanged()
    fun onPlaybackStateChanged()
}
