package listeners

/**
 * Told by ForegroundService when the headphone/speaker mode changes.
 */
interface VolumeListener {
    fun onHeadphoneMode()
    fun onSpeakerMode()
    fun onModeChanged()
}
