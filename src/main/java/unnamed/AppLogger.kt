/*
 * Forwards debug and error messages to Android's Log under the given tag.
 */
package unnamed

import android.util.Log

object AppLogger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
