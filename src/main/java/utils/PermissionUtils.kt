/*
 * Runtime permission helpers that also keep BaseActivity.openedForResult in step.
 * requestPermissions sets the flag before Android's prompt appears, and reset clears it once the
 * answer arrives. While the flag is set, the app can tell the prompt apart from the user leaving
 * the app.
 */
package utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.sm.enablespeaker.R

object PermissionUtils {

    /**
     * An empty array gives true.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // The flag is set before the call because the prompt can pause the activity right away.
        BaseActivity.openedForResult = true
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /**
     * False once Android no longer shows its prompt for any of them.
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    fun showRationaleDialog(
        activity: Activity,
        title: String,
        msg: String,
        okClickListener: () -> Unit,
        cancelClickListener: () -> Unit
    ) {
        // Because the dialog cannot be cancelled, it closes only through one of its two buttons,
        // and each button runs its callback.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> okClickListener() }
            .setNegativeButton(R.string.cancel) { _, _ -> cancelClickListener() }
            .show()
    }

    /**
     * The permission prompt has answered, so no screen is open for a result any more.
     */
    fun reset() {
        BaseActivity.openedForResult = false
    }
}
