/*
 * Shows a screen with two seek bars: one for the music stream volume and one for a booster
 * percentage stored under "boosterValue" in AppPref. Changes go to the running ForegroundService
 * through its static service reference, and are not applied while that reference is null. init
 * fills both bars from the AudioManager and the preference before any listeners exist, so the
 * starting values never reach the service. Four preset buttons set both bars and the service when
 * pressed, and keep a highlighted style until the finger lifts. The hardware volume keys are taken
 * over to step the stream and resync the volume bar.
 */
package com.sm.enablespeaker.activities

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.common.module.storage.AppPref
import com.sm.enablespeaker.R
import com.sm.enablespeaker.services.ForegroundService
import listeners.CompletionListener
import utils.AdsHelper

class VolumeBoosterActivity : BaseActivity(), CompletionListener {

    /**
     * Assigned once in init and read with !! afterwards, so it is null only before init runs.
     */
    private var audioManager: AudioManager? = null

    override fun getLayoutId(): Int? {
        return R.layout.activity_volume_booster
    }

    /**
     * BaseActivity gets this activity as its CompletionListener, and any onComplete it fires
     * reloads both ads through setUpAds.
     */
    override fun getCallbacks(): CompletionListener {
        return this
    }

    override fun onComplete() {
        setUpAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        setUpToolbar()
        setUpAds()
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The bar's range matches the stream's own steps, so one notch is one volume index: with a
        // stream maximum of 15, progress 7 is index 7.
        findViewById<AppCompatSeekBar>(R.id.sbVolume).max = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
        findViewById<AppCompatSeekBar>(R.id.sbBooster).max = 100
        findViewById<AppCompatSeekBar>(R.id.sbVolume).progress = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)!!
        // Same key that the booster listener and the preset buttons write, with 0 used when
        // nothing is stored yet.
        findViewById<AppCompatSeekBar>(R.id.sbBooster).progress = AppPref.instance.sharedPreferences.getInt("boosterValue", 0)
        // Progress is set above before the listeners are attached here, so restoring the saved
        // values does not call setVolume or applyBooster.
        setUpTouchListeners()
        setUpListeners()
    }

    private fun setUpListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatSeekBar>(R.id.sbVolume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so programmatic changes from the key handler and the preset
                // buttons also reach setVolume. Without a service instance, the volume is not
                // applied.
                ForegroundService.service?.setVolume(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        findViewById<AppCompatSeekBar>(R.id.sbBooster).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The new value is saved before applyBooster is called, and applyBooster takes no
                // argument.
                AppPref.instance.setValue("boosterValue", progress)
                ForegroundService.service?.applyBooster()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    private fun setUpAds() {
        AdsHelper.loadBanner(this, findViewById<RelativeLayout>(R.id.rlContainer))
        AdsHelper.loadInterstitial(this)
    }

    /**
     * The touch listeners consume the event without calling performClick, which is what this lint
     * warning is about.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpTouchListeners() {
        findViewById<AppCompatTextView>(R.id.tvHalfVolume).setOnTouchListener { _, event ->
            applyHalfVolume(event)
            // Returning true claims the ACTION_DOWN, so the matching ACTION_UP is delivered here
            // too and can restore the normal style.
            return@setOnTouchListener true
        }
        findViewById<AppCompatTextView>(R.id.tvZeroBoost).setOnTouchListener { _, event ->
            applyZeroBoost(event)
            return@setOnTouchListener true
        }
        findViewById<AppCompatTextView>(R.id.tvFiftyBoost).setOnTouchListener { _, event ->
            applyFiftyBoost(event)
            return@setOnTouchListener true
        }
        findViewById<AppCompatTextView>(R.id.tvMaxBoost).setOnTouchListener { _, event ->
            applyMaxBoost(event)
            return@setOnTouchListener true
        }
    }

    /**
     * Sets the stream to half its maximum by integer division (a maximum of 15 gives 7) and the
     * booster to 0. setVolume and applyBooster are called directly because SeekBar does not notify
     * its listener when progress is set to the value it already has. When the value does change,
     * the listeners fire as well and repeat the same call with the same value.
     */
    private fun applyHalfVolume(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val halfVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)?.div(2)
            ForegroundService.service?.setVolume(halfVolume!!)
            AppPref.instance.setValue("boosterValue", 0)
            findViewById<AppCompatSeekBar>(R.id.sbVolume).progress = halfVolume!!
            findViewById<AppCompatSeekBar>(R.id.sbBooster).progress = 0
            ForegroundService.service?.applyBooster()
            // The pressed style stays on until the ACTION_UP branch below puts back the white text
            // and home-screen gradient.
            findViewById<AppCompatTextView>(R.id.tvHalfVolume).apply {
                setTextColor(ContextCompat.getColor(this@VolumeBoosterActivity, R.color.volumeBoosterTextColor))
                setBackgroundResource(R.drawable.drawable_gradient_lavendor_bg)
            }
        } else if (event.action == MotionEvent.ACTION_UP) {
            findViewById<AppCompatTextView>(R.id.tvHalfVolume).apply {
                setTextColor(ContextCompat.getColor(this@VolumeBoosterActivity, R.color.white))
                setBackgroundResource(R.drawable.drawable_gradient_homescreen_bg)
            }
        }
    }

    /**
     * Volume to the stream maximum with the booster at 0, following the same order and style
     * handling as applyHalfVolume.
     */
    private fun applyZeroBoost(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            ForegroundService.service?.setVolume(maxVolume!!)
            AppPref.instance.setValue("boosterValue", 0)
            findViewById<AppCompatSeekBar>(R.id.sbVolume).progress = maxVolume!!
            findViewById<AppCompatSeekBar>(R.id.sbBooster).progress = 0
            ForegroundService.service?.applyBooster()
            findViewById<AppCompatTextView>(R.id.tvZeroBoost).apply {
                setTextColor(ContextCompat.getColor(this@VolumeBoosterActivity, R.color.volumeBoosterTextColor))
                setBackgroundResource(R.drawable.drawable_gradient_lavendor_bg)
            }
        } else if (event.action == MotionEvent.ACTION_UP) {
            findViewById<AppCompatTextView>(R.id.tvZeroBoost).apply {
                setTextColor(ContextCompat.getColor(this@VolumeBoosterActivity, R.color.white))
                setBackgroundResource(R.drawable.drawable_gradient_homescreen_bg)
            }
        }
    }

    /**
     * Volume to the stream maximum with the booster at 50, half of the booster bar's range of 100.
     */
    private fun applyFiftyBoost(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            ForegroundService.service?.setVolume(maxVolume!!)
            AppPref.instance.setValue("boosterValue", 50)
            findViewById<AppCompatSeekBar>(R.id.sbVolume).progress = maxVolume!!
            findViewById<AppCompatSeekBar>(R.id.sbBooster).progress = 50
            ForegroundService.service?.applyBooster()
            findViewById<AppCompatTextView>(R.id.tvFiftyBoost).apply {
                setTextColor(ContextCompat.getColor(this@VolumeBoosterActivity, R.color.volumeBoosterTextColor))
                setBackgroundResource(R.drawable.drawable_gradient_lavendor_bg)
            }
        } else if (event.action == MotionEvent.ACTION_UP) {
            findViewById<AppCompatTextView>(R.id.tvFiftyBoost).apply {
                setTextColor(ContextCompat.getColor(this@VolumeBoosterActivity, R.color.white))
                setBackgroundResource(R.drawable.drawable_gradient_homescreen_bg)
            }
        }
    }

    /**
     * Volume to the stream maximum with the booster at 100, the top of the booster bar set in
     * init.
     */
    private fun applyMaxBoost(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            ForegroundService.service?.setVolume(maxVolume!!)
            AppPref.instance.setValue("boosterValue", 100)
            findViewById<AppCompatSeekBar>(R.id.sbVolume).progress = maxVolume!!
            findViewById<AppCompatSeekBar>(R.id.sbBooster).progress = 100
            ForegroundService.service?.applyBooster()
            findViewById<AppCompatTextView>(R.id.tvMaxBoost).apply {
                setTextColor(ContextCompat.getColor(this@VolumeBoosterActivity, R.color.volumeBoosterTextColor))
                setBackgroundResource(R.drawable.drawable_gradient_lavendor_bg)
            }
        } else if (event.action == MotionEvent.ACTION_UP) {
            findViewById<AppCompatTextView>(R.id.tvMaxBoost).apply {
                setTextColor(ContextCompat.getColor(this@VolumeBoosterActivity, R.color.white))
                setBackgroundResource(R.drawable.drawable_gradient_homescreen_bg)
            }
        }
    }

    private fun setUpToolbar() {
        // Reuses the shared toolbar views: the title text is set here and the back arrow, hidden
        // by default in the layout, is made visible.
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.volume_booster)
        findViewById<AppCompatImageView>(R.id.ivBack).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView>(R.id.ivBack).visibility = View.VISIBLE
    }

    // Volume keys adjust the music stream and keep the volume seek bar in sync.
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // The event is assumed non-null, and only its action and key code are read.
        val action = event!!.action
        return when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (action == KeyEvent.ACTION_DOWN) {
                    // Moves the stream by one step with an audible tone. The bar is then set to
                    // the level the AudioManager reports, and through the sbVolume listener the
                    // service's setVolume receives it as well.
                    audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND)
                    findViewById<AppCompatSeekBar>(R.id.sbVolume).progress = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)!!
                }
                // True is returned for both the press and the release, so the system never handles
                // these keys on this screen; only the press changes the volume.
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (action == KeyEvent.ACTION_DOWN) {
                    audioManager?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND)
                    findViewById<AppCompatSeekBar>(R.id.sbVolume).progress = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)!!
                }
                true
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

}
