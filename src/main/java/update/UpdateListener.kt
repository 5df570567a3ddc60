/*
 * Receives the store version, its release date, and whether it differs.
 */
package update

import android.content.pm.PackageInfo

interface UpdateListener {
    fun onUpdateResult(packageInfo: PackageInfo, version: String?, releaseDate: String?, hasChanges: Boolean)
}
