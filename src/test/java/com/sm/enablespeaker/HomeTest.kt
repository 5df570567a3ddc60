/*
 * Exercises the home screen reached from the launcher: the service switch, the tiles, settings,
 * the exit screen, the rating dialog, the purchase icon, the store version check and the daily
 * reminder. Every test opens the screen through home(), acts through click() or dialog buttons,
 * then reads what was recorded: running services, started activities, notifications, dialogs and
 * preferences. The dialog helpers read the last dialog Robolectric tracked, so they must run right
 * after the dialog in question was shown.
 */
package com.sm.enablespeaker

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import base.BaseActivity
import billing.BillingStandIn
import com.hsalf.smilerating.SmileRating
import com.sm.enablespeaker.activities.ExitActivity
import com.sm.enablespeaker.activities.HeadphoneSpeakerActivity
import com.sm.enablespeaker.activities.InformationActivity
import com.sm.enablespeaker.activities.LicenseDetailActivity
import com.sm.enablespeaker.activities.MusicActivity
import com.sm.enablespeaker.activities.SettingActivity
import com.sm.enablespeaker.activities.SplashActivity
import com.sm.enablespeaker.notification.workmanager.NotificationWorkStart
import com.sm.enablespeaker.services.ForegroundService
import com.sm.enablespeaker.services.MusicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import utils.AppInitializer
import kotlin.concurrent.thread
import java.util.concurrent.TimeUnit

class HomeTest : AppTest() {

    /**
     * Robolectric's record of the last dialog created. It can be one already dismissed, which the
     * rate test relies on when it checks isShowing.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Reads the standard message view, so this works only for alert dialogs built with a plain
     * message.
     */
    private fun dialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Runs the looper after the click so that any activity or service the button starts is
     * recorded.
     */
    private fun positive() {
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    /**
     * Consumes the next started activity, so two calls check two separate starts. Permission
     * prompts are skipped by nextStarted().
     */
    private fun storePageOpened(): Boolean =
        Host.nextStarted()?.data.toString() == "market://details?id=com.sm.enablespeaker"

    @Test
    fun homeSwitchStartsAndStopsTheServiceAndFollowsItOnResume() {
        val main = home()
        val switch = main.findViewById<SwitchCompat>(R.id.switchHome)
        // performClick toggles the switch and runs its handler. Host.idle() then creates the
        // requested service and lists it as running.
        switch.performClick()
        Host.idle()
        assertNotNull(Host.service(ForegroundService::class.java))
        val notifications = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
        switch.performClick()
        Host.idle()
        assertNull(Host.service(ForegroundService::class.java))
        // The service is started from outside the screen, so only the resume path can bring the
        // switch back in step. comeBack runs the same activity through pause to resume.
        main.startService(android.content.Intent(main, ForegroundService::class.java))
        Host.idle()
        Host.comeBack(main)
        assertTrue(switch.isChecked)
        // The ad-free layout's switch is checked as well, so resuming updates both switches.
        assertTrue(main.findViewById<SwitchCompat>(R.id.switchHomeAdFree).isChecked)
    }

    @Test
    fun tilesStartTheServiceAndOpenTheirScreens() {
        val main = home()
        click(main, R.id.llHeadphoneSpeaker)
        assertNotNull(Host.service(ForegroundService::class.java))
        Host.open(HeadphoneSpeakerActivity::class.java)
    }

    @Test
    fun musicTileAsksForAudioThenOpensSettingsAfterADenial() {
        val main = home()
        prefs.edit().putInt("boosterValue", 40).commit()
        click(main, R.id.llMusic)
        assertNotNull(Host.service(ForegroundService::class.java))
        val request = shadowOf(main).lastRequestedPermission
        // 1001 is the request code used both for the prompt and, below, for the settings page
        // opened after a denial.
        assertEquals(1001, request.requestCode)
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions.single())
        // A denial, delivered the way Android hands it back, makes the screen show its explanation
        // dialog rather than open the player.
        Host.answerPermissions(main, grant = false)
        assertEquals(main.getString(R.string.music_permission_msg), dialogMessage())
        positive()
        val settings = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals(1001, settings.requestCode)
        // The static flag marks that a result is awaited. boot() resets it, and the cancelled
        // result below must clear it.
        assertTrue(BaseActivity.openedForResult)
        // The permission is granted while the user is away in settings. Even a cancelled result
        // then leads the screen to start MusicService and open the player.
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // Takes the settings intent off the started-activity queue, so that the open below finds
        // the player next.
        Host.nextStarted()
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        Host.idle()
        assertFalse(BaseActivity.openedForResult)
        assertNotNull(Host.service(MusicService::class.java))
        Host.open(MusicActivity::class.java)
    }

    @Test
    fun settingsOpensHowToUseAndLicenseCredits() {
        click(home(), R.id.ivEnd)
        val settings = Host.open(SettingActivity::class.java)
        click(settings, R.id.tvHowToUse)
        Host.open(InformationActivity::class.java)
        click(settings, R.id.tvLicenseCredits)
        Host.open(LicenseDetailActivity::class.java)
    }

    @Test
    fun backAsksBeforeLeaving() {
        val main = home()
        // Back does not finish home; it opens the exit screen. "No" finishes only that screen, and
        // a second back with "yes" finishes the new one.
        main.onBackPressed()
        val exit = Host.open(ExitActivity::class.java)
        click(exit, R.id.No)
        assertTrue(exit.isFinishing)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        val exitAgain = Host.open(ExitActivity::class.java)
        click(exitAgain, R.id.yes)
        assertTrue(exitAgain.isFinishing)
    }

    @Test
    fun rateDialogOpensTheStoreOnAFaceAndLaterOnlyCloses() {
        val main = home()
        click(main, R.id.ivRateHome)
        // The child at index 4 of the rating view is tapped. That closes the dialog and opens the
        // store page.
        latestDialog().findViewById<SmileRating>(R.id.ratingView).getChildAt(4).performClick()
        assertFalse(latestDialog().isShowing)
        assertTrue(storePageOpened())
        click(main, R.id.ivRateHome)
        // "Later" only dismisses the dialog, which nextStarted() returning null confirms.
        latestDialog().findViewById<View>(R.id.tvLater).performClick()
        assertFalse(latestDialog().isShowing)
        assertNull(Host.nextStarted())
    }

    @Test
    fun inAppIconShowsOnlyForStoreInstallsAndBuyingRemovesAds() {
        // With no installer package recorded, the purchase icon stays hidden.
        assertEquals(View.GONE, home().findViewById<View>(R.id.ivInApp).visibility)
        // The store's installer package name is set for this app. AppInitializer.init then runs
        // again so the next home screen sees the new installer.
        Host.app.packageManager.setInstallerPackageName(Host.app.packageName, "com.android.vending")
        AppInitializer.init(Host.app)
        val main = home()
        val inApp = main.findViewById<View>(R.id.ivInApp)
        assertEquals(View.VISIBLE, inApp.visibility)
        inApp.performClick()
        latestDialog().findViewById<View>(R.id.tvBuy).performClick()
        Host.idle()
        // BillingStandIn answers UNPAID after boot(), so the first buy leaves the flag false. The
        // answer is switched to PURCHASED before the second try.
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        BillingStandIn.answerNextPurchaseWith(BillingStandIn.Result.PURCHASED)
        inApp.performClick()
        latestDialog().findViewById<View>(R.id.tvBuy).performClick()
        Host.idle()
        assertTrue(prefs.getBoolean("REMOVE_ADS_KEY", false))
        // After the purchase, the screen already shown swaps the main layout for the ad-free one
        // and hides the purchase icon.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layAdFree).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layMainAdFree).visibility)
        assertEquals(View.GONE, inApp.visibility)
    }

    @Test
    fun inAppOfflineShowsNoInternetAndPendingPurchaseShowsAtStart() {
        // Both flags are written before the screen is built, so the pending-purchase message shows
        // at start without any installer being set.
        prefs.edit().putBoolean("IS_FROM_PLAY_STORE", true).putBoolean("IS_PURCHASE_PENDING", true).commit()
        val main = home()
        assertEquals(main.getString(R.string.purchase_pending_msg), dialogMessage())
        // With no active network, a tap on the purchase icon shows the no-internet message.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(main, R.id.ivInApp)
        assertEquals(main.getString(R.string.no_internet_msg), dialogMessage())
    }

    @Test
    fun newerStoreVersionOffersTheUpdate() {
        // The JSON is served on the port the settings name, and the server is stopped in
        // stopHost() after the test.
        serve("/store/listing" to """{"version":"2.0","date":"2026-12-01"}""")
        val main = home()
        // The listing is fetched off the main thread, so waitFor keeps idling until a version has
        // been stored.
        Host.waitFor { prefs.getString("playStoreVersion", null) != null }
        assertEquals("true", prefs.getString("isPublish", null))
        assertEquals("2026-12-01", prefs.getString("playStoreDate", null))
        // The offer dialog names the new version. Accepting it opens the store page and finishes
        // home.
        assertTrue(dialogMessage().contains("2.0"))
        positive()
        assertTrue(storePageOpened())
        assertTrue(main.isFinishing)
    }

    @Test
    fun sameStoreVersionOffersNothing() {
        serve("/store/listing" to """{"version":"1.0","date":"2026-11-01"}""")
        val main = home()
        // Waits on isPublish because the rest of the check has no visible effect to wait for.
        Host.waitFor { prefs.getString("isPublish", null) != null }
        assertEquals("false", prefs.getString("isPublish", null))
        assertFalse(main.isFinishing)
        // A null here means no dialog at all was created during the start.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun eachStartSchedulesTheReminderThatOpensTheApp() {
        // Works are found with the worker's class name as tag. Ids present before the start are
        // set aside, and single() fails unless that start enqueued exactly one new work.
        val works = { WorkManager.getInstance(Host.app).getWorkInfosByTag(NotificationWorkStart::class.java.name).get() }
        val before = works().map { it.id }
        home()
        val work = works().single { it.id !in before }
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val manager = WorkManagerImpl.getInstance(Host.app)
        var delay = 0L
        thread { delay = manager.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.initialDelay }.join()
        // 24 * 60 minutes is 86 400 000 ms, so the reminder is first due one day after the start.
        assertEquals(TimeUnit.MINUTES.toMillis(24 * 60), delay)
        // Hand-built parameters let the worker's doWork run directly, without the scheduler. The
        // progress and foreground updaters throw, so the worker must not use them.
        val params = WorkerParameters(
            work.id, Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, { it.run() },
            manager.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
            ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() }
        )
        assertEquals(ListenableWorker.Result.success(), NotificationWorkStart(Host.app, params).doWork())
        val notifications = Host.app.getSystemService(NotificationManager::class.java)
        // The reminder is looked up by its fixed id, and its content intent must open the splash
        // screen.
        val reminder = shadowOf(notifications).getNotification(NotificationWorkStart.REMINDER_ID)
        val opens = shadowOf(reminder.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opens.component!!.className)
    }
}
