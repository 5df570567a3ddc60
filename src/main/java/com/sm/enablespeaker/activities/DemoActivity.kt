/*
 * Fills a promo screen from ad configuration JSON in DataUtils, parsed with Gson, using its
 * changeStatus block for the logo, description and button labels. The navigate button opens
 * changeStatus.playStoreUrl in a viewer. Skip opens MainActivity with a comeFromDemo flag and
 * finishes this screen. Back closes the whole task.
 */
package com.sm.enablespeaker.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import base.BaseActivity
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.sm.enablespeaker.R
import listeners.CompletionListener
import utils.DataUtils

class DemoActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_demo
    }

    override fun getCallbacks(): CompletionListener? {
        return null
    }

    /**
     * Set in init, called from onCreate, so it is ready before any click reaches onClick.
     */
    private lateinit var adDataResponse: AdDataResponse

    private fun init() {
        adDataResponse = Gson().fromJson(DataUtils.getAdDataJson(this), AdDataResponse::class.java)
        val data = adDataResponse.changeStatus
        try {
            // A failed logo load is caught and logged, so the text and listeners below are still
            // set up.
            Glide.with(this).load(data?.appLogo).into(findViewById<AppCompatImageView>(R.id.ivLogo)!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<TextView>(R.id.tvName)?.text = data?.description
        // Button text may hold two labels separated by "##"
        val arr = data?.buttonText?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        // Trace: "Install##Open" gives two labels, one for each button. "Open" gives one element,
        // so tvNavigate shows the whole text. "Open##" also gives one element, because trailing
        // empty parts are dropped. A null buttonText makes arr null, and the else branch runs.
        when (arr?.size == 2) {
            true -> {
                findViewById<TextView>(R.id.tvInstall)?.text = arr?.get(0)
                findViewById<TextView>(R.id.tvNavigate)?.text = arr?.get(1)
            }
            else -> findViewById<TextView>(R.id.tvNavigate)?.text = data?.buttonText
        }
        setUpClickListeners()
    }

    /**
     * A null URL does nothing; otherwise an ACTION_VIEW intent is started for it.
     */
    private fun openUrl(url: String?) {
        url?.let {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        }
    }

    override fun onBackPressed() {
        // Finishes this activity and every activity below it in the task, instead of only this
        // one.
        finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatTextView>(R.id.tvNavigate).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvNavigate -> openUrl(adDataResponse.changeStatus?.playStoreUrl)
            R.id.tvSkip -> navigateToMain()
        }
    }

    /**
     * The comeFromDemo extra marks MainActivity's launch as coming from here, and finish() keeps
     * back on MainActivity from returning to this screen.
     */
    private fun navigateToMain() {
        val intent = Intent(this@DemoActivity, MainActivity::class.java)
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        finish()
    }

}
