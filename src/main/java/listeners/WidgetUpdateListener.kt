package listeners

/**
 * Told by ForegroundService after the notification and widget were redrawn.
 */
interface WidgetUpdateListener {
    fun refreshMicState()
}
