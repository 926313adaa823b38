/*
 * Declares the callback interfaces for ad loading and request errors, UII open and close, ad
 * locking, destruction, and ad events such as partner clicks and impressions.
 */
package unnamed

interface AdLoadListener {
    fun onContainerReady(adContainer: AdContainer)
    fun onRequestError(adRequestError: AdRequestError)
}

interface UiiStateListener {
    fun onUiiOpen()
    fun onUiiClose()
}

interface AdLockListener {
    fun onAdLocked()
    fun onAdUnlocked()
}

interface AdDestroyListener {
    fun onDestroy()
}

interface AdEventListener {
    fun onAdClosed()
    fun onAdOpened()
    fun onPartnerClick()
    fun onPartnerImpression()
}
