/*
 * Binds each SongModel to a playlist row that shows the song's name, its artist, and a play or
 * pause icon chosen from the song's isPlaying flag. Clicks go to the SongItemListener: the whole
 * row reports onSongPicked, and the icon reports onSongClicked, each with the song and the
 * holder's current adapter position. The adapter only reads the list, so the icon changes only
 * when the owner updates isPlaying and rebinds the row.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.sm.enablespeaker.R
import com.sm.enablespeaker.datalayers.models.SongModel
import listeners.SongItemListener

/**
 * Playlist rows: picking a row or tapping its play control, which shows pause on the playing song.
 */
class PlaylistAdapter(
    private val context: Context,
    private val songs: List<SongModel>,
    private val listener: SongItemListener
) : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {

    /**
     * Finds the row's views once at creation, so each rebind reuses them instead of searching the
     * layout again.
     */
    class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSongName: AppCompatTextView = view.findViewById(R.id.tvSongName)
        val tvArtist: AppCompatTextView = view.findViewById(R.id.tvArtist)
        val ivPlayPause: AppCompatImageView = view.findViewById(R.id.ivPlayPause)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlaylistViewHolder(LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false))

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val song = songs[position]
        holder.tvSongName.text = song.songName
        holder.tvArtist.text = song.artist
        // The row whose song has isPlaying true shows pause, and every other row shows play.
        holder.ivPlayPause.setImageResource(if (song.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        // bindingAdapterPosition is read when the click happens rather than captured from
        // position, so it stays correct after rows move. It is NO_POSITION (-1) if the row was
        // removed before the click.
        holder.itemView.setOnClickListener { listener.onSongPicked(song, holder.bindingAdapterPosition) }
        // The icon has its own click listener, so a tap on it goes to onSongClicked instead of the
        // row's onSongPicked.
        holder.ivPlayPause.setOnClickListener { listener.onSongClicked(song, holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = songs.size
}
