/*
 * Runs a three-page introduction in a ViewPager, with Previous and Next text buttons and a row of
 * indicator dots. init loads the three InfoModel pages before building the adapter, because the
 * adapter is made from that list. Only then does it draw the first page's buttons and dots. After
 * init, the pager's onPageSelected callback is the only place currentPage changes: the buttons
 * move the pager, and that callback refreshes the buttons and dots. Next on the last page leaves
 * through onBackPressed.
 */
package com.sm.enablespeaker.activities

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.sm.enablespeaker.R
import com.sm.enablespeaker.datalayers.models.InfoModel
import base.BaseActivity
import listeners.CompletionListener
import adapters.InfoFragmentAdapter
import utils.PageIndicatorUtils
import utils.AdsHelper

class InformationActivity : BaseActivity(),
    CompletionListener {
    /**
     * Stays null until setUpViewPager runs. While it is null, updateDots skips drawing the dots.
     */
    private var pagerAdapter: InfoFragmentAdapter? = null
    private val infoModels = mutableListOf<InfoModel>()
    /**
     * Index of the page shown, from 0 to 2 for the three pages.
     */
    private var currentPage = 0

    @LayoutRes
    override fun getLayoutId(): Int {
        return R.layout.activity_information
    }

    override fun getCallbacks(): CompletionListener {
        return this
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onComplete() {
        AdsHelper.loadBanner(
            this,
            findViewById(R.id.rootView)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        AdsHelper.loadBanner(this, findViewById(R.id.rootView))
        loadInfoScreens()
        setUpViewPager()
        setUpClickListeners()
        // Draws the first page's buttons and dots directly rather than waiting for a page change.
        currentPage = 0
        updateDots(currentPage)
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatTextView>(R.id.tv_previous).setOnClickListener {
            // currentPage only decides whether a move is allowed. The move itself steps from the
            // pager's own currentItem.
            navigatePage(true, currentPage)
        }

        findViewById<AppCompatTextView>(R.id.tv_next).setOnClickListener {
            navigatePage(false, currentPage)
        }
    }

    /**
     * The last index is fixed at 2, which matches the three pages loaded. Position 0 hides
     * Previous, and position 2 labels Next as finish.
     */
    private fun updateButtons(position: Int) {
        if (position == 0)
        {
            findViewById<AppCompatTextView>(R.id.tv_previous).visibility = View.GONE
        }
        else
        {
            findViewById<AppCompatTextView>(R.id.tv_previous).visibility = View.VISIBLE
        }

        if (position == 2)
        {
            findViewById<AppCompatTextView>(R.id.tv_next).text = getString(R.string.finish)
        }
        else
        {
            findViewById<AppCompatTextView>(R.id.tv_next).text = getString(R.string.next)
        }
    }

    private fun navigatePage(previous: Boolean, position: Int) {
        if (!previous)
        {
            // For example, position 1 animates to page 2, and position 2 leaves the screen instead
            // of paging.
            if (position < 2) {
                findViewById<ViewPager>(R.id.view_pager).setCurrentItem(
                    findViewById<ViewPager>(
                        R.id.view_pager
                    ).currentItem + 1, true
                )
            } else if (position == 2) {
                onBackPressed()
            }
        }
        else
        {
            // On page 0 nothing happens; updateButtons also hides Previous there.
            if (position > 0) {
                findViewById<ViewPager>(R.id.view_pager).setCurrentItem(
                    findViewById<ViewPager>(
                        R.id.view_pager
                    ).currentItem - 1, true
                )
            }
        }
    }

    private fun loadInfoScreens() {
        infoModels.add(
            InfoModel(
                R.drawable.ic_info_screen_1,
                getString(R.string.title1),
                getString(R.string.msg1)
            )
        )
        infoModels.add(
            InfoModel(
                R.drawable.ic_info_screen_2,
                getString(R.string.title2),
                getString(R.string.msg2)
            )
        )
        infoModels.add(
            InfoModel(
                R.drawable.ic_info_screen_3,
                getString(R.string.title3),
                getString(R.string.msg3)
            )
        )
    }

    private fun updateDots(position: Int) {
        updateButtons(position)
        // The dot count comes from the adapter, which gives three dots for the three loaded pages.
        pagerAdapter?.let {
            PageIndicatorUtils.updateDots(
                this,
                position, it.count, findViewById(R.id.llDots)
            )
        }
    }

    private fun setUpViewPager() {
        pagerAdapter = InformationPagerAdapter(
            supportFragmentManager,
            infoModels
        )

        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter

        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Fires for both swipes and button moves, which keeps currentPage in step with the
            // pager.
            override fun onPageSelected(position: Int) {
                currentPage = position
                updateDots(currentPage)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }
}
