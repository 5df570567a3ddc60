/*
 * Launches the app to the home screen with and without a served "/app/getAds" answer, and checks
 * the home tiles and the ad data and flag the launcher stored.
 */
package com.sm.enablespeaker

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import utils.DataUtils

class StartTest : AppTest() {

    private fun assertTilesShown(main: android.app.Activity) {
        // All five views, the four tiles and the home switch, must be shown.
        for (id in intArrayOf(R.id.llHeadphoneSpeaker, R.id.llMicrophone, R.id.llMusic, R.id.llBluetooth, R.id.switchHome)) {
            assertTrue(main.findViewById<View>(id).isShown)
        }
    }

    @Test
    fun launcherStoresServedAdDataAndOpensHome() {
        // With this body served, the launcher must set isStatusChanged and store JSON containing
        // the description.
        serve("/app/getAds" to """{"changeStatus":{"description":"Try our radio"}}""")
        val main = home()
        assertTilesShown(main)
        assertTrue(prefs.getBoolean("isStatusChanged", false))
        assertTrue(DataUtils.getAdDataJson(main).contains("Try our radio"))
    }

    @Test
    fun launcherOpensHomeWhenServerIsDown() {
        // With nothing served, home still opens, the flag stays false and the stored ad data is
        // "{}".
        val main = home()
        assertTilesShown(main)
        assertFalse(main.isFinishing)
        assertFalse(prefs.getBoolean("isStatusChanged", false))
        assertEquals("{}", DataUtils.getAdDataJson(main))
    }
}
