/*
 * Helpers for opening the app's system settings page and its store listing, checking connectivity,
 * and giving the reminder delay.
 */
package utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings

object AppHelper {
    /**
     * 24 hours expressed in minutes: 24 × 60 = 1440.
     */
    private const val NOTIFICATION_DELAY_MINUTES = 24 * 60L

    fun openAppSettings(activity: Activity, requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", activity.packageName, null)
        // This goes through the activity's startActivityForResult. On a BaseActivity, a
        // requestCode of 0 or more sets openedForResult.
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * The app's store page, in the store app or else in a browser.
     */
    fun openPlayStore(activity: Activity) {
        val id = activity.packageName
        try {
            // The market scheme needs a store app. Without one, ActivityNotFoundException falls
            // through to the web page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id"))
            )
        }
    }

    /**
     * Returns true only when a network is active and connected. No active network gives false.
     */
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Minutes until the reminder notification.
     */
    fun getNotificationDelay(): Long = NOTIFICATION_DELAY_MINUTES
}
