/*
 * Settings screen with a toolbar and two entries, which open InformationActivity and
 * LicenseDetailActivity through BaseActivity.openActivity.
 */
package com.sm.enablespeaker.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import base.BaseActivity
import com.sm.enablespeaker.R
import listeners.CompletionListener

/**
 * Opens the how-to-use pages and the license credits.
 */
class SettingActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_setting

    /**
     * With no callbacks, completion of BaseActivity's ad setup does nothing on this screen.
     */
    override fun getCallbacks(): CompletionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first, because BaseActivity sets the content view there and the
        // lookups below depend on it.
        super.onCreate(savedInstanceState)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.setting)
        // The back arrow acts like the system back action.
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        findViewById<AppCompatTextView>(R.id.tvHowToUse).setOnClickListener {
            openActivity(Intent(this, InformationActivity::class.java))
        }
        findViewById<AppCompatTextView>(R.id.tvLicenseCredits).setOnClickListener {
            openActivity(Intent(this, LicenseDetailActivity::class.java))
        }
    }
}
