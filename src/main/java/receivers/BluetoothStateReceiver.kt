/*
 * Receiver for Bluetooth adapter state broadcasts that forwards each change to one
 * ConnectionListener.
 */
package receivers

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import listeners.ConnectionListener

/**
 * Turns the adapter's STATE_ON and STATE_OFF into listener calls.
 */
class BluetoothStateReceiver : BroadcastReceiver() {
    private var listener: ConnectionListener? = null

    fun setListener(listener: ConnectionListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        // With ERROR as the default, a missing extra matches neither branch, and the turning-on
        // and turning-off states are ignored as well.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            // No call is made while no listener has been set.
            BluetoothAdapter.STATE_ON -> listener?.onBluetoothConnected()
            BluetoothAdapter.STATE_OFF -> listener?.onBluetoothDisconnected()
        }
    }
}
