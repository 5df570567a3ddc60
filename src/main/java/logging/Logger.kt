/*
 * Writes each message to Android's debug log under the given tag.
 */
package logging

import android.util.Log

object Logger {
    fun logOnly(tag: String, message: String) {
        Log.d(tag, message)
    }
}
