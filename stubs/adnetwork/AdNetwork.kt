// Stand-in for the ad network SDK (not rebuilt here): its setup completes at once, a banner is a
// plain "Ad" placeholder, and interstitials never load.
package adnetwork

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object AdNetwork {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun initialize(context: Context, onComplete: () -> Unit) {
        mainHandler.post(onComplete)
    }

    fun showBanner(activity: Activity, container: ViewGroup) {
        container.removeAllViews()
        container.addView(TextView(activity).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.LTGRAY)
            setPadding(0, 24, 0, 24)
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        container.visibility = View.VISIBLE
    }

    fun loadInterstitial(context: Context, onResult: (Boolean) -> Unit) {
        mainHandler.post { onResult(false) }
    }

    /**
     * Returns whether an interstitial was shown: never, since none loads.
     */
    fun showInterstitial(activity: Activity): Boolean = false
}
