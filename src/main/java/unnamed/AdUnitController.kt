/*
 * Runs the lifecycle of one ad unit: it asks the shared AdProvider for an ad, holds the container
 * that is shown, sends impression, click and UII signals, and refreshes the ad. A caller starts
 * with loadAd, which either reuses a valid ad, serves a queued one, or calls doInit on the
 * provider. The provider answers through onContainerReady or onRequestError, which lead to
 * notifyAdLoaded or notifyLoadFailed, and these publish results through the observables. The first
 * impression from handleGgImpression can start the countdown timer, and refreshAd then reloads
 * under AUTO or only notifies observers under MANUAL. The methods share the loading, adLoaded,
 * uiiOpen, timer and requestStartTime fields, and onDestroy resets them.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.signals.AdInvalidSignal
import com.greedygame.core.signals.ImpressionSignal
import com.greedygame.core.signals.UiiClickSignal
import com.greedygame.core.uii.GreedyGameActivity
import com.greedygame.core.adview.modals.UnitConfig
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.LinkedHashMap

/**
 * Implements every listener interface, so load, UII, lock, destroy and ad events all reach one
 * object; its fields are plain mutable state, and the only lock is the provider lock inside
 * loadAd.
 */
class AdUnitController(val unitConfig: UnitConfig) : AdLoadListener, UiiStateListener, AdLockListener,
    AdDestroyListener, AdEventListener {

    /**
     * Set from AdProvider.instance by registerWithProvider and cleared by onDestroy; loadAd
     * registers again when it finds this null.
     */
    var adProvider: AdProvider? = null

    /**
     * Created only by handleGgImpression while null; onDestroy cancels and nulls it, and
     * onAdUnlocked refreshes only while it is null.
     */
    var timer: AdTimer? = null

    /**
     * Guard against overlapping loads: loadAd returns at once while this is true.
     */
    var loading: Boolean = false
    var adLoaded: Boolean = false
    var uiiOpen: Boolean = false
    /**
     * onPartnerImpression sets this to true when the partner impression arrives while the UII is
     * closed.
     */
    var impressionDeferred: Boolean = false
    /**
     * AUTO reloads inside refreshAd; MANUAL only publishes a ManualRefreshEvent, makes
     * isCurrentAdValid reject ads older than 60 s, and passes true to doInit.
     */
    var refreshPolicy: RefreshPolicy = RefreshPolicy.AUTO

    /**
     * Holds the container on show; notifyAdLoaded and cancelLoad republish it without changing its
     * value.
     */
    var containerObservable = ObservableValue<AdContainer?>()
    var errorObservable = ObservableValue<AdRequestError?>()
    var destroyObservable = ObservableValue<AdDestroyEvent?>()
    var refreshObservable = ObservableValue<ManualRefreshEvent?>()
    var uiiStateObservable = ObservableValue<UiiState?>()
    var adStateObservable = ObservableValue<AdState?>()
    /**
     * Carries no value and is only notified when loadAd starts.
     */
    val loadingObservable = ObservableValue<Any>()

    /**
     * Stays -1 until loadAd stamps it; onContainerReady and handleGgImpression subtract it from
     * the current time.
     */
    var requestStartTime: Long = -1

    init {
        // Registering here gives each new controller a queue and a map entry for its unit before
        // the first loadAd.
        GreedyGameAds.addDestroyListener(this)
        registerWithProvider()
    }

    /**
     * Success path from the provider: links the container back to this controller, records the
     * time since requestStartTime, then publishes through notifyAdLoaded.
     */
    override fun onContainerReady(adContainer: AdContainer) {
        adContainer.controller = this
        containerObservable.set(adContainer)

        // Example: request at 1000 ms and ready at 1450 ms gives 450, which goes to
        // unitConfig.b().n; a difference of zero or less is not recorded.
        val rt = System.currentTimeMillis() - requestStartTime
        if (rt > 0) {
            unitConfig.b().n(rt)
        }
        notifyAdLoaded()
    }

    override fun onRequestError(adRequestError: AdRequestError) {
        notifyLoadFailed(adRequestError)
    }

    /**
     * The flag comes from onPartnerClick; both calls are skipped when no container is shown.
     */
    fun handleClick(shouldIgnoreExternalEngagement: Boolean) {
        AppLogger.debug("AdUnitController", "Click Fired for ${containerObservable.get()?.ad?.p()}")
        containerObservable.get()?.ad?.b(shouldIgnoreExternalEngagement, requestStartTime)
        containerObservable.get()?.ad?.e()
    }

    override fun onPartnerImpression() {
        AppLogger.debug("AdUnitController", "Partner Impression Fired for ${containerObservable.get()?.ad?.p()} " +
                "for ${unitConfig.c()}")
        // True when the partner counts an impression while the UII is closed, and false while it
        // is open.
        impressionDeferred = !uiiOpen

        // partnerImpressionSent lets the signal fire at most once per container, and it is set
        // before sending, so a repeat callback is ignored.
        if (containerObservable.get() != null && containerObservable.get()?.partnerImpressionSent == false) {
            containerObservable.get()?.partnerImpressionSent = true

            if (currentContainer() == null) {
                AppLogger.debug("AdUnitController", "Session Id is null. Not sending signal. " +
                        "Signal to be sent from mediation base")
            } else {
                // Missing values go out as the literal string null.
                val signal = ImpressionSignal(
                    adId = containerObservable.get()?.ad?.p() ?: "null",
                    impType = "partner_imp",
                    campaignId = containerObservable.get()?.ad?.g() ?: "null",
                    partnerName = containerObservable.get()?.ad?.l()?.e()
                )
                ImpressionSignalSender(signal, null).send()
            }
        }
        // IMPRESSION is published on every call, including repeats that sent no signal.
        adStateObservable.set(AdState.IMPRESSION)
        adStateObservable.notifyObservers()
    }


    /**
     * OPEN is published before uiiOpen changes, so observers still see the old uiiOpen; a uii_open
     * impression signal follows.
     */
    override fun onUiiOpen() {
        uiiStateObservable.set(UiiState.OPEN)
        uiiStateObservable.notifyObservers()
        uiiOpen = true
        val adId = containerObservable.get()?.ad?.p() ?: "null"
        val campId = containerObservable.get()?.ad?.g() ?: "null"
        val signal = ImpressionSignal(
            adId = adId,
            impType = "uii_open",
            campaignId = campId
        )
        UiiOpenSignalSender(signal, null).send()
    }

    /**
     * Same order as onUiiOpen: CLOSE is published first, then uiiOpen is cleared and a uii_close
     * click signal is sent.
     */
    override fun onUiiClose() {
        uiiStateObservable.set(UiiState.CLOSE)
        uiiStateObservable.notifyObservers()
        uiiOpen = false
        val adId = containerObservable.get()?.ad?.p() ?: "null"
        val campId = containerObservable.get()?.ad?.g() ?: "null"
        val signal = UiiClickSignal(
            adId = adId,
            clickType = "uii_close",
            campId = campId
        )
        UiiCloseSignalSender(signal, null).send()
    }

    /**
     * Records the first own impression for the current container and may start the refresh
     * countdown; later calls can only resume the timer. With no container the else branch runs,
     * because null == false is false.
     */
    fun handleGgImpression(shouldStartTimer: Boolean) {
        if (currentContainer()?.ggImpressionSent == false) {
            AppLogger.debug("AdUnitController", "GG Impression Fired for ${currentContainer()?.ad?.p()} " +
                    "for ${unitConfig.c()}")

            // The time from request to impression is stored on unitConfig.b() before the signal
            // takes that same object as its measurements.
            unitConfig.b().m(System.currentTimeMillis() - requestStartTime)

            val adId = containerObservable.get()?.ad?.p() ?: "null"
            val campId = containerObservable.get()?.ad?.g() ?: "null"
            val measurements = unitConfig.b()
            val signal = ImpressionSignal(
                adId = adId,
                campaignId = campId,
                measurements = measurements
            )
            ImpressionSignalSender(signal, null).send()

            // Each value from ad.j() gets its own TrackingUrlSender with a new empty map.
            currentContainer()?.let { container ->
                container.ad?.j()?.forEach {
                    TrackingUrlSender(it, LinkedHashMap()).send()
                }
            }

            // The flag is set only after all sends, and it keeps this branch to one run per
            // container.
            currentContainer()?.ggImpressionSent = true

            // The timer is created once per controller; later ads only resume it until onDestroy
            // nulls it.
            if (shouldStartTimer && timer == null) {
                AppLogger.debug("AdUnitController", "Starting timer for ${currentContainer()?.ad?.p()} ")
                val timeFac = currentContainer()?.ad?.o() ?: 60000L
                //Ad will refresh only if 30 sec have passed
                val timerDuration = 30 * 1000L
                // The interval is never below 30 s: ad.o() of 45000 gives 45000, 10000 gives
                // 30000, and a missing container or value gives 60000.
                val interval = Math.max(timerDuration, timeFac)
                timer = CountdownTimer(this, interval, 1000L).start()
            }
        } else {
            AppLogger.debug("AdUnitController", "GG Impression already recorded for " +
                    "${currentContainer()?.ad?.p()} for ${unitConfig.c()}")

            // Only resumes an existing timer; no timer is created here.
            if (shouldStartTimer && adLoaded) {
                timer?.resume()
            }
        }
    }

    /**
     * Opens the engagement for the current ad. Interstitial mode always launches
     * GreedyGameActivity; otherwise the buy type and partner name choose between an external URL,
     * the activity, or only a log line.
     */
    fun showUii(isInterstitialMode: Boolean) {
        val container = currentContainer()
        val engine = GreedyGameAds.INSTANCE?.o()?.o()

        // Both the container and the engine reached through GreedyGameAds.INSTANCE must exist, or
        // nothing happens.
        if (container == null || engine == null) return

        AppLogger.debug("UiiMngr", "ShowUII Called for ${unitConfig.c()}")

        // Below API 17 only an error is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AppLogger.error("UiiMngr",
                    "FloatUnitLayout cannot be initialized in an unsupported SDK version")
        } else {
            if (container.clickable) {
                // The receiver is stored on the engine and registered for the local uii-close
                // broadcast before any screen opens, so it is in place when a close is broadcast.
                val closeReceiver = UiiCloseReceiver(this)
                engine.closeReceiver = closeReceiver
                val context = engine.context
                LocalBroadcastManager.getInstance(context).registerReceiver(closeReceiver, IntentFilter("uii-close"))


                if (isInterstitialMode) {
                    val i = Intent(context, GreedyGameActivity::class.java)
                    val b = Bundle()
                    b.putParcelable("unit_confid", unitConfig)
                    b.putBoolean("mode_interstitial", true)
                    i.putExtra("bundle", b)
                    // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                    // context that is not an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(i)
                    // onUiiOpen runs right after startActivity and does not wait for the activity
                    // to appear.
                    onUiiOpen()
                } else {
                    val buyType = container.ad.l()?.c()
                    val partnerName = container.ad.l()?.e()

                    // The choice rests on buyType.ordinal, so it follows the declaration order of
                    // that enum: 0 gives S2S or S2S_INTERSTITIAL, 1 maps by partner name (for
                    // example "fan" gives FACEBOOK), 2 gives BRAND, and 3 or a null value gives
                    // ERROR.
                    val engagementType: EngagementType = if (buyType != null && partnerName != null) {
                        when (buyType.ordinal) {
                            0 -> {
                                if (partnerName == PartnerName.S2S_INTERSTITIAL.value) {
                                    EngagementType.S2S_INTERSTITIAL
                                } else {
                                    EngagementType.S2S
                                }
                            }
                            1 -> {
                                when {
                                    partnerName == "admob" -> EngagementType.ADMOB
                                    partnerName == "fan" -> EngagementType.FACEBOOK
                                    partnerName == "mopub" -> EngagementType.MOPUB
                                    partnerName == "admob_banner" -> EngagementType.ADMOB_BANNER
                                    partnerName == PartnerName.ADMOB_INTERSTITIAL.value -> EngagementType.ADMOB_INTERSTITIAL
                                    else -> EngagementType.ERROR
                                }
                            }
                            2 -> EngagementType.BRAND
                            3 -> EngagementType.ERROR
                            else -> throw NoWhenBranchMatchedException()
                        }
                    } else {
                        EngagementType.ERROR
                    }

                    // Only S2S and the four activity types act; ADMOB, FACEBOOK, MOPUB and ERROR
                    // reach the log branch.
                    when (engagementType) {
                        EngagementType.S2S -> {
                            // S2S needs an engagement URL; a null or empty one only logs.
                            val engagementUrl = container.ad.n()
                            if (!engagementUrl.isNullOrEmpty()) {
                                // If ad.i() is true, or the orientation from ad.f for this unit
                                // has b() true, the URL opens externally and is reported as
                                // EXTERNAL; otherwise the activity opens and the engagement is
                                // reported as UII.
                                if (container.ad.i()) {
                                    engine.reportEngagement(container, unitConfig, EventScope.UNIT, EngagementAction.EXTERNAL)
                                    ExternalUrlOpener.open(context, engagementUrl)
                                } else {
                                    val unitOrientation = container.ad.f(unitConfig.c())
                                    if (unitOrientation != null && unitOrientation.b()) {
                                        engine.reportEngagement(container, unitConfig, EventScope.UNIT, EngagementAction.EXTERNAL)
                                        ExternalUrlOpener.open(context, engagementUrl)
                                    } else {
                                        val i = Intent(context, GreedyGameActivity::class.java)
                                        val b = Bundle()
                                        b.putParcelable("unit_confid", unitConfig)
                                        i.putExtra("bundle", b)
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(i)
                                        onUiiOpen()
                                        engine.reportEngagement(container, unitConfig, EventScope.UNIT, EngagementAction.UII)
                                    }
                                }
                            } else {
                                AppLogger.debug("UiiMngr", "[ERROR] Engagement url not available")
                            }
                        }
                        EngagementType.S2S_INTERSTITIAL, EngagementType.BRAND,
                        EngagementType.ADMOB_BANNER, EngagementType.ADMOB_INTERSTITIAL -> {
                            val i = Intent(context, GreedyGameActivity::class.java)
                            val b = Bundle()
                            b.putParcelable("unit_confid", unitConfig)
                            i.putExtra("bundle", b)
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(i)
                            onUiiOpen()
                            engine.reportEngagement(container, unitConfig, EventScope.UNIT, EngagementAction.UII)
                        }
                        else -> {
                            // No matched Engagement. Log unmapped error type.
                            AppLogger.debug("UiiMngr", "No matched engagement for the Campaign")
                        }
                    }
                }
            } else {
                AppLogger.debug("UiiMngr", "Ad not a clickable unit")
            }
        }
    }

    /**
     * putIfAbsent keeps an existing queue of ads and the first controller registered for a unit
     * id; the WeakReference keeps the map from holding this controller alive.
     */
    fun registerWithProvider() {
        adProvider = AdProvider.instance
        adProvider?.let { p ->
            p.adQueues.putIfAbsent(unitConfig.c(), ArrayDeque())
            p.controllers.putIfAbsent(unitConfig.c(), WeakReference(this))
        }
    }

    fun currentContainer(): AdContainer? = containerObservable.get()

    /**
     * True when a container is loaded and, under MANUAL, was loaded no more than 60 s ago; AUTO
     * ignores its age. Example: MANUAL with loadedAt 70 s ago gives false, so loadAd requests a
     * new ad.
     */
    fun isCurrentAdValid(): Boolean {
        return currentContainer() != null && (currentContainer()?.adLoaded == true) &&
                (currentContainer()?.let { c ->
                    val curr = System.currentTimeMillis()
                    val creation = c.loadedAt
                    val elapsed = curr - creation
                    elapsed <= 60000L || refreshPolicy != RefreshPolicy.MANUAL
                } ?: true)
    }

    /**
     * Clears loading and republishes the current container even when it is reused, so observers
     * run again with the same value.
     */
    fun notifyAdLoaded() {
        AppLogger.debug("AdUnitController", "Ad Loaded Succesfully ${unitConfig.c()}")
        loading = false
        adLoaded = true
        containerObservable.notifyObservers()
    }

    /**
     * The order matters: the duplicate guard, reuse of a valid ad, the connectivity check and the
     * unit id check all run before requestStartTime is stamped and the provider lock is taken.
     */
    fun loadAd() {
        // Loading is reset to false by notifyAdLoaded, notifyLoadFailed and onDestroy, and by the
        // early returns below that find no context or provider.
        if (loading) {
            AppLogger.debug("AdUnitController", "Already loading ad. Rejecting Request ${unitConfig.c()}")
            return
        }
        loading = true
        // Observers hear that a load started before any check can fail.
        loadingObservable.notifyObservers()

        if (adProvider == null) {
            registerWithProvider()
        }

        // A valid ad is republished without a request and without changing requestStartTime.
        if (isCurrentAdValid()) {
            AppLogger.debug("AdUnitController", "Current ad is valid for ${unitConfig.c()}")
            notifyAdLoaded()
            return
        }

        val context = GreedyGameAds.INSTANCE?.o()?.c()
        // With no internet the load fails here unless the unit has queued ads, which the fallback
        // further down serves without a network request.
        context?.let { ctx ->
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val isConnected = cm.activeNetworkInfo?.isConnected ?: false
            if (!isConnected && adProvider?.adQueues?.get(unitConfig.c()).isNullOrEmpty()) {
                notifyLoadFailed(AdRequestError.NO_INTERNET)
                return
            }
        }

        if (unitConfig.c().isEmpty()) {
            notifyLoadFailed(AdRequestError.EMPTY_UNIT_ID)
            return
        }

        // From here on the old ad counts as not loaded until a result arrives.
        adLoaded = false
        // Without an app context no request is issued
        if (context == null) {
            loading = false
            return
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val isConnected = cm.activeNetworkInfo?.isConnected ?: false
        if (!isConnected) {
            adProvider?.let {
                if (it.adQueues[unitConfig.c()].isNullOrEmpty()) {
                    notifyLoadFailed(AdRequestError.NO_INTERNET)
                    return
                }
            }
        }

        // Stamped right before the provider work, so the timings in onContainerReady and
        // handleGgImpression measure this request.
        requestStartTime = System.currentTimeMillis()
        loading = true
        // Without a provider, loading is cleared and no callback or observer fires.
        val provider = adProvider ?: run {
            loading = false
            return
        }
        // The !! throws if the GreedyGameAds instance or its o() is null here.
        val appConfig = GreedyGameAds.INSTANCE?.o()!!
        val policy = refreshPolicy
        // Two loadAd calls that share this provider run this block one at a time.
        synchronized(provider) {
            // The mediation base of the ad the provider holds for this unit is destroyed and
            // removed before the next ad is chosen.
            val currentAdId = provider.currentAds[unitConfig.c()]?.ad?.p()
            if (currentAdId != null) {
                val mediationBase = provider.mediationBases[currentAdId]
                if (mediationBase != null) {
                    mediationBase.destroy()
                    try {
                        provider.mediationBases.remove(currentAdId)
                    } catch (e: NullPointerException) {
                        AppLogger.debug("AdProvider", "NPE while removing mediation base from registry")
                    }
                    AppLogger.debug("AdProvider", "Current Ad for ${unitConfig.c()} is now destroyed")
                } else {
                    AppLogger.debug("AdProvider", "Current Ad for ${unitConfig.c()} is null")
                }
            }

            // The removed ad goes to doInit as the previous ad, or null when none was held.
            val previousAd: AdContainer? = try {
                provider.currentAds.remove(unitConfig.c())
            } catch (e: NullPointerException) {
                AppLogger.debug("AdProvider",
                        "Could not remove current ad for ${unitConfig.c()} while destroying current ad")
                null
            }

            // Queued ads are served first; a missing or empty queue goes straight to doInit.
            if (provider.adQueues.containsKey(unitConfig.c()) &&
                    provider.adQueues[unitConfig.c()]?.peek() != null) {
                // Skip expired ads in the queue until a valid one is found or the queue runs empty
                var expired = true
                // Each pass polls one ad. An expired one is reported and dropped, a live one is
                // issued through issueSuccess and ends the loop, and an empty queue falls back to
                // doInit. Example: loadedAt 0 and ttl 60000 is expired at 60001 but not at 60000.
                while (expired) {
                    val next = provider.adQueues[unitConfig.c()]?.poll()
                    if (next == null) {
                        AppLogger.debug("AdProvider", "Empty Ad Queue for unit ${unitConfig.c()}. Doing Init")
                        provider.doInit(previousAd, appConfig, unitConfig, this, policy == RefreshPolicy.MANUAL)
                        break
                    }
                    expired = System.currentTimeMillis() > next.loadedAt + next.ttl
                    if (expired) {
                        AppLogger.debug("AdProvider",
                                "AdExpired ${next.ad.p()} for Unit ${unitConfig.c()}. Moving to next Ad")
                        val signal = AdInvalidSignal(
                            adId = next.ad.p() ?: "",
                            campaignId = next.ad.g() ?: "",
                            reason = "Ad Expired"
                        )
                        AdInvalidSignalSender(signal, null).send()
                    } else {
                        AppLogger.debug("AdProvider", "Ad Found  ${next.ad.p()}. Issuing success callback")
                        provider.issueSuccess(next, unitConfig.c())
                    }
                }
            } else {
                AppLogger.debug("AdProvider", "First Init Request ${unitConfig.c()}. Doing Init")
                provider.doInit(previousAd, appConfig, unitConfig, this, policy == RefreshPolicy.MANUAL)
            }
        }
    }

    /**
     * Acts only when no load is running: it republishes the current container and leaves loading
     * false.
     */
    fun cancelLoad() {
        if (loading) {
            AppLogger.debug("AdUnitController", "Already Loading Ad. Rejecting loading current Ad" +
                    " ${unitConfig.c()}")
            return
        }
        containerObservable.notifyObservers()
        loading = false
    }

    /**
     * Returns unless a container exists and its destroyed flag reads false; otherwise it clears
     * that container's link to this controller.
     */
    fun refreshAd() {
        if (currentContainer()?.destroyed?.get() != false) {
            return
        }
        currentContainer()?.controller = null
        when (refreshPolicy) {
            RefreshPolicy.AUTO -> {
                // Clearing adLoaded makes isCurrentAdValid fail, so the loadAd call fetches a new
                // ad.
                currentContainer()?.adLoaded = false
                AppLogger.debug("AdUnitController", "Loading ad on Refresh")
                loadAd()
            }
            RefreshPolicy.MANUAL -> {
                currentContainer()?.adLoaded = false
                // MANUAL leaves the reload to observers of refreshObservable.
                refreshObservable.set(ManualRefreshEvent(true))
                refreshObservable.notifyObservers()
                AppLogger.debug("AdUnitController", "Ready for Manual Refresh. Notifying Observers")
            }
        }
    }

    /**
     * Runs the UII close path, publishes CLOSED, and refreshes at once under AUTO.
     */
    override fun onAdClosed() {
        onUiiClose()
        adStateObservable.set(AdState.CLOSED)
        adStateObservable.notifyObservers()

        if (refreshPolicy == RefreshPolicy.AUTO) {
            refreshAd()
        }
    }

    override fun onAdOpened() {
        onUiiOpen()
        adStateObservable.set(AdState.OPENED)
        adStateObservable.notifyObservers()
    }

    /**
     * Reached through the destroy listener added in init. After this, loadAd registers with the
     * provider again.
     */
    override fun onDestroy() {
        timer?.cancel()
        timer = null
        containerObservable.set(null)
        adProvider = null
        loading = false
        destroyObservable.set(AdDestroyEvent())
        destroyObservable.notifyObservers()
        // The event is reset to null after notifying, so later readers find no old event.
        destroyObservable.set(null)
    }

    /**
     * The flag for handleClick is true for ADMOB_INTERSTITIAL, true for ADMOB and ADMOB_BANNER
     * once their partner impression was sent, and false for any other partner.
     */
    override fun onPartnerClick() {
        adStateObservable.set(AdState.CLICKED)
        adStateObservable.notifyObservers()

        val partnerName = currentContainer()?.ad?.l()?.e()

        val shouldIgnore: Boolean
        shouldIgnore = if (partnerName == PartnerName.ADMOB_INTERSTITIAL.value) {
            true
        } else if (partnerName == PartnerName.ADMOB.value || partnerName == PartnerName.ADMOB_BANNER.value) {
            currentContainer()?.partnerImpressionSent == true
        } else {
            false
        }
        handleClick(shouldIgnore)
    }

    /**
     * Refreshes on unlock only while no countdown timer exists.
     */
    override fun onAdUnlocked() {
        AppLogger.debug("AdUnitController", "Ad UnLocked ${currentContainer()?.ad?.p()}")
        if (timer == null) {
            refreshAd()
        }
    }

    override fun onAdLocked() {
        AppLogger.debug("AdUnitController", "Ad Locked ${currentContainer()?.ad?.p()}")
    }

    /**
     * Both flags are cleared before observers run, so an observer that calls loadAd again gets
     * past the loading guard.
     */
    fun notifyLoadFailed(e: AdRequestError) {
        AppLogger.debug("AdUnitController", "Ad Loading failed ${unitConfig.c()}")
        loading = false
        adLoaded = false
        errorObservable.set(e)
        errorObservable.notifyObservers()
    }

    companion object
}
