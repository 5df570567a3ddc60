/*
 * Wraps the app-wide SharedPreferences in a singleton. initialize must run first; reading instance
 * before that throws UninitializedPropertyAccessException.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one SharedPreferences file. BaseApplication calls initialize before any screen reads
 * instance.
 */
class AppPref private constructor(context: Context) {

    /**
     * The file is named after the package plus _preferences and opened in private mode.
     */
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun setValue(key: String, value: Any) {
        val editor = sharedPreferences.edit()
        // A type not matched below, such as Double, is stored as its toString text.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply makes the value visible to later reads at once and writes it to disk in the
        // background.
        editor.apply()
    }

    companion object {
        lateinit var instance: AppPref

        fun initialize(context: Context) {
            // Keeping the application context means no activity is held by the singleton.
            instance = AppPref(context.applicationContext)
        }
    }
}
