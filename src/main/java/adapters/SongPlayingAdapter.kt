/*
 * Fills the music player's carousel with one cover per song. Every cover is the same placeholder
 * drawable, and the song's name becomes the cover's content description for accessibility
 * services.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.sm.enablespeaker.R
import com.sm.enablespeaker.datalayers.models.SongModel

/**
 * The music player's carousel: one cover a song.
 */
class SongPlayingAdapter(private val context: Context, private val songs: List<SongModel>) :
    RecyclerView.Adapter<SongPlayingAdapter.SongPlayingViewHolder>() {

    /**
     * Holds the cover image view, found once when the holder is created.
     */
    class SongPlayingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivSongArt: AppCompatImageView = view.findViewById(R.id.ivSongArt)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SongPlayingViewHolder(LayoutInflater.from(context).inflate(R.layout.item_song_playing, parent, false))

    override fun onBindViewHolder(holder: SongPlayingViewHolder, position: Int) {
        holder.ivSongArt.setImageResource(R.drawable.ic_song_placeholder)
        // With identical images, the name is the only thing that tells the covers apart to a
        // screen reader.
        holder.ivSongArt.contentDescription = songs[position].songName
    }

    override fun getItemCount() = songs.size
}
