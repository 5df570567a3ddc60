package update

import android.app.Activity
import android.content.pm.PackageInfo
import com.google.gson.Gson
import com.sm.enablespeaker.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import java.net.URL

/**
 * Asks the store listing for the app's published version and its date. hasChanges is true when
 * that version differs from the installed one. Nothing is reported when the listing cannot be read.
 */
class UpdateChecker(private val activity: Activity) {

    private class StoreListing(val version: String?, val date: String?)

    fun checkForUpdate(packageInfo: PackageInfo, listener: UpdateListener) {
        val url = activity.getString(R.string.store_listing_url) + "?id=" + activity.packageName
        CoroutineScope(Dispatchers.IO).launch {
            val listing = try {
                URL(url).openStream().bufferedReader().use { Gson().fromJson(it, StoreListing::class.java) }
            } catch (e: Exception) {
                Logger.logOnly("UpdateChecker", "store listing not read: $e")
                null
            }
            val version = listing?.version ?: return@launch
            val date = listing.date ?: return@launch
            withContext(Dispatchers.Main) {
                if (!activity.isFinishing) {
                    listener.onUpdateResult(packageInfo, version, date, version != packageInfo.versionName)
                }
            }
        }
    }
}
