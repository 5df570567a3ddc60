package update

import android.content.pm.PackageInfo

interface UpdateListener {
    fun onUpdateResult(packageInfo: PackageInfo, version: String?, releaseNotes: String?, hasChanges: Boolean)
}
