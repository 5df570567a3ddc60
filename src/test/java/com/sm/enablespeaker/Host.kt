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
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.widget.TextView
import android.view.View
import android.widget.RemoteViews
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import android.media.AudioManager
import com.common.module.storage.AppPref
import com.sm.enablespeaker.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StubServer
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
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
    private val screens = mutableMapOf<Activity, ActivityController<out Activity>>()

    /** The system's start: providers, then a clean slate for the app's own static state. */
    fun boot() {
        running.clear()
        screens.clear()
        ForegroundService.service = null
        ForegroundService.isHeadphoneMode = false
        MusicService.trackIndex = 0
        MusicService.savedPosition = 0
        MusicService.repeatTrack = false
        BaseActivity.openedForResult = false
        billing.BillingStandIn.answerNextPurchaseWith(billing.BillingStandIn.Result.UNPAID)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // Robolectric also hands explicit broadcasts to dynamic receivers of the named class, which
        // Android never does: ForegroundService registers its button receiver, so the manifest's
        // copy is dropped to keep one delivery a tap.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filter { it is ForegroundService.NotificationButtonClickReceiver }
            .forEach { app.unregisterReceiver(it) }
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
        val controller = Robolectric.buildActivity(cls, intent).setup()
        screens[controller.get()] = controller
        idle()
        return controller.get()
    }

    /** The user answers the permission prompt that activity showed last, as Android hands it back. */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(activity, request.requestCode, data)
        idle()
    }

    /** The user leaves activity for another app and comes back to it. */
    fun comeBack(activity: Activity) {
        screens[activity]!!.pause().stop().restart().start().resume()
        idle()
    }

    /** Starts the launcher that the manifest names, as the home screen would. */
    fun launch(): Activity {
        shadowOf(app).clearNextStartedActivities()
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

/**
 * Base of the app's tests: a booted host, the stand-in server on the port that the settings name,
 * and the home screen reached from the launcher.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAppWidgetManager::class])
abstract class AppTest {
    private val servers = mutableListOf<StubServer>()
    val prefs get() = AppPref.instance.sharedPreferences

    @Before
    fun bootHost() = Host.boot()

    @After
    fun stopHost() {
        servers.forEach { it.stop() }
        Host.shutdown()
    }

    /** Serves json at path on the stand-in server until the test ends. */
    fun serve(vararg routes: Pair<String, String>) {
        servers += StubServer(8089, routes.associate { (path, json) ->
            path to File.createTempFile("route", ".json").apply { writeText(json); deleteOnExit() }
        }).start()
    }

    /** The launcher, then the screen that it opens. */
    fun home(): MainActivity {
        Host.launch()
        Host.waitFor { shadowOf(Host.app).peekNextStartedActivity() != null }
        return Host.open(MainActivity::class.java)
    }

    val audio: AudioManager get() = Host.app.getSystemService(AudioManager::class.java)
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A broadcast from the system, handled before it returns. */
    fun broadcast(intent: Intent) {
        Host.app.sendBroadcast(intent)
        Host.idle()
    }

    fun plug(state: Int) = broadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state))

    fun adapterTurned(state: Int) =
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        Host.idle()
    }
}

/**
 * The home screen's widget host ignores updates for ids that it does not hold, as Android does;
 * Robolectric's own shadow throws instead. A partial update, which Robolectric leaves out, changes
 * only what it names on the view that the host shows.
 */
@Implements(AppWidgetManager::class)
class HostAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews?) {
        if (runCatching { getViewFor(appWidgetId) }.isSuccess) super.updateAppWidget(appWidgetId, views)
    }

    @Implementation
    fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews?) {
        runCatching { getViewFor(appWidgetId) }.onSuccess { views?.reapply(Host.app, it) }
    }
}
