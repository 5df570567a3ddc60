/*
 * Callbacks for a headset state change and for a reset of that state.
 */
package listeners

interface HeadsetStateListener {
    fun onHeadsetStateChanged()
    fun onHeadsetStateReset()
}
