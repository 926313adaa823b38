/*
 * Declares the enums and small event classes the ad code passes around: refresh policy, request
 * errors, UII and ad states, engagement types, and partner names carrying lowercase string values.
 */
package unnamed

enum class RefreshPolicy { AUTO, MANUAL }

enum class AdRequestError { NO_INTERNET, EMPTY_UNIT_ID, NO_FILL }

enum class UiiState { OPEN, CLOSE }

enum class AdState { OPENED, CLOSED, CLICKED, IMPRESSION }

enum class EventScope { UNIT }

enum class EngagementAction { EXTERNAL, UII }

enum class PartnerName(val value: String) {
    ADMOB("admob"),
    ADMOB_BANNER("admob_banner"),
    ADMOB_INTERSTITIAL("admob_interstitial"),
    S2S_INTERSTITIAL("s2s_interstitial")
}

enum class EngagementType { S2S, S2S_INTERSTITIAL, BRAND, ADMOB, FACEBOOK, ADMOB_BANNER, ADMOB_INTERSTITIAL, MOPUB, ERROR }

class AdDestroyEvent

class ManualRefreshEvent(val manual: Boolean)
