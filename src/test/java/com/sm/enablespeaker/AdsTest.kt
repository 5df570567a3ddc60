/*
 * Robolectric tests for the server ad flow and for banner ads. Each test serves a fixed response
 * for the ads endpoint, lets the home screen start, and checks what the user sees. With a
 * changeStatus, home finishes itself and DemoActivity shows the promoted app. With an empty
 * object, home stays and each tool screen shows a banner, and the banners disappear once
 * REMOVE_ADS_KEY is stored. A last test checks that finishing the ad setup redraws home.
 */
package com.sm.enablespeaker

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sm.enablespeaker.activities.BluetoothActivity
import com.sm.enablespeaker.activities.DemoActivity
import com.sm.enablespeaker.activities.HeadphoneSpeakerActivity
import com.sm.enablespeaker.activities.MainActivity
import com.sm.enablespeaker.activities.MicrophoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AdsTest : AppTest() {

    /**
     * Serves a changeStatus with the given button text, checks that home finishes itself, and
     * opens the DemoActivity that home started.
     */
    private fun promoted(buttonText: String): DemoActivity {
        serve("/app/getAds" to """{"changeStatus":{"appLogo":"http://127.0.0.1:8089/logo.png",
            "description":"A radio app","buttonText":"$buttonText","playStoreUrl":"market://details?id=radio"}}""")
        val main = home()
        assertTrue(main.isFinishing)
        return Host.open(DemoActivity::class.java)
    }

    /**
     * The banner container's first child is a TextView whose text is Ad when a banner was shown.
     */
    private fun bannerText(container: ViewGroup) = (container.getChildAt(0) as TextView).text.toString()

    @Test
    fun statusChangeShowsThePromotedAppOnceAndItsLinks() {
        // ## separates the two button labels: the text before it goes on the install button and
        // the text after it on the open button.
        val demo = promoted("Install##Open")
        assertEquals("A radio app", text(demo, R.id.tvName))
        assertEquals("Install", text(demo, R.id.tvInstall))
        assertEquals("Open", text(demo, R.id.tvNavigate))
        // The open button starts a VIEW intent for the store url taken from the response.
        click(demo, R.id.tvNavigate)
        val store = Host.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=radio", store.dataString)
        // Skip closes the promotion. The home screen opened afterwards stays and starts nothing,
        // so the promotion is shown only once.
        click(demo, R.id.tvSkip)
        assertTrue(demo.isFinishing)
        val main = Host.open(MainActivity::class.java)
        assertFalse(main.isFinishing)
        assertEquals(null, Host.nextStarted())
        // A second DemoActivity, built directly, closes when back is pressed.
        val again = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        again.onBackPressed()
        assertTrue(again.isFinishing)
    }

    @Test
    fun oneButtonLabelGoesWholeOnTheOpenButton() {
        // With nothing after the separator, the whole label, separator included, stays on the open
        // button.
        val demo = promoted("Open##")
        assertEquals("Open##", text(demo, R.id.tvNavigate))
    }

    @Test
    fun withoutStatusChangeHomeStaysAndScreensShowTheBannerUntilAdsAreRemoved() {
        serve("/app/getAds" to "{}")
        val main = home()
        assertFalse(main.isFinishing)
        // The default of true shows that false was actually written for the empty response.
        assertFalse(prefs.getBoolean("isStatusChanged", true))
        assertEquals("Ad", bannerText(main.findViewById(R.id.adsViewerFlNoAdsHome)))
        // Maps each home tile to the screen it opens and to the id of that screen's banner
        // container.
        val screens = mapOf(
            R.id.llHeadphoneSpeaker to (HeadphoneSpeakerActivity::class.java to R.id.rootView),
            R.id.llMicrophone to (MicrophoneActivity::class.java to R.id.rlAds),
            R.id.llBluetooth to (BluetoothActivity::class.java to R.id.flBottomBanner)
        )
        for ((tile, screen) in screens) {
            click(main, tile)
            val opened = Host.open(screen.first)
            val banner = opened.findViewById<ViewGroup>(screen.second)
            assertEquals(View.VISIBLE, banner.visibility)
            assertEquals("Ad", bannerText(banner))
        }
        // commit writes synchronously, so the flag is in place before home comes back.
        prefs.edit().putBoolean("REMOVE_ADS_KEY", true).commit()
        // When home comes back it hides its banner, and a newly opened screen hides its banner
        // too.
        Host.comeBack(main)
        assertEquals(View.GONE, main.findViewById<View>(R.id.adsViewerFlNoAdsHome).visibility)
        click(main, R.id.llMicrophone)
        assertEquals(View.GONE, Host.open(MicrophoneActivity::class.java).findViewById<View>(R.id.rlAds).visibility)
    }

    @Test
    fun adSetupCompletionRedrawsTheHomeScreen() {
        // The activity is only created, so the ad-setup callback has not run yet when the flag is
        // set.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        prefs.edit().putBoolean("REMOVE_ADS_KEY", true).commit()
        assertEquals(View.GONE, main.findViewById<View>(R.id.layAdFree).visibility)
        // Running the pending tasks lets the ad setup complete. Its callback redraws home, which
        // now shows layAdFree and hides layMainAdFree.
        Host.idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layAdFree).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layMainAdFree).visibility)
    }
}
