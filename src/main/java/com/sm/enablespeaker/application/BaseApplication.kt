/*
 * Sets up process-wide services when the app starts: preferences, Firebase with offline database
 * persistence, the app initializer and window dimensions. It then registers itself with the
 * process lifecycle. From then on, the companion's isForeground flag follows whether any activity
 * is visible.
 */
package com.sm.enablespeaker.application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.sm.enablespeaker.datalayers.models.AdCodeModel
import helpers.AppStateTracker
import utils.AppInitializer
import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication(), LifecycleEventObserver {

    private var adCodes = AdCodeModel()

    /**
     * Process-level events arrive only after onCreate registers this observer; ON_START fires when
     * the first activity starts and ON_STOP when the last one stops.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> isForeground = true
            Lifecycle.Event.ON_STOP -> {
                isForeground = false
                // Flag the move to background unless the tracker reports itself active
                if (!AppStateTracker.isActive()) AppStateTracker.setMovedToBackground(true)
            }

            else -> {}
        }
    }

    /**
     * Epoch seconds modulo Int.MAX_VALUE always fit an Int, so a call at 1,700,000,000 seconds
     * returns that value; two calls in the same second return the same id; the fallback gives
     * 10..9007.
     */
    fun generateUniqueId(): Int =
        try {
            (Date().getTime() / 1000 % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Random().nextInt(9000 - 1) + 10
        }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so the lateinit instance is ready for anything the following initializers
        // reach.
        instance = this
        MultiDex.install(this)
        AppPref.initialize(this)
        FirebaseApp.initializeApp(this)
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        AppInitializer.init(this)
        setBaseWindowDimensions(this@BaseApplication)
        // Registered last, so lifecycle callbacks arrive only after setup completes.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    companion object {
        /**
         * Starts true, and its private setter leaves onStateChanged as the only writer.
         */
        var isForeground: Boolean = true
            private set
        lateinit var instance: BaseApplication
    }

}
