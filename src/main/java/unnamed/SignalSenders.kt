package unnamed

import com.greedygame.core.AdService
import java.net.HttpURLConnection
import java.net.URL

/** Hands a signal to the ad service, then tells the optional listener. */
open class SignalSender(private val signal: Any, private val listener: ((Any) -> Unit)?) {
    fun send() {
        // The signal is queued before the listener runs, so the listener sees it already added.
        AdService.signals.add(signal)
        listener?.invoke(signal)
    }
}

/**
 * These subclasses only name the kind of signal; sending is the same for all.
 */
class ImpressionSignalSender(signal: Any, listener: ((Any) -> Unit)?) : SignalSender(signal, listener)

class UiiOpenSignalSender(signal: Any, listener: ((Any) -> Unit)?) : SignalSender(signal, listener)

class UiiCloseSignalSender(signal: Any, listener: ((Any) -> Unit)?) : SignalSender(signal, listener)

class AdInvalidSignalSender(signal: Any, listener: ((Any) -> Unit)?) : SignalSender(signal, listener)

/** Fires a tracking URL as an HTTP GET with the given headers, off the main thread. */
class TrackingUrlSender(private val url: String, private val headers: Map<String, String>) {
    fun send() {
        // A new thread per send; nothing waits for it or retries on failure.
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // Reading responseCode is what actually sends the GET.
                AppLogger.debug("TrackingUrlSender", "$url answered ${connection.responseCode}")
                connection.disconnect()
            } catch (e: Exception) {
                // Failures are only logged.
                AppLogger.error("TrackingUrlSender", "$url failed: $e")
            }
        }.start()
    }
}
