// A plain stand-in for the ad service's client: no real ad network is reached.
package com.greedygame.core

import android.content.BroadcastReceiver
import android.content.Context
import com.greedygame.core.adview.modals.Ad
import com.greedygame.core.adview.modals.BuyType
import com.greedygame.core.adview.modals.Partner
import unnamed.AdContainer
import unnamed.AdDestroyListener
import unnamed.EngagementAction
import unnamed.EventScope
import com.greedygame.core.adview.modals.UnitConfig

class GreedyGameAds private constructor(private val appConfig: AppConfig) {
    fun o(): AppConfig = appConfig

    companion object {
        @JvmField
        var INSTANCE: GreedyGameAds? = null
        private val destroyListeners = mutableListOf<AdDestroyListener>()

        @JvmStatic
        fun start(context: Context) {
            if (INSTANCE == null) INSTANCE = GreedyGameAds(AppConfig(context.applicationContext))
        }

        @JvmStatic
        fun addDestroyListener(listener: AdDestroyListener) {
            destroyListeners.add(listener)
        }

        @JvmStatic
        fun destroy() {
            destroyListeners.toList().forEach { it.onDestroy() }
            destroyListeners.clear()
            INSTANCE = null
        }
    }
}

class AppConfig(private val context: Context) {
    private val engine = Engine(context)
    fun c(): Context = context
    fun o(): Engine = engine
}

class Engine(val context: Context) {
    var closeReceiver: BroadcastReceiver? = null

    fun reportEngagement(container: AdContainer, unitConfig: UnitConfig, scope: EventScope, action: EngagementAction) {
        AdService.engagements.add(listOf(container.ad.p(), unitConfig.c(), scope, action))
    }
}

/** The ad service: answers each request with fresh plain S2S interstitial ads, and records what it is sent. */
object AdService {
    private var lastId = 0
    val requests = mutableListOf<String>()
    val signals = mutableListOf<Any>()
    val engagements = mutableListOf<List<Any?>>()

    @Synchronized
    fun request(unitId: String, previousAdId: String?, manual: Boolean): List<Ad> {
        requests.add("$unitId after $previousAdId manual=$manual")
        return List(2) {
            val id = "ad-${++lastId}"
            Ad(id, "camp-$unitId", unitId, Partner(BuyType.S2S, "s2s_interstitial"), ttl = 3_600_000L)
        }
    }
}
