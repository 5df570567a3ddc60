/*
 * Serves as the app's home screen: it sends each feature tap to its screen, keeps
 * ForegroundService running while features are used, and lets two on/off switches start or stop
 * that service. onCreate runs init, which sets things up in a fixed order: listeners, toolbar, a
 * notification job, an update check, ads, a pending-purchase check, switch sync and the
 * notification permission request. The music feature needs audio read permission. Request code
 * 1001 is used both for the runtime request and for the return from the app settings screen, and
 * both paths lead back into openMusicActivity. The REMOVE_ADS_KEY preference picks which of two
 * layouts is visible; onResume and onComplete both recompute this.
 */
package com.sm.enablespeaker.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import base.BaseActivity
import com.common.module.storage.AppPref
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.enablespeaker.R
import com.sm.enablespeaker.datalayers.serverad.OnAdLoaded
import com.sm.enablespeaker.notification.workmanager.NotificationWorkStart
import com.sm.enablespeaker.services.ForegroundService
import com.sm.enablespeaker.services.MusicService
import listeners.CompletionListener
import update.UpdateChecker
import update.UpdateListener
import utils.AdsHelper
import utils.AppHelper
import utils.DialogHelper
import utils.PermissionUtils
import java.util.concurrent.TimeUnit

/**
 * onComplete handles the CompletionListener role, adLoad the OnAdLoaded role and onClick the click
 * role; getCallbacks hands this same instance out as the CompletionListener.
 */
class MainActivity : BaseActivity(), CompletionListener, OnAdLoaded, View.OnClickListener {
    /**
     * True when the launch intent has a "comeFromDemo" extra, whatever its value, because only
     * hasExtra is checked. It stops adLoad from sending the user back to DemoActivity.
     */
    private var cameFromDemo: Boolean = false
    override fun getCallbacks(): CompletionListener = this

    override fun getLayoutId() = R.layout.activity_main



    /**
     * isLoaded is ignored. When not launched from the demo and the isStatusChanged preference is
     * true, this opens DemoActivity and finishes. cameFromDemo is assigned first in init, before
     * initAds asks for an ad.
     */
    override fun adLoad(isLoaded: Boolean) {
        if (!cameFromDemo) {
            if (AppPref.instance.sharedPreferences.getBoolean("isStatusChanged",false)) {
                openActivity(Intent(this,DemoActivity::class.java))
                finish()
            }
        }
    }



    /**
     * Audio permission read at runtime: API 33 and above uses READ_MEDIA_AUDIO, older versions use
     * READ_EXTERNAL_STORAGE. The same array is used for the check, the request and the rationale.
     */
    private val audioPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private val notificationPermissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
     * request. The 1234 result only reaches super in onRequestPermissionsResult, because that
     * method acts on 1001 alone.
     */
    private fun requestNotificationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionUtils.hasPermissions(this@MainActivity, notificationPermissions)) {
                PermissionUtils.requestPermissions(this@MainActivity, notificationPermissions, 1234)
            }
        }
    }

    /**
     * Called from init and again from onComplete, so the dialog is shown whenever
     * IS_PURCHASE_PENDING is still true at either point.
     */
    private fun checkPendingPurchase()
    {
        val isPending = AppPref.instance.sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)
        if (isPending) {
            DialogHelper.showPendingPurchase(this)
        }
    }

    /**
     * Clears BaseActivity's shared openedForResult flag for every result. Code 1001 comes back
     * from the settings screen opened in showPermissionRationale. openMusicActivity then checks
     * the permission again and, if it is still missing, requests it once more.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.openedForResult = false
        if (requestCode == 1001) {
            openMusicActivity()
        }
    }

    /**
     * The OK action always uses audioPermissions, whatever requestCode is. If the system would not
     * show a rationale, it opens app settings, so the result arrives in onActivityResult.
     * Otherwise it requests again, so the result arrives in onRequestPermissionsResult. Cancel
     * does nothing.
     */
    private fun showPermissionRationale(requestCode: Int, title: String, message: String) {
        PermissionUtils.reset()
        PermissionUtils.showRationaleDialog(this, title, message, okClickListener = {
            // Without a rationale the user has to grant the permission in the app settings
            if (!PermissionUtils.shouldShowRationale(this, audioPermissions)) {
                AppHelper.openAppSettings(this, requestCode)
            } else {
                PermissionUtils.requestPermissions(this, audioPermissions, requestCode)
            }
        }, cancelClickListener = {})
    }

    /**
     * serviceClass only drives the running check; the service started is always ForegroundService.
     * Every caller passes ForegroundService, so the check and the start match.
     */
    private fun startServiceIfNotRunning(serviceClass: Class<*>) {
        if (!isServiceRunning(serviceClass)) {
            startForegroundService()
        }
    }

    /**
     * The order matters: cameFromDemo is set before ads load, and switch listeners are attached
     * before the switch states are synced.
     */
    private fun init() {

        cameFromDemo = intent.hasExtra("comeFromDemo")

        setUpClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        checkForUpdate()
        initAds()
        checkPendingPurchase()
        // Setting isChecked here fires the switch listeners, but each listener checks
        // isServiceRunning first. Making a switch match the service's real state therefore never
        // starts or stops the service.
        updateSwitchStates()
        requestNotificationPermission()
    }

    private fun checkForUpdate() {
        val updateChecker = UpdateChecker(this)
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        // The listener stores the store version, the release date and the change flag in AppPref.
        // When hasChanges is true, the dialog's action opens the Play Store and finishes this
        // activity.
        updateChecker.checkForUpdate(packageInfo!!, object : UpdateListener {
            override fun onUpdateResult(
                packageInfo: PackageInfo, version: String?,
                releaseDate: String?, hasChanges: Boolean
            ) {
                AppPref.instance.setValue("playStoreVersion", version!!)
                AppPref.instance.setValue("playStoreDate", releaseDate!!)
                // Concatenation stores the text "true" or "false", not a boolean, under isPublish.
                AppPref.instance.setValue("isPublish", "" + hasChanges)
                if (hasChanges) {
                    DialogHelper.showUpdateDialog(this@MainActivity, version) {
                        AppHelper.openPlayStore(this@MainActivity)
                        finish()
                    }
                }
            }
        })
    }

    private fun initAds() {
        loadInterstitialAd()
    }

    /**
     * Both switches always show the same state, checked exactly when ForegroundService is running;
     * onResume repeats this.
     */
    private fun updateSwitchStates() {
        if (isServiceRunning(ForegroundService::class.java)) {
            findViewById<SwitchCompat>(R.id.switchHome).isChecked = true
            findViewById<SwitchCompat>(R.id.switchHomeAdFree).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.switchHomeAdFree).isChecked = false
            findViewById<SwitchCompat>(R.id.switchHome).isChecked = false
        }
    }

    private fun openBluetoothActivity() {
        startServiceIfNotRunning(ForegroundService::class.java)
        openActivity(Intent(applicationContext, BluetoothActivity::class.java))
    }

    private fun openHeadphoneSpeakerActivity() {
        startServiceIfNotRunning(ForegroundService::class.java)
        openActivity(Intent(applicationContext, HeadphoneSpeakerActivity::class.java))
    }

    private fun openMicrophoneActivity() {
        startServiceIfNotRunning(ForegroundService::class.java)
        openActivity(Intent(applicationContext, MicrophoneActivity::class.java))
    }

    /**
     * A non-zero boosterValue starts ForegroundService before the permission check, so it starts
     * even if the permission is then denied. With permission, MusicService is started as a
     * foreground service if it is not already running, and then MusicActivity opens. Without
     * permission, request 1001 is sent.
     */
    private fun openMusicActivity() {
        val boosterValue = AppPref.instance.sharedPreferences.getInt("boosterValue", 0)
        if (boosterValue != 0) {
            startServiceIfNotRunning(ForegroundService::class.java)
        }
        if (PermissionUtils.hasPermissions(this, audioPermissions)) {
            if (!isServiceRunning(MusicService::class.java)) {
                ContextCompat.startForegroundService(this, Intent(this, MusicService::class.java))
            }
            // This reassigns the activity's own intent property, so getIntent afterwards returns
            // this Intent instead of the launch intent.
            intent = Intent(this, MusicActivity::class.java)
            startActivity(intent)
        } else {
            PermissionUtils.requestPermissions(this, audioPermissions, 1001)
        }
    }

    private fun openSettingsActivity() {
        openActivity(Intent(this, SettingActivity::class.java))
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivInApp)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivRateHome)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llHeadphoneSpeaker)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llMicrophone)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llMusic)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llHeadphoneSpeakerAdFree)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llMicrophoneAdFree)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llMusicAdFree)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llBluetooth)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llBluetoothAdFree)?.setOnClickListener(this)

        // Both switch listeners share the same logic. They start the service only when it is not
        // running and stop it only when it is, so repeated or programmatic checks do nothing
        // extra.
        findViewById<SwitchCompat>(R.id.switchHome).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (!isServiceRunning(ForegroundService::class.java)) {
                    startForegroundService()
                }
            } else {
                if (isServiceRunning(ForegroundService::class.java)) {
                    stopForegroundService()
                }
            }
        }
        findViewById<SwitchCompat>(R.id.switchHomeAdFree).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (!isServiceRunning(ForegroundService::class.java)) {
                    startForegroundService()
                }
            } else {
                if (isServiceRunning(ForegroundService::class.java)) {
                    stopForegroundService()
                }
            }
        }
    }


    /**
     * ivInApp is made visible here, but onComplete and onResume hide it again when ads are removed
     * or IS_FROM_PLAY_STORE is false.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvTitleHome)?.text = getString(R.string.app_name)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivRateHome)?.visibility = View.VISIBLE
    }


    /**
     * When offline, the no-internet dialog is shown and no purchase can start.
     */
    private fun showBuyAdFreeDialog() {
        if (AppHelper.isOnline(this))
            showDialogBuyAdFree {
                startPurchaseFlow()

            }
        else DialogHelper.showNoInternetDialog(this)
    }

    private fun showRateAppDialog() {
        showRateAppDialog {
            AppHelper.openPlayStore(this)
        }
    }

    private fun scheduleNotificationWork() {
        // The delay is in minutes. Each onCreate replaces the pending request, so recreating the
        // activity keeps one notification job.
        val notificationInterval = AppHelper.getNotificationDelay()
        val notificationWorkRequestBuild = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(notificationInterval, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork("notification", ExistingWorkPolicy.REPLACE, notificationWorkRequestBuild)
    }

    private fun loadInterstitialAd() {
        AdsHelper.loadInterstitial(this)
    }

    private fun startForegroundService() {
        ContextCompat.startForegroundService(this, Intent(this, ForegroundService::class.java))
    }

    /**
     * Public because the switch listeners, and possibly other callers, stop the service through
     * it; stopping an already stopped service has no effect.
     */
    fun stopForegroundService() {
        stopService(Intent(this, ForegroundService::class.java))
    }


    /**
     * super is not called, so Back opens ExitActivity instead of finishing this screen.
     */
    override fun onBackPressed() {
        openActivity(Intent(this, ExitActivity::class.java))
    }

    /**
     * Each "AdFree" id runs the same action as its counterpart in the other layout. A null view or
     * any other id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> {
                openSettingsActivity()
            }
            R.id.ivInApp -> {
                showBuyAdFreeDialog()
            }
            R.id.ivRateHome -> {
                showRateAppDialog()
            }
            R.id.llHeadphoneSpeaker -> {
                openHeadphoneSpeakerActivity()
            }
            R.id.llMicrophone -> {
                openMicrophoneActivity()
            }
            R.id.llMusic -> {
                openMusicActivity()
            }
            R.id.llHeadphoneSpeakerAdFree -> {
                openHeadphoneSpeakerActivity()
            }
            R.id.llMicrophoneAdFree -> {
                openMicrophoneActivity()
            }
            R.id.llMusicAdFree -> {
                openMusicActivity()
            }
            R.id.llBluetooth -> {
                openBluetoothActivity()
            }
            R.id.llBluetoothAdFree -> {
                openBluetoothActivity()
            }
        }
    }

    /**
     * Runs through the CompletionListener returned by getCallbacks. It applies the same banner and
     * ad-free layout choice as onResume, then checks for a pending purchase.
     */
    override fun onComplete() {

        if (AdsHelper.isBannerEnabled())
            AdsHelper.loadBanner(this, findViewById(R.id.adsViewerFlNoAdsHome))
        else
            findViewById<RelativeLayout>(R.id.adsViewerFlNoAdsHome).visibility = View.GONE

        //ads removed check
        val isRemoveAds = AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        // Exactly one of layAdFree and layMainAdFree is visible: removed ads show layAdFree and
        // hide the buy button, otherwise layMainAdFree shows.
        if (isRemoveAds) {
            findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layAdFree).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layMainAdFree).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.layMainAdFree).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layAdFree).visibility = View.GONE
        }

        checkPendingPurchase()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Only request 1001 is handled. For example, a result of [GRANTED] gives 1 granted out of 1,
     * so openMusicActivity runs. A result of [DENIED] gives 0 out of 1, so the rationale appears.
     * An empty result, from an interrupted request, gives 0 out of 0 but fails isNotEmpty, so
     * nothing happens and no rationale is shown.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            val grantedPermissions = ArrayList<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[i])
                }
            }

            if (grantedPermissions.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    openMusicActivity()
                }
            } else {
                val title = getString(R.string.storage_access)
                val message = getString(R.string.music_permission_msg)
                showPermissionRationale(requestCode, title, message)
            }
        }
    }

    /**
     * This syncs the switches to the service state, refreshes the banner and the ad layouts, and
     * then applies the Play Store flag. super.onResume runs last, after all these view updates.
     */
    override fun onResume() {
        if (isServiceRunning(ForegroundService::class.java)) {
            findViewById<SwitchCompat>(R.id.switchHome).isChecked = true
            findViewById<SwitchCompat>(R.id.switchHomeAdFree).isChecked = true
        } else {
            findViewById<SwitchCompat>(R.id.switchHome).isChecked = false
            findViewById<SwitchCompat>(R.id.switchHomeAdFree).isChecked = false
        }

        if (AdsHelper.isBannerEnabled())
            AdsHelper.loadBanner(this, findViewById(R.id.adsViewerFlNoAdsHome))
        else
            findViewById<RelativeLayout>(R.id.adsViewerFlNoAdsHome).visibility = View.GONE

        //ads removed check
        val isRemoveAds = AppPref.instance.sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (isRemoveAds) {
            findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.layAdFree).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layMainAdFree).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.layMainAdFree).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.layAdFree).visibility = View.GONE
        }

        val isFromPlayStore =
            AppPref.instance.sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        // This runs after the ad check, so the buy button stays visible only when ads are not
        // removed and IS_FROM_PLAY_STORE is true.
        if (!isFromPlayStore) {
            findViewById<AppCompatImageView>(R.id.ivInApp)?.visibility = View.GONE
        }

        super.onResume()
    }


}
