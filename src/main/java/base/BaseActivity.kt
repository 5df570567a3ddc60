package base

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import adnetwork.AdNetwork
import billing.BillingStandIn
import com.common.module.storage.AppPref
import listeners.CompletionListener
import utils.DialogHelper

/**
 * Base of the app's screens: sets the layout that getLayoutId names and tells getCallbacks once the
 * ad setup has completed.
 */
abstract class BaseActivity : AppCompatActivity() {

    private var toast: Toast? = null

    abstract fun getLayoutId(): Int?

    abstract fun getCallbacks(): CompletionListener?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLayoutId()?.let { setContentView(it) }
        AdNetwork.initialize(this) { getCallbacks()?.onComplete() }
    }

    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // startActivity comes here too, with a request code of -1: no result is awaited then.
        if (requestCode >= 0) openedForResult = true
        super.startActivityForResult(intent, requestCode, options)
    }

    fun openActivity(intent: Intent) {
        startActivity(intent)
    }

    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    /**
     * Shows text as an Android toast at gravity; releaseResources cancels it.
     */
    fun showMessage(text: String, androidToast: Boolean, duration: Int, gravity: Int) {
        toast?.cancel()
        toast = Toast.makeText(this, text, duration).apply {
            setGravity(gravity, 0, 0)
            show()
        }
    }

    fun releaseResources() {
        toast?.cancel()
        toast = null
    }

    /**
     * Asks the store's billing for the ad-free purchase. A purchase removes ads and redraws the
     * screen through its callbacks; a pending one is stored and shown.
     */
    fun startPurchaseFlow() {
        BillingStandIn.launchPurchase(this) { result ->
            when (result) {
                BillingStandIn.Result.PURCHASED -> {
                    AppPref.instance.setValue("IS_PURCHASE_PENDING", false)
                    AppPref.instance.setValue("REMOVE_ADS_KEY", true)
                    getCallbacks()?.onComplete()
                }
                BillingStandIn.Result.PENDING -> {
                    AppPref.instance.setValue("IS_PURCHASE_PENDING", true)
                    DialogHelper.showPendingPurchase(this)
                }
                BillingStandIn.Result.UNPAID -> {}
            }
        }
    }

    companion object {
        /**
         * True while a screen, settings page or permission prompt opened for a result is in front.
         */
        var openedForResult = false
    }
}
