package utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import adnetwork.AdNetwork
import com.common.module.storage.AppPref
import com.sm.enablespeaker.datalayers.serverad.OnAdLoaded

/**
 * Banner and interstitial ads through the ad network; all off once "REMOVE_ADS_KEY" is stored.
 */
object AdsHelper {

    fun isBannerEnabled(): Boolean =
        !AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

    fun loadBanner(activity: Activity, container: ViewGroup) {
        if (isBannerEnabled()) {
            AdNetwork.showBanner(activity, container)
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * Tells an activity that implements OnAdLoaded whether an interstitial is ready.
     */
    fun loadInterstitial(activity: Activity) {
        val listener = activity as? OnAdLoaded
        if (isBannerEnabled()) AdNetwork.loadInterstitial(activity) { listener?.adLoad(it) } else listener?.adLoad(false)
    }

    fun showInterstitial(activity: Activity) {
        if (isBannerEnabled()) AdNetwork.showInterstitial(activity)
    }
}
