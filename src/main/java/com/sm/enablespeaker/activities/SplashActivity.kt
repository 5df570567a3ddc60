/*
 * Launcher screen. On an IO coroutine it requests the ad data for this app's key, then stores the
 * JSON and whether a changeStatus came back. It then switches to the main thread to start
 * MainActivity and finish. When the request fails or returns no body, the stored values from an
 * earlier run stay as they were and the flow still continues. onDestroy cancels the scope.
 */
package com.sm.enablespeaker.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.sm.enablespeaker.R
import com.sm.enablespeaker.datalayers.retrofit.ApiInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import utils.DataUtils

/**
 * The launcher: stores the ad server's data for this app, then opens MainActivity, also when the
 * server cannot be reached.
 */
class SplashActivity : AppCompatActivity() {
    /**
     * The IO dispatcher is used because fetchAdData blocks on the network.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        scope.launch {
            fetchAdData()
            withContext(Dispatchers.Main) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Runs synchronously, so it must be called off the main thread.
     */
    private fun fetchAdData() {
        try {
            val api = Retrofit.Builder()
                .baseUrl(getString(R.string.ad_server_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface::class.java)
            // execute blocks until the response arrives. An empty body returns early, which leaves
            // both stored values unchanged.
            val data = api.getServerAdsUsingAppKey(getString(R.string.app_key)).execute().body() ?: return
            AppPref.instance.setValue(DataUtils.AD_DATA_KEY, Gson().toJson(data))
            // Stores true only when the response had a changeStatus object; a body of {} stores
            // false.
            AppPref.instance.setValue("isStatusChanged", data.changeStatus != null)
        } catch (e: Exception) {
            // Any exception, including a failed connection, is logged and otherwise ignored.
            Logger.logOnly("SplashActivity", "ad data not fetched: $e")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the screen is destroyed first, the switch to the main thread is cancelled, so
        // MainActivity is not started from here.
        scope.cancel()
    }
}
