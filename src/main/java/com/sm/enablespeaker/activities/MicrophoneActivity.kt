/*
 * Shows and toggles the system microphone mute state. initMicState, refreshMicState and onResume
 * read AudioManager.isMicrophoneMute to set the switch and the status text. A switch change goes
 * through setMicrophoneEnabled, which asks ForegroundService.service to mute or unmute and then to
 * update its widgets. The service calls refreshMicState back once this screen is registered as its
 * widget listener, and leaving the screen shows an interstitial first.
 */
package com.sm.enablespeaker.activities

import android.media.AudioManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.sm.enablespeaker.R
import com.sm.enablespeaker.services.ForegroundService
import base.BaseActivity
import listeners.CompletionListener
import listeners.WidgetUpdateListener
import utils.AdsHelper

class MicrophoneActivity : BaseActivity(), CompletionListener, WidgetUpdateListener {

    /**
     * Set in initMicState during onCreate, so it is ready before onResume reads it.
     */
    private lateinit var audioManager: AudioManager

    override fun getLayoutId() = R.layout.activity_microphone

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        setUpToolbar()
        setUpAds()
        initMicState()
        setUpListeners()
    }

    private fun setUpAds() {
        AdsHelper.loadBanner(this, findViewById(R.id.rlAds))
        AdsHelper.loadInterstitial(this)
    }

    private fun initMicState() {
        // Registers this screen for refreshMicState callbacks. Without a service instance,
        // nothing is registered and the screen relies on onResume to resync.
        ForegroundService.service?.setWidgetListener(this)
        audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        // The switch is checked when the mic is not muted. Its listener is attached later in init,
        // so this assignment triggers no mute or unmute.
        findViewById<SwitchCompat>(R.id.swMicrophone).isChecked = !audioManager.isMicrophoneMute
        if (audioManager.isMicrophoneMute)
            findViewById<AppCompatTextView>(R.id.tvMicrophoneStatus).text =
                getString(R.string.microphone_is_off)
        else
            findViewById<AppCompatTextView>(R.id.tvMicrophoneStatus).text =
                getString(R.string.microphone_is_on)

    }

    /**
     * true unmutes and false mutes. Each branch records the state with setMicrophoneMuted, applies
     * it, updates widgets for the current headphone mode, then sets the text.
     */
    private fun setMicrophoneEnabled(enabled: Boolean) {
        // Without the service nothing is muted or unmuted, so the switch and text go back to the
        // real state.
        if (ForegroundService.service == null) return refreshMicState()
        when (enabled) {
            true -> {
                ForegroundService.service?.setMicrophoneMuted(false)
                ForegroundService.service?.unmuteMicrophone()
                ForegroundService.service?.updateWidgets(ForegroundService.isHeadphoneMode)
                findViewById<AppCompatTextView>(R.id.tvMicrophoneStatus).text =
                    getString(R.string.microphone_is_on)

            }

            false -> {
                ForegroundService.service?.setMicrophoneMuted(true)
                ForegroundService.service?.muteMicrophone()
                ForegroundService.service?.updateWidgets(ForegroundService.isHeadphoneMode)
                findViewById<AppCompatTextView>(R.id.tvMicrophoneStatus).text =
                    getString(R.string.microphone_is_off)
            }
        }
    }

    private fun setUpListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { onBackClick(this@MicrophoneActivity, it) }
        // Fires for user taps and also for every isChecked change made in refreshMicState or
        // onResume that flips the switch.
        findViewById<SwitchCompat>(R.id.swMicrophone).setOnCheckedChangeListener { _, enabled ->
            setMicrophoneEnabled(enabled)
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(R.id.ivBack).run {
            setImageResource(R.drawable.ic_back_arrow)
            visibility = View.VISIBLE
        }
    }

    /**
     * Assigning isChecked fires the switch listener when the value changes, so a resync can also
     * run setMicrophoneEnabled. Example: with no service and the mic muted, turning the switch on
     * leads here and unchecks it. The listener then calls setMicrophoneEnabled(false), which calls
     * this again, and with nothing changed the chain stops.
     */
    override fun refreshMicState() {
        findViewById<SwitchCompat>(R.id.swMicrophone).isChecked = !audioManager.isMicrophoneMute
        if (audioManager.isMicrophoneMute)
            findViewById<AppCompatTextView>(R.id.tvMicrophoneStatus).text =
                getString(R.string.microphone_is_off)
        else
            findViewById<AppCompatTextView>(R.id.tvMicrophoneStatus).text =
                getString(R.string.microphone_is_on)
    }

    override fun getCallbacks(): CompletionListener = this

    /**
     * The interstitial is requested before the activity finishes.
     */
    override fun onBackPressed() {
        AdsHelper.showInterstitial(this)
        super.onBackPressed()
    }

    /**
     * Reached through getCallbacks; reloads both the banner and the interstitial.
     */
    override fun onComplete() {
        setUpAds()
    }

    /**
     * Resyncs with the system state, which may have changed while the screen was in the
     * background.
     */
    override fun onResume() {
        super.onResume()
        findViewById<SwitchCompat>(R.id.swMicrophone).isChecked = !audioManager.isMicrophoneMute
        if (audioManager.isMicrophoneMute)
            findViewById<AppCompatTextView>(R.id.tvMicrophoneStatus).text =
                getString(R.string.microphone_is_off)
        else
            findViewById<AppCompatTextView>(R.id.tvMicrophoneStatus).text =
                getString(R.string.microphone_is_on)
    }

    companion object {
        /**
         * The clicked view is unused; this forwards to onBackPressed so the interstitial step
         * runs.
         */
        private fun onBackClick(activity: MicrophoneActivity, it: View) {
            activity.onBackPressed()
        }
    }
}
