package unnamed

import com.greedygame.core.adview.modals.Ad
import java.util.concurrent.atomic.AtomicBoolean

/** One ad as the ad service issued it, with its unit's bookkeeping. */
class AdContainer(
    val ad: Ad,
    val loadedAt: Long = System.currentTimeMillis(),
    val ttl: Long = ad.ttl,
    val clickable: Boolean = ad.clickable
) {
    var controller: AdUnitController? = null
    /**
     * A new container counts as loaded.
     */
    var adLoaded = true
    /**
     * Set by MediationBase.destroy; atomic so the flag is seen across threads.
     */
    val destroyed = AtomicBoolean(false)
    var partnerImpressionSent = false
    var ggImpressionSent = false
}

/** Holds an issued container; destroying it marks the container destroyed. */
class MediationBase(val container: AdContainer) {
    fun destroy() {
        container.destroyed.set(true)
    }
}
