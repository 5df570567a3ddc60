package utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.sm.enablespeaker.R

object DialogHelper {

    fun showPendingPurchase(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.purchase_pending)
            .setMessage(R.string.purchase_pending_msg)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * Confirming runs onUpdate; the dialog cannot be dismissed by tapping outside.
     */
    fun showUpdateDialog(activity: Activity, version: String, onUpdate: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available)
            .setMessage(activity.getString(R.string.update_message, version))
            .setCancelable(false)
            .setPositiveButton(R.string.update) { _, _ -> onUpdate() }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    fun showNoInternetDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.no_internet)
            .setMessage(R.string.no_internet_msg)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
