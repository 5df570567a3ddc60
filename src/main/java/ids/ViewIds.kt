/*
 * Gives the R.id values that MusicActivity looks up short constant names. Each constant holds the
 * same integer as its resource id.
 */
package ids

import com.sm.enablespeaker.R

/**
 * The view ids that MusicActivity looks up.
 */
object ViewIds {
    const val dsvSongs = R.id.dsvSongs
    const val ivBack = R.id.ivBack
    const val ivNext = R.id.ivNext
    const val ivPlayPause = R.id.ivPlayPause
    const val ivPlaylist = R.id.ivPlaylist
    const val ivPrevious = R.id.ivPrevious
    const val ivRepeat = R.id.ivRepeat
    const val rlAds = R.id.rlAds
    const val rlLoader = R.id.rlLoader
    const val rlMusicPlayer = R.id.rlMusicPlayer
    const val rlRepeat = R.id.rlRepeat
    const val sbProgress = R.id.sbProgress
    const val tvArtist = R.id.tvArtist
    const val tvCurrentTime = R.id.tvCurrentTime
    const val tvSongName = R.id.tvSongName
    const val tvToolbarTitle = R.id.tvToolbarTitle
    const val tvTotalTime = R.id.tvTotalTime
    const val tvVolumeBooster = R.id.tvVolumeBooster
}
