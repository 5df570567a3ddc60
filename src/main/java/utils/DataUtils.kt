package utils

import android.content.Context
import com.common.module.storage.AppPref

/**
 * The ad server's JSON as SplashActivity stored it.
 */
object DataUtils {
    const val AD_DATA_KEY = "adDataJson"

    fun getAdDataJson(context: Context): String =
        AppPref.instance.sharedPreferences.getString(AD_DATA_KEY, "{}") ?: "{}"
}
