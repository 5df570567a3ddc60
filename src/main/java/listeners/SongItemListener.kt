package listeners

import com.sm.enablespeaker.datalayers.models.SongModel

/**
 * Row clicks of PlaylistAdapter: picking the row, or tapping its play control.
 */
interface SongItemListener {
    fun onSongPicked(songModel: SongModel, position: Int)
    fun onSongClicked(songModel: SongModel, position: Int)
}
