package listeners

/**
 * Told by HeadsetPlugReceiver and BluetoothStateReceiver.
 */
interface ConnectionListener {
    fun onHeadphoneConnected()
    fun onHeadphoneDisconnected()
    fun onBluetoothConnected()
    fun onBluetoothDisconnected()
}
