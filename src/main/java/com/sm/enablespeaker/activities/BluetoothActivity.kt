/*
 * Shows a switch and message that mirror the device Bluetooth adapter's on/off state. A tap first
 * checks permissions, which are BLUETOOTH_CONNECT from Android S and none below. Below Android 13
 * the activity switches the adapter itself; from 13 it opens system Bluetooth settings and
 * re-reads the state when the user returns. If a permission is refused, a rationale dialog can
 * send the user to the app details settings; on return, onActivityResult runs the same toggle path
 * again. A foreground service can also push on/off changes through the speaker-state callbacks,
 * and banner and interstitial ads are loaded on start and on completion callbacks.
 */
package com.sm.enablespeaker.activities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import base.BaseActivity
import com.sm.enablespeaker.R
import com.sm.enablespeaker.services.ForegroundService
import listeners.CompletionListener
import listeners.SpeakerStateListener
import logging.Logger
import utils.AdsHelper
import utils.PermissionUtils

class BluetoothActivity : BaseActivity(), CompletionListener, SpeakerStateListener {

    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * One code is shared by the runtime permission request and the app-settings launch, and both
     * results route back into handleBluetoothToggle.
     */
    private val requestCode = 2231
    private var permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
        Manifest.permission.BLUETOOTH_CONNECT
    ) else arrayOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_bluetooth
    }

    override fun getCallbacks(): CompletionListener {
        return this
    }

    /**
     * syncBluetoothState runs before the click listeners are set, so bluetoothAdapter is resolved
     * before a tap can reach toggleBluetooth or refreshBluetoothState.
     */
    private fun init() {
        setUpToolbar()
        setUpAds()
        // If the service instance is null, no callback is registered and the screen updates only
        // from its own actions.
        ForegroundService.service?.setSpeakerListener(this)
        syncBluetoothState()
        setUpClickListeners()
    }

    /**
     * Called by the foreground service when the adapter turns on; onBluetoothDisabled is its
     * counterpart for off.
     */
    override fun onBluetoothEnabled() {
        findViewById<SwitchCompat>(R.id.swBluetooth).isChecked = true
        findViewById<AppCompatTextView>(R.id.tvMsg).text = getString(R.string.bluetooth_is_on)
    }

    override fun onBluetoothDisabled() {
        findViewById<SwitchCompat>(R.id.swBluetooth).isChecked = false
        findViewById<AppCompatTextView>(R.id.tvMsg).text = getString(R.string.bluetooth_is_off)
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires.
     */
    private val bluetoothSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        refreshBluetoothState(result)
    }

    private fun toggleBluetooth() {
        Logger.logOnly("TAG", "bluetooth enable : ${bluetoothAdapter?.isEnabled}")
        // A null adapter falls into the else branch: disable() is skipped by the safe call, but
        // the switch still shows off.
        if (bluetoothAdapter != null && !(bluetoothAdapter!!.isEnabled)) {
            // The UI is set straight away instead of waiting for the adapter to report the change.
            bluetoothAdapter?.enable()
            findViewById<SwitchCompat>(R.id.swBluetooth).isChecked = true
            findViewById<AppCompatTextView>(R.id.tvMsg).text = getString(R.string.bluetooth_is_on)
        } else {
            bluetoothAdapter?.disable()
            findViewById<SwitchCompat>(R.id.swBluetooth).isChecked = false
            findViewById<AppCompatTextView>(R.id.tvMsg).text = getString(R.string.bluetooth_is_off)
        }
    }

    /**
     * Runs on return from system Bluetooth settings and reads the adapter's actual state, whatever
     * the activity result was. It relies on syncBluetoothState having set a non-null adapter.
     */
    private fun refreshBluetoothState(result: ActivityResult) {
        BaseActivity.openedForResult = false
        if (bluetoothAdapter!!.isEnabled) {
            findViewById<SwitchCompat>(R.id.swBluetooth).isChecked = true
            findViewById<AppCompatTextView>(R.id.tvMsg).text = getString(R.string.bluetooth_is_on)
        } else {
            findViewById<SwitchCompat>(R.id.swBluetooth).isChecked = false
            findViewById<AppCompatTextView>(R.id.tvMsg).text = getString(R.string.bluetooth_is_off)
        }
    }

    /**
     * Returning from the app details screen with this request code retries the toggle, which
     * checks the permission again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.openedForResult = false
        when (requestCode) {
            this.requestCode -> handleBluetoothToggle()
        }
    }

    private fun setUpAds() {
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.flBottomBanner))
        AdsHelper.loadInterstitial(this)
    }

    /**
     * The interstitial is requested before the activity finishes.
     */
    override fun onBackPressed() {
        AdsHelper.showInterstitial(this)
        super.onBackPressed()
    }

    /**
     * onComplete is the CompletionListener callback handed out by getCallbacks, and it reloads
     * both ads.
     */
    override fun onComplete() {
        setUpAds()
    }

    private fun setUpClickListeners() {
        findViewById<SwitchCompat>(R.id.swBluetooth).isClickable = false
        findViewById<AppCompatImageView>(R.id.ivBack)
            .setOnClickListener { onBackButtonClick(it) }
        findViewById<SwitchCompat>(R.id.swBluetooth)
            .setOnClickListener { onSwitchClick(it) }
    }

    private fun onBackButtonClick(view: View) {
        onBackPressed()
    }

    private fun onSwitchClick(view: View) {
        handleBluetoothToggle()
    }

    private fun syncBluetoothState() {
        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothAdapter = bluetoothManager?.adapter
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter!!.isEnabled) {
                findViewById<SwitchCompat>(R.id.swBluetooth).isChecked = true
                findViewById<AppCompatTextView>(R.id.tvMsg).text =
                    getString(R.string.bluetooth_is_on)
            } else {
                findViewById<SwitchCompat>(R.id.swBluetooth).isChecked = false
                findViewById<AppCompatTextView>(R.id.tvMsg).text =
                    getString(R.string.bluetooth_is_off)
            }
        }
    }

    private fun showPermissionRationale(
        requestCode: Int,
        title: String,
        msg: String
    ) {
        // Resets PermissionUtils' state before showing a new rationale dialog.
        PermissionUtils.reset()
        PermissionUtils.showRationaleDialog(this@BluetoothActivity,
            title = title,
            msg = msg,
            okClickListener = {
                when {
                    // On OK, a permission that is still missing sends the user to the app details
                    // settings; if it has since been granted, the toggle runs directly.
                    !PermissionUtils.hasPermissions(this@BluetoothActivity, permissions) -> {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data =
                            Uri.fromParts("package", packageName, null)
                        when (requestCode) {
                            // Only the activity's own request code launches the settings screen;
                            // any other code makes OK do nothing.
                            this@BluetoothActivity.requestCode -> startActivityForResult(
                                intent, requestCode
                            )
                        }
                    }
                    else -> {
                        handleBluetoothToggle()
                    }
                }
            },
            cancelClickListener = {
            })
    }

    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(R.id.ivBack).setImageResource(R.drawable.ic_back_arrow)
        findViewById<AppCompatImageView>(R.id.ivBack).visibility = View.VISIBLE
    }

    private fun handleBluetoothToggle() {
        Logger.logOnly("TAG", "permission : ${PermissionUtils.hasPermissions(this@BluetoothActivity, permissions)}")
        // Below Android 13 the adapter is switched in place. From 13 onward the user switches it
        // in system settings, and the launcher callback updates the UI afterward.
        if (PermissionUtils.hasPermissions(this@BluetoothActivity, permissions)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                toggleBluetooth()
            } else {

                val myIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                bluetoothSettingsLauncher.launch(myIntent)

            }
        } else {
            PermissionUtils.requestPermissions(this@BluetoothActivity, permissions, requestCode)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            this@BluetoothActivity.requestCode -> {
                // Collects granted permissions and compares the count with the results. Example:
                // one permission denied gives 0 against 1 and shows the rationale. An empty result
                // array, as when the request is interrupted, gives 0 == 0 and re-enters
                // handleBluetoothToggle, which checks the permission again.
                val granted = ArrayList<String>()
                for (index in grantResults.indices) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        granted.add(permissions[index])
                    }
                }

                if (granted.size == grantResults.size) {
                    handleBluetoothToggle()
                } else {
                    showPermissionRationale(
                        requestCode,
                        msg = "This Permission required for access bluetooth.",
                        title = "Bluetooth Connect permission"
                    )
                }
            }
        }
    }
}
