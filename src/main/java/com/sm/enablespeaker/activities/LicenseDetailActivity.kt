/*
 * Shows license credits by loading HTML from the app's license asset folder into a WebView. A
 * toolbar title is set, and an end icon acts as back. init sets up the toolbar, gives the WebView
 * 20-pixel side margins and colours the status bar, then loads the content. getCallbacks returns
 * null, so this screen gives the base class no completion listener.
 */
package com.sm.enablespeaker.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.sm.enablespeaker.R
import base.BaseActivity
import listeners.CompletionListener
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {
    @LayoutRes
    override fun getLayoutId(): Int? {
        return R.layout.comman_activity_webview_all
    }

    override fun getCallbacks(): CompletionListener? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        setUpToolbar()
        val wvContent = findViewById<WebView>(R.id.wvAll)
        val lp = wvContent?.layoutParams
        val marginLayoutParams = lp as ViewGroup.MarginLayoutParams
        // setMargins takes pixels, so the visible gap depends on screen density.
        marginLayoutParams.setMargins(20, 0, 20, 0)
        wvContent?.layoutParams = marginLayoutParams
        this.window.statusBarColor = (ContextCompat.getColor(
            this,
            R.color.colorPrimary
        ))
        loadUrl()
    }

    private fun loadUrl() {
        val wvAll = findViewById<WebView>(R.id.wvAll)
        if (wvAll != null) {
            wvAll.clearCache(true)
            wvAll.settings.builtInZoomControls = true
            wvAll.setInitialScale(2)
            wvAll.settings.loadWithOverviewMode = true
            wvAll.settings.useWideViewPort = true
            try {
                val files = assets.list(assetDir)!!
                // Every file ending in .html calls loadUrl in turn, so the WebView ends on the
                // last one listed.
                for (fileName in files) {
                    if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".html")) {
                        wvAll.loadUrl("file:$pathSeparator$pathSeparator${pathSeparator}android_asset$pathSeparator$assetDir$pathSeparator$fileName")
                    }
                }
            } catch (e: IOException) {
                // An IOException while listing the assets is only printed, and no page is loaded.
                e.printStackTrace()
            }
        }
    }

    private fun setUpToolbar() {
        val tvItemName =
            findViewById<TextView>(R.id.tvToolbarTitle)
        tvItemName?.text = getString(R.string.license_credits)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener {
            onBackClicked(
                this@LicenseDetailActivity
            )
        }
    }

    private fun onBackClicked(activity: LicenseDetailActivity) {
        activity.onBackPressed()
    }

    companion object {
        private const val assetDir = "license"
        private const val pathSeparator = "/"
    }
}
