package utils

import android.app.Application
import com.common.module.storage.AppPref

/**
 * Start-up steps after the preferences exist: records whether the store installed the app.
 */
object AppInitializer {
    private const val STORE_INSTALLER = "com.android.vending"

    fun init(application: Application) {
        @Suppress("DEPRECATION")
        val installer = application.packageManager.getInstallerPackageName(application.packageName)
        AppPref.instance.setValue("IS_FROM_PLAY_STORE", installer == STORE_INSTALLER)
    }
}
