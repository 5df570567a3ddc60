/*
 * Receiver for wired headset plug broadcasts that forwards each change to one ConnectionListener.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import listeners.ConnectionListener

/**
 * Turns ACTION_HEADSET_PLUG's state extra (1 plugged, 0 unplugged) into listener calls.
 */
class HeadsetPlugReceiver : BroadcastReceiver() {
    private var listener: ConnectionListener? = null

    fun setListener(listener: ConnectionListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != Intent.ACTION_HEADSET_PLUG) return
        // A missing extra reads as -1, which matches no branch.
        when (intent.getIntExtra("state", -1)) {
            1 -> listener?.onHeadphoneConnected()
            0 -> listener?.onHeadphoneDisconnected()
        }
    }
}
