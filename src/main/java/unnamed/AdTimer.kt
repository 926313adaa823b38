/*
 * Defines a cancellable, resumable timer. CountdownTimer counts down the remaining time, calls
 * refreshAd at the end and then rearms with the full duration for the next start.
 */
package unnamed

import android.os.CountDownTimer

interface AdTimer {
    fun cancel()
    fun resume()
}

/** Counts down on the caller's looper and refreshes the controller's ad at the end. */
class CountdownTimer(private val controller: AdUnitController, private val millis: Long,
                     private val tickMillis: Long) : AdTimer {
    private var left = millis
    private var running: CountDownTimer? = null

    fun start(): CountdownTimer {
        running = object : CountDownTimer(left, tickMillis) {
            override fun onTick(millisUntilFinished: Long) {
                left = millisUntilFinished
            }

            override fun onFinish() {
                running = null
                left = millis
                controller.refreshAd()
            }
        }.start()
        return this
    }

    override fun cancel() {
        running?.cancel()
        running = null
    }

    /**
     * Restarts from the remaining time saved by onTick, so cancel then resume continues where it
     * stopped; if the timer is still running, nothing happens.
     */
    override fun resume() {
        if (running == null) start()
    }
}
