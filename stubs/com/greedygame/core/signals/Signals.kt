// A plain stand-in for the ad service's client signals.
package com.greedygame.core.signals

import com.greedygame.core.adview.modals.Measurements

data class ImpressionSignal(
    val adId: String,
    val impType: String = "gg_imp",
    val campaignId: String,
    val partnerName: String? = null,
    val measurements: Measurements? = null
)

data class AdInvalidSignal(val adId: String, val campaignId: String, val reason: String)

data class UiiClickSignal(val adId: String, val clickType: String, val campId: String)
