package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Takes the UII screen's "uii-close" broadcast once and closes the listener's ad. */
class UiiCloseReceiver(private val listener: AdEventListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "uii-close") {
            // Unregisters before closing so a repeated broadcast can't close the ad twice.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
            listener.onAdClosed()
        }
    }
}
