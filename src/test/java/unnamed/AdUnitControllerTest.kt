/*
 * Robolectric tests drive AdUnitController and AdsManager against stubbed ad-service client
 * classes. They check results through the controller's observables and through the requests,
 * signals and engagements that the stub AdService records. Each test starts from setUp, which
 * clears the shared singletons and then creates a new client instance. The helpers build a loaded
 * controller for a unit, push a hand-made ad through the shared AdProvider as if a request had
 * returned it, advance the paused main looper's clock, and pop the activities the app started.
 * Timer checks rely on that looper clock, not on real time.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.fenvolin.deletephoto.ExitActivity
import com.fenvolin.deletephoto.SkipActivity
import com.fenvolin.deletephoto.TD_Start_Activity
import com.greedygame.core.AdService
import com.greedygame.core.GreedyGameAds
import com.greedygame.core.adview.modals.Ad
import com.greedygame.core.adview.modals.BuyType
import com.greedygame.core.adview.modals.Partner
import com.greedygame.core.adview.modals.UnitConfig
import com.greedygame.core.adview.modals.UnitSetting
import com.greedygame.core.signals.AdInvalidSignal
import com.greedygame.core.signals.ImpressionSignal
import com.greedygame.core.signals.UiiClickSignal
import com.greedygame.core.uii.GreedyGameActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdUnitControllerTest {
    /**
     * Robolectric application, used for system services and to capture the activities started from
     * it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fresh.app only empties this singleton's maps and does not replace it, so the reference taken
     * at construction stays the one controllers use.
     */
    private val provider = AdProvider.instance

    @Before
    fun setUp() {
        // Fresh.app must come first: its destroy nulls GreedyGameAds.INSTANCE, and start only
        // creates a client while that is null, so each test gets a new client with its own Engine.
        Fresh.app()
        GreedyGameAds.start(app)
    }

    /**
     * Unit id defaults to "unit". The stub AdService answers each request with two ads, which is
     * why the first test expects one ad shown and one left queued.
     */
    private fun loaded(unit: String = "unit") = AdUnitController(UnitConfig(unit)).apply { loadAd() }

    /**
     * Builds an ad for the controller's unit with fixed ids "custom"/"camp", a 60 s ttl and a
     * per-unit UnitSetting carrying the external flag. It then feeds the ad to the provider's
     * issueSuccess as though a request had returned it, and returns the container so tests can
     * compare it with what the controller shows.
     */
    private fun issue(controller: AdUnitController, partner: Partner?, url: String? = null, external: Boolean = false,
                      setting: Boolean = false, refresh: Long? = null, tracking: List<String> = emptyList()): AdContainer {
        val unit = controller.unitConfig.c()
        val ad = Ad("custom", "camp", unit, partner, 60_000L, true, tracking, refresh, url, external,
            mapOf(unit to UnitSetting(setting)))
        return AdContainer(ad).also { provider.issueSuccess(it, unit) }
    }

    /**
     * Advances the paused main looper's clock, running every posted callback that falls due, such
     * as refresh timers.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each call consumes one started intent, and returns null once none are left.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The first load should bind the shown container to its controller and keep the second ad
     * queued. A refresh should then serve that queued ad with no new request.
     */
    @Test
    fun loadReachesTheAdServiceAndQueuesTheSecondAd() {
        val controller = loaded()
        val first = controller.containerObservable.get()!!
        assertTrue(controller.adLoaded)
        assertEquals("unit", first.ad.unitId)
        assertSame(controller, first.controller)
        assertEquals(1, provider.adQueues["unit"]!!.size)

        controller.refreshAd()
        val second = controller.containerObservable.get()!!
        assertNotSame(first, second)
        assertEquals(1, AdService.requests.size)
        assertTrue(first.destroyed.get())
        // Mediation bases are keyed by ad id, so the refresh is expected to drop the old ad's
        // entry and add the new one's.
        assertFalse(provider.mediationBases.containsKey(first.ad.p()))
        assertTrue(provider.mediationBases.containsKey(second.ad.p()))
    }

    @Test
    fun loadRules() {
        val controller = loaded()
        val current = controller.containerObservable.get()
        var notified = 0
        controller.containerObservable.addObserver { _, _ -> notified++ }
        // A second load on an already loaded controller is expected to re-notify observers with
        // the same container instead of requesting again.
        controller.loadAd()
        assertEquals(1, notified)
        assertSame(current, controller.containerObservable.get())
        assertEquals(1, AdService.requests.size)

        // While loading is set, refreshAd is expected to do nothing, so the notification count
        // stays at one.
        controller.loading = true
        controller.refreshAd()
        assertEquals(1, notified)

        val empty = AdUnitController(UnitConfig("")).apply { loadAd() }
        assertEquals(AdRequestError.EMPTY_UNIT_ID, empty.errorObservable.get())

        // With no active network, a new unit fails with NO_INTERNET and sends no request. The
        // already loaded controller can still refresh offline, because its next ad is already
        // queued.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val offline = loaded("offline")
        assertEquals(AdRequestError.NO_INTERNET, offline.errorObservable.get())
        assertEquals(1, AdService.requests.size)
        controller.loading = false
        controller.refreshAd()
        assertNotSame(current, controller.containerObservable.get())
        assertEquals(1, AdService.requests.size)

        // With no client instance, a load is expected not to start at all.
        GreedyGameAds.INSTANCE = null
        assertFalse(loaded("no-context").loading)
    }

    @Test
    fun expiredQueuedAdIsDroppedAndAnEmptyQueueRequestsAgain() {
        val controller = loaded()
        val queue = provider.adQueues["unit"]!!
        val valid = queue.peek()!!
        // The second argument dates the container 2000 ms in the past. Against its 1000 ms ttl the
        // ad is already stale, so the refresh must drop it with an "Ad Expired" signal and show
        // the valid ad behind it.
        queue.addFirst(AdContainer(Ad("old", "camp", "unit", null, 1000L), System.currentTimeMillis() - 2000L))
        controller.refreshAd()
        assertEquals(AdInvalidSignal("old", "camp", "Ad Expired"), AdService.signals.last())
        assertSame(valid, controller.containerObservable.get())

        // The queue is now empty, so this refresh is the one that makes the second request.
        controller.refreshAd()
        assertEquals(2, AdService.requests.size)
        assertTrue(controller.adLoaded)
    }

    @Test
    fun interstitialLoadsTheSecondaryWhenThePrimaryFailsAndCloses() {
        val manager = AdsManager.getInstance(app)
        // The primary unit id is empty and fails, so the manager is expected to fall back to the
        // "backup" unit and register a controller for it.
        manager.loadAd(null, "", "backup")
        val controller = provider.controllers["backup"]!!.get()!!
        assertTrue(controller.adLoaded)
        val shown = controller.containerObservable.get()!!
        var completed = 0
        // The callback counts completions, so the test can check that closing runs it exactly
        // once.
        manager.showInterstitial(null, { completed++ }, "", "backup")
        val intent = nextStarted()!!
        assertEquals(GreedyGameActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBundleExtra("bundle")!!.getBoolean("mode_interstitial"))
        assertEquals(UiiState.OPEN, controller.uiiStateObservable.get())
        assertEquals("uii_open", (AdService.signals.last() as ImpressionSignal).impType)

        // The stub activity's finish sends the "uii-close" local broadcast. Idling the looper
        // delivers it, which should close the UII, run the completion once, send a uii_close click
        // signal and load the next ad.
        Robolectric.buildActivity(GreedyGameActivity::class.java, intent).setup().get().finish()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, completed)
        assertEquals(UiiState.CLOSE, controller.uiiStateObservable.get())
        assertEquals(AdState.CLOSED, controller.adStateObservable.get())
        assertTrue(AdService.signals.any { it is UiiClickSignal && it.clickType == "uii_close" })
        assertNotSame(shown, controller.containerObservable.get())
        // A repeated close must not run the completion a second time.
        controller.onUiiClose()
        assertEquals(1, completed)
    }

    @Test
    fun settingsWithMissingOrEmptyListsLeaveEmptyGridsThatStillWork() {
        // Only exitMoreApps is given, and it is empty, so both screens are built from empty or
        // absent lists.
        AdsManager.getInstance(app).read(JSONObject("""{"exitMoreApps": []}"""))
        val skip = Robolectric.buildActivity(SkipActivity::class.java).setup().get()
        assertEquals(0, skip.recyclerView.adapter!!.itemCount)
        // Skipping must still start the next screen even though the grid has no items.
        skip.skipLayout.performClick()
        assertEquals(TD_Start_Activity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals(0, Robolectric.buildActivity(ExitActivity::class.java).setup().get().items.size)
    }

    @Test
    fun clickEngagementFollowsTheBuyTypeAndPartner() {
        val controller = loaded()
        val s2s = Partner(BuyType.S2S, "s2s")
        val url = "https://ads.example/landing"
        // Each triple is partner, ad-level external flag and per-unit external flag. With an S2S
        // partner, either flag alone should open the landing url as intent data and report
        // EXTERNAL. Index 3 of an engagement is the action, following the order in
        // Engine.reportEngagement.
        for ((partner, external, setting) in listOf(Triple(s2s, true, false), Triple(s2s, false, true))) {
            issue(controller, partner, url, external, setting)
            controller.showUii(false)
            assertEquals(url, nextStarted()!!.dataString)
            assertEquals(EngagementAction.EXTERNAL, AdService.engagements.last()[3])
        }
        // With neither flag set, S2S, S2S interstitial and BRAND partners should all open
        // GreedyGameActivity and report UII.
        for (partner in listOf(s2s, Partner(BuyType.S2S, "s2s_interstitial"), Partner(BuyType.BRAND, "brand"))) {
            issue(controller, partner, url)
            controller.showUii(false)
            assertEquals(GreedyGameActivity::class.java.name, nextStarted()!!.component!!.className)
            assertEquals(EngagementAction.UII, AdService.engagements.last()[3])
        }
        // A PARTNER buy type should start nothing and report nothing, leaving 2 + 3 = 5
        // engagements.
        issue(controller, Partner(BuyType.PARTNER, "admob"), url)
        controller.showUii(false)
        assertNull(nextStarted())
        assertEquals(5, AdService.engagements.size)
    }

    @Test
    fun impressionsSignalTrackAndStartTheRefreshTimer() {
        // The server runs on loopback at an ephemeral port (0). Its handler records method and
        // path, then answers 204 with no body (length -1).
        val hits = ArrayBlockingQueue<String>(4)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            hits.add(exchange.requestMethod + " " + exchange.requestURI)
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            val controller = loaded()
            val container = issue(controller, Partner(BuyType.PARTNER, "admob"), refresh = 10_000L,
                tracking = listOf("http://127.0.0.1:${server.address.port}/track"))
            // Repeated partner impressions should yield one partner_imp signal.
            controller.onPartnerImpression()
            controller.onPartnerImpression()
            assertEquals(1, AdService.signals.count { it is ImpressionSignal && it.impType == "partner_imp" })

            // Repeated GG impressions should yield one gg_imp signal carrying the unit's own
            // Measurements object. They should also hit the tracking url with a GET and start a
            // CountdownTimer.
            controller.handleGgImpression(true)
            controller.handleGgImpression(true)
            val gg = AdService.signals.filter { it is ImpressionSignal && it.impType == "gg_imp" }
            assertEquals(1, gg.size)
            assertSame(controller.unitConfig.b(), (gg[0] as ImpressionSignal).measurements)
            assertEquals("GET /track", hits.poll(5, TimeUnit.SECONDS))
            assertTrue(controller.timer is CountdownTimer)

            // The ad asks for 10 000 ms, yet the test expects no swap after 29 s and a swap by 31
            // s, so the effective refresh interval lies between those two points.
            idle(29)
            assertSame(container, controller.containerObservable.get())
            idle(2)
            assertNotSame(container, controller.containerObservable.get())
        } finally {
            // Stops with no delay, inside finally, so the server goes away even when an assertion
            // fails.
            server.stop(0)
        }
    }

    @Test
    fun manualRefreshAndUnlockRules() {
        val controller = loaded()
        val container = controller.containerObservable.get()!!
        // While a countdown is running, unlocking should leave the current ad in place. With the
        // timer cleared, unlocking should refresh.
        controller.timer = CountdownTimer(controller, 60_000L, 1000L)
        controller.onAdUnlocked()
        assertSame(container, controller.containerObservable.get())

        controller.timer = null
        controller.onAdUnlocked()
        val next = controller.containerObservable.get()!!
        assertNotSame(container, next)

        // Under the MANUAL policy, refreshAd should keep the container but mark it unloaded, and
        // publish a refresh event flagged manual.
        controller.refreshPolicy = RefreshPolicy.MANUAL
        controller.refreshAd()
        assertFalse(next.adLoaded)
        assertEquals(true, controller.refreshObservable.get()?.manual)
        assertSame(next, controller.containerObservable.get())
    }

    @Test
    fun partnerClicksAndDestroy() {
        val controller = loaded()
        // Each row is partner name, whether the partner impression was already sent, and the
        // ignore-external flag the click should pass to the ad. Each click lands on its own fresh
        // container, counts once and moves the state to CLICKED.
        for ((name, impressionSent, ignored) in listOf(Triple("admob_interstitial", false, true),
                Triple("admob", false, false), Triple("admob_banner", true, true), Triple("fan", true, false))) {
            val container = issue(controller, Partner(BuyType.PARTNER, name))
            container.partnerImpressionSent = impressionSent
            controller.onPartnerClick()
            assertEquals(name, ignored, container.ad.clickIgnoredExternal)
            assertEquals(1, container.ad.clicks)
            assertEquals(AdState.CLICKED, controller.adStateObservable.get())
        }

        var destroyed: Any? = null
        controller.destroyObservable.addObserver { _, event -> destroyed = event }
        // The GG impression starts the timer, so the destroy below can be shown to clear it.
        controller.handleGgImpression(true)
        assertNotNull(controller.timer)
        // Destroy runs the registered destroy listeners and nulls the instance. The controller is
        // expected to publish an AdDestroyEvent and drop both its timer and its container.
        GreedyGameAds.destroy()
        assertTrue(destroyed is AdDestroyEvent)
        assertNull(controller.timer)
        assertNull(controller.containerObservable.get())
        assertNull(GreedyGameAds.INSTANCE)
    }
}
