package helpers

import base.BaseActivity

/**
 * Whether the app went to the background on its own, as opposed to while a screen, settings page
 * or permission prompt it opened for a result was in front.
 */
object AppStateTracker {
    var movedToBackground = false
        private set

    fun isActive(): Boolean = BaseActivity.openedForResult

    fun setMovedToBackground(moved: Boolean) {
        movedToBackground = moved
    }
}
