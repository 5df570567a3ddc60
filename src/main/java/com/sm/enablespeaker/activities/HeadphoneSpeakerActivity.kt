/*
 * Lets the user switch audio between the speaker and headphones through ForegroundService. That
 * service's static isHeadphoneMode flag and nullable service instance hold the shared state. The
 * screen reads the flag in init and again in onResume. A tap changes the flag, the speakerphone
 * and the widgets, and then the switch and title. Once init has registered this activity as the
 * service's VolumeListener, the service's mode callbacks repaint the screen. Leaving through back
 * releases resources and shows an interstitial before the activity finishes.
 */
package com.sm.enablespeaker.activities

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.sm.enablespeaker.R
import com.sm.enablespeaker.services.ForegroundService
import base.BaseActivity
import listeners.VolumeListener
import listeners.CompletionListener
import utils.AdsHelper

/**
 * A checked switch means speaker mode, and ForegroundService.isHeadphoneMode true means
 * headphone mode. Every path that updates the screen keeps the switch equal to the negated flag.
 */
class HeadphoneSpeakerActivity : BaseActivity(),
    CompletionListener, VolumeListener {
    /**
     * Assigned in init. It is read only in toggleSpeakerMode, which runs from a click and so after
     * init.
     */
    private lateinit var audioManager: AudioManager
    override fun getLayoutId(): Int {
        return R.layout.activity_headphone_speaker
    }

    override fun getCallbacks(): CompletionListener {
        return this
    }

    /**
     * Reached through the CompletionListener returned by getCallbacks. It requests ads again, in
     * addition to the load init already did.
     */
    override fun onComplete() {
        setUpAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    private fun init() {
        setUpToolbar()
        setUpAds()
        // If the service is not running, no listener is registered and mode callbacks never reach
        // this screen.
        ForegroundService.service?.setVolumeListener(this)
        audioManager = this.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The switch shows the negated flag: with isHeadphoneMode true it is unchecked and the
        // headphone title is shown.
        findViewById<Switch>(R.id.speaker_headphone).isChecked = !ForegroundService.isHeadphoneMode
        if (ForegroundService.isHeadphoneMode) {
            findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.now_device_is_in_headphone_mode)
        } else {
            findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.device_is_in_speaker_mode)
        }

        setUpClickListeners()
    }

    private fun setUpAds() {
        AdsHelper.loadBanner(this, findViewById(R.id.rootView))
        AdsHelper.loadInterstitial(this)
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(R.id.iv_start).setOnClickListener {
            onBackPressed()
        }

        findViewById<RelativeLayout>(R.id.fl_speaker_headphone).setOnClickListener {
            toggleSpeakerMode()
        }
    }

    private fun toggleSpeakerMode() {
        // The current switch state, not the flag, picks the branch. Checked (speaker) moves to
        // headphone mode; unchecked moves to speaker mode.
        if (findViewById<Switch>(R.id.speaker_headphone).isChecked) {
            // Both directions need a connected headphone. With no service instance the comparison
            // with true is false, so the toast is shown instead.
            if (ForegroundService.service?.isHeadphoneConnected() == true) {
                ForegroundService.isHeadphoneMode = true
                ForegroundService.service?.disableSpeakerphone()
                // Runs after the flag is set, so the widgets receive the new mode.
                ForegroundService.service?.updateWidgets(ForegroundService.isHeadphoneMode)
                findViewById<Switch>(R.id.speaker_headphone).isChecked = false
                findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.now_device_is_in_headphone_mode)
            } else {
                showMessage(getString(R.string.headphone_not_connected), androidToast = true, Toast.LENGTH_LONG, Gravity.CENTER)
            }
        } else {
            if (ForegroundService.service?.isHeadphoneConnected() == true) {
                ForegroundService.isHeadphoneMode = false
                ForegroundService.service?.enableSpeakerphone()
                ForegroundService.service?.updateWidgets(ForegroundService.isHeadphoneMode)
                // Speaker mode sets music volume to half the maximum by integer division; for
                // example, a maximum of 15 gives 7.
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                val volume = (maxVolume / 2)
                ForegroundService.service?.setVolume(volume)
                findViewById<Switch>(R.id.speaker_headphone).isChecked = true
                findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.device_is_in_speaker_mode)
            } else {
                showMessage(getString(R.string.headphone_not_connected), androidToast = true, Toast.LENGTH_LONG, Gravity.CENTER)
            }
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(R.id.iv_start).setImageResource(R.drawable.ic_back_arrow)
        findViewById<AppCompatImageView>(R.id.iv_start).visibility = View.VISIBLE
    }

    override fun onHeadphoneMode() {
        findViewById<Switch>(R.id.speaker_headphone).isChecked = false
        findViewById<AppCompatTextView>(R.id.tv_title).text =
            getString(R.string.now_device_is_in_headphone_mode)
    }

    override fun onSpeakerMode() {
        findViewById<Switch>(R.id.speaker_headphone).isChecked = true
        findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.device_is_in_speaker_mode)
        ForegroundService.service?.disableSpeakerphone()
    }

    /**
     * Re-derives the switch and title from the shared flag, in the same way as init and onResume.
     */
    override fun onModeChanged() {
        findViewById<Switch>(R.id.speaker_headphone).isChecked = !ForegroundService.isHeadphoneMode
        if (ForegroundService.isHeadphoneMode) {
            findViewById<AppCompatTextView>(R.id.tv_title).text =
                getString(R.string.now_device_is_in_headphone_mode)
        } else {
            findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.device_is_in_speaker_mode)
        }
    }

    override fun onBackPressed() {
        // Resources are released and the interstitial requested before super finishes the
        // activity. onDestroy calls releaseResources again afterwards.
        releaseResources()
        AdsHelper.showInterstitial(this)
        super.onBackPressed()
    }

    /**
     * The static flag can change while this screen is paused, so it is read again on every resume.
     */
    override fun onResume() {
        super.onResume()
        findViewById<Switch>(R.id.speaker_headphone).isChecked = !ForegroundService.isHeadphoneMode
        if (ForegroundService.isHeadphoneMode) {
            findViewById<AppCompatTextView>(R.id.tv_title).text =
                getString(R.string.now_device_is_in_headphone_mode)
        } else {
            findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.device_is_in_speaker_mode)
        }
    }
}
