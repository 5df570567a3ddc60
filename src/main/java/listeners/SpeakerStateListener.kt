package listeners

/**
 * Told by ForegroundService when the Bluetooth adapter turns on or off.
 */
interface SpeakerStateListener {
    fun onBluetoothEnabled()
    fun onBluetoothDisabled()
}
