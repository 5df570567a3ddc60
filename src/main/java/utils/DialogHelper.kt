/*
 * Builds the app's alert dialogs: an update prompt, plus two plain notices that share showNotice.
 */
package utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.sm.enablespeaker.R

object DialogHelper {

    /**
     * BaseActivity shows this when a purchase comes back pending.
     */
    fun showPendingPurchase(activity: Activity) =
        showNotice(activity, R.string.purchase_pending, R.string.purchase_pending_msg)

    /**
     * Confirming runs onUpdate; the dialog cannot be dismissed by tapping outside.
     */
    fun showUpdateDialog(activity: Activity, version: String, onUpdate: () -> Unit) {
        // Later has no handler, so it only closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available)
            .setMessage(activity.getString(R.string.update_message, version))
            .setCancelable(false)
            .setPositiveButton(R.string.update) { _, _ -> onUpdate() }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    fun showNoInternetDialog(activity: Activity) =
        showNotice(activity, R.string.no_internet, R.string.no_internet_msg)

    /**
     * Title and message are string resource ids. The single OK button only closes the dialog.
     */
    private fun showNotice(activity: Activity, title: Int, message: Int) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
