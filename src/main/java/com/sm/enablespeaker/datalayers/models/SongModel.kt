/*
 * One track's name, artist, album, duration, playable Uri and mutable playing flag.
 */
package com.sm.enablespeaker.datalayers.models

import android.net.Uri

data class SongModel(
    var songName: String,
    var artist: String,
    var album: String,
    var songDuration: Long,
    var songUri: Uri,
    var isPlaying: Boolean
)
