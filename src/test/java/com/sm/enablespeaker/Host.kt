package com.sm.enablespeaker

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.startup.InitializationProvider
import base.BaseActivity
import com.sm.enablespeaker.services.ForegroundService
import com.sm.enablespeaker.services.MusicService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Android system's part under Robolectric: creates the manifest's providers, runs the
 * services that the app starts and stops, lists them as running, and opens the activities that the
 * app starts.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val running = linkedMapOf<String, ServiceController<out Service>>()

    /** The system's start: providers, then a clean slate for the app's own static state. */
    fun boot() {
        running.clear()
        ForegroundService.service = null
        ForegroundService.isServiceRunning = false
        MusicService.trackIndex = 0
        MusicService.savedPosition = 0
        MusicService.stopAtEnd = false
        BaseActivity.openedForResult = false
        billing.BillingStandIn.answerNextPurchaseWith(billing.BillingStandIn.Result.UNPAID)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    /** Runs the main looper, with the services that the app started or stopped meanwhile. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            running.remove(intent.component!!.className)?.destroy()
        }
        running.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach {
            running.remove(it.get().javaClass.name)
            it.destroy()
        }
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setServices(running.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, name) }
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until done() holds, for work on background threads; fails after ten seconds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun <T : Service> service(cls: Class<T>): T? = running[cls.name]?.get()?.let { cls.cast(it) }

    /** The next activity that the app started, passing over the system's permission prompts. */
    fun nextStarted(): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return intent
        }
    }

    /** Opens the activity that the app started last, checking its class. */
    fun <T : Activity> open(cls: Class<T>): T {
        idle()
        val intent = nextStarted()
        assertEquals(cls.name, intent?.component?.className)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** Starts the launcher that the manifest names, as the home screen would. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** Stops every service still running, as the end of the process would. */
    fun shutdown() {
        running.values.forEach { it.destroy() }
        running.clear()
    }
}
