// A plain stand-in for the ad service's client models.
package com.greedygame.core.adview.modals

import android.os.Parcel
import android.os.Parcelable

class UnitConfig(private val unitId: String) : Parcelable {
    private val measurements = Measurements()

    fun c(): String = unitId
    fun b(): Measurements = measurements

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(unitId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UnitConfig> {
            override fun createFromParcel(source: Parcel) = UnitConfig(source.readString() ?: "")
            override fun newArray(size: Int) = arrayOfNulls<UnitConfig>(size)
        }
    }
}

/** Load and impression times of a unit, in millis after its request. */
class Measurements {
    var loadMillis = -1L
    var impressionMillis = -1L
    fun n(millis: Long) { loadMillis = millis }
    fun m(millis: Long) { impressionMillis = millis }
}

enum class BuyType { S2S, PARTNER, BRAND, NONE }

class Partner(private val buyType: BuyType, private val name: String?) {
    fun c(): BuyType = buyType
    fun e(): String? = name
}

class UnitSetting(private val openExternal: Boolean) {
    fun b(): Boolean = openExternal
}

class Ad(
    private val id: String?,
    private val campaignId: String?,
    val unitId: String,
    private val partner: Partner?,
    val ttl: Long,
    val clickable: Boolean = true,
    private val trackingUrls: List<String> = emptyList(),
    private val refreshMillis: Long? = null,
    private val engagementUrl: String? = null,
    private val openExternal: Boolean = false,
    private val unitSettings: Map<String, UnitSetting> = emptyMap()
) {
    var clicks = 0
    var clickIgnoredExternal: Boolean? = null

    fun p() = id
    fun g() = campaignId
    fun l() = partner
    fun j() = trackingUrls
    fun o() = refreshMillis
    fun n() = engagementUrl
    fun i() = openExternal
    fun f(unitId: String) = unitSettings[unitId]

    fun b(ignoreExternal: Boolean, requestStartTime: Long) {
        clickIgnoredExternal = ignoreExternal
    }

    fun e() {
        clicks++
    }
}
