package com.sm.enablespeaker.datalayers.serverad

/**
 * Told by AdsHelper.loadInterstitial whether the interstitial loaded.
 */
interface OnAdLoaded {
    fun adLoad(isLoaded: Boolean)
}
