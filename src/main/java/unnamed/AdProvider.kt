/*
 * Requests a unit's ads from the ad service, queues every returned ad and issues the first one.
 * doInit fills the queue and calls issueSuccess, which records the current ad, keys a
 * MediationBase by the ad's p() value and notifies the unit's controller if one is still
 * registered. State lives in maps keyed by unit ID or p(), reached through the companion instance.
 */
package unnamed

import com.greedygame.core.AdService
import com.greedygame.core.AppConfig
import com.greedygame.core.adview.modals.UnitConfig
import java.lang.ref.WeakReference
import java.util.ArrayDeque

/** Requests ads from the ad service, queues them per unit and issues them to the unit's controller. */
class AdProvider {
    val adQueues = HashMap<String, ArrayDeque<AdContainer>>()
    val controllers = HashMap<String, WeakReference<AdUnitController>>()
    val currentAds = HashMap<String, AdContainer>()
    val mediationBases = HashMap<String, MediationBase>()

    fun doInit(previousAd: AdContainer?, appConfig: AppConfig, unitConfig: UnitConfig,
               listener: AdLoadListener, manual: Boolean) {
        val unitId = unitConfig.c()
        val ads = AdService.request(unitId, previousAd?.ad?.p(), manual)
        // An empty answer reports NO_FILL and leaves the queue as it was.
        if (ads.isEmpty()) {
            listener.onRequestError(AdRequestError.NO_FILL)
            return
        }
        val queue = adQueues.getOrPut(unitId) { ArrayDeque() }
        ads.forEach { queue.add(AdContainer(it)) }
        // poll() takes the oldest queued ad, so ads left from an earlier request go out before new
        // ones; the queue just gained at least one.
        issueSuccess(queue.poll()!!, unitId)
    }

    fun issueSuccess(container: AdContainer, unitId: String) {
        currentAds[unitId] = container
        container.ad.p()?.let { mediationBases[it] = MediationBase(container) }
        controllers[unitId]?.get()?.onContainerReady(container)
    }

    companion object {
        val instance = AdProvider()
    }
}
