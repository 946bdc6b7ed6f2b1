// Stand-in for the ad service, which can't be reached here: an ad is ready as soon as one is
// asked for, and showing it only logs that it was shown.
package com.dravavan.christmas

import android.util.Log

object AdsManager {
    private var loaded = false

    fun isLoaded(): Boolean = loaded

    fun reLoadInterstitial() {
        loaded = true
    }

    fun showAd() {
        loaded = false
        Log.i("AdsManager", "Interstitial ad shown")
    }
}
