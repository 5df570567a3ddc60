/*
 * Checks the two screens that settings opens: the three-page how-to-use walkthrough and the
 * license credits page. settings() goes home, taps the end icon and opens the settings screen.
 * assertPage() then reads the dots, the previous button and the next button's text, all of which
 * follow the pager's current page.
 */
package com.sm.enablespeaker

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.sm.enablespeaker.activities.InformationActivity
import com.sm.enablespeaker.activities.LicenseDetailActivity
import com.sm.enablespeaker.activities.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InfoTest : AppTest() {

    private fun settings(): SettingActivity {
        click(home(), R.id.ivEnd)
        return Host.open(SettingActivity::class.java)
    }

    /**
     * page runs from 0 to 2, and only the dot at that index shows the selected drawable. Previous
     * is gone on page 0, and next reads finish on page 2. For page 1, one dot is selected,
     * previous is visible and next reads next.
     */
    private fun assertPage(screen: InformationActivity, page: Int) {
        val dots = screen.findViewById<LinearLayout>(R.id.llDots)
        assertEquals(3, dots.childCount)
        for (index in 0 until 3) {
            val dot = shadowOf((dots.getChildAt(index) as ImageView).drawable).createdFromResId
            assertEquals(if (index == page) R.drawable.ic_dot_selected else R.drawable.ic_dot_unselected, dot)
        }
        val previous = screen.findViewById<View>(R.id.tv_previous).visibility
        assertEquals(if (page == 0) View.GONE else View.VISIBLE, previous)
        val next = screen.findViewById<TextView>(R.id.tv_next).text.toString()
        assertEquals(screen.getString(if (page == 2) R.string.finish else R.string.next), next)
    }

    @Test
    fun howToUseWalksThroughThreePages() {
        click(settings(), R.id.tvHowToUse)
        val screen = Host.open(InformationActivity::class.java)
        val pager = screen.findViewById<ViewPager>(R.id.view_pager)
        // The adapter must offer exactly three pages, matching the three dots checked in
        // assertPage.
        assertEquals(3, pager.adapter!!.count)
        assertPage(screen, 0)
        click(screen, R.id.tv_next)
        assertPage(screen, 1)
        click(screen, R.id.tv_previous)
        assertPage(screen, 0)
        // Page 2 is set on the pager directly, not through the buttons. The dots and buttons must
        // still follow once the looper has run.
        pager.currentItem = 2
        Host.idle()
        assertPage(screen, 2)
        // instantiateItem returns the fragment for page 2. requireView fails unless that
        // fragment's view has been created.
        val lastPage = (pager.adapter!!.instantiateItem(pager, 2) as Fragment).requireView()
        assertEquals(screen.getString(R.string.title3), lastPage.findViewById<TextView>(R.id.tvInfoTitle).text.toString())
        assertEquals(screen.getString(R.string.msg3), lastPage.findViewById<TextView>(R.id.tvInfoMessage).text.toString())
        assertFalse(screen.isFinishing)
        // On the last page, next finishes the screen instead of moving on.
        click(screen, R.id.tv_next)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun licenseCreditsShowTheAssetPage() {
        click(settings(), R.id.tvLicenseCredits)
        val screen = Host.open(LicenseDetailActivity::class.java)
        val web = screen.findViewById<WebView>(R.id.wvAll)
        // The page is loaded from the app's assets. The next line reads the same asset to confirm
        // it exists and holds the credits text.
        assertEquals("file:///android_asset/license/license.html", shadowOf(web).lastLoadedUrl)
        assertTrue(screen.assets.open("license/license.html").bufferedReader().readText().contains("Retrofit"))
        assertEquals(screen.getString(R.string.license_credits), screen.findViewById<TextView>(R.id.tvToolbarTitle).text.toString())
        // The toolbar's end icon closes this screen.
        click(screen, R.id.ivEnd)
        assertTrue(screen.isFinishing)
    }
}
