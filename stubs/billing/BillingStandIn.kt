// Stand-in for the store's billing service (not rebuilt here). Every purchase flow answers
// unpaid; only a test's own call to answerNextPurchaseWith can make the next one report a purchase
// or a pending purchase.
package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper

object BillingStandIn {
    enum class Result { UNPAID, PURCHASED, PENDING }

    private var nextResult = Result.UNPAID

    fun answerNextPurchaseWith(result: Result) {
        nextResult = result
    }

    fun launchPurchase(activity: Activity, onResult: (Result) -> Unit) {
        val result = nextResult
        nextResult = Result.UNPAID
        Handler(Looper.getMainLooper()).post { onResult(result) }
    }
}
