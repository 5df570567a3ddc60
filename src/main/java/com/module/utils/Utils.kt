/*
 * Two Context extensions build, size and show modal dialogs from layouts, forward the positive
 * button to a caller-supplied listener and dismiss themselves. The ad-free dialog is a plain
 * buy/cancel prompt. The rate dialog plays a zoom animation on a smiley rating view. When the
 * animation ends, a Handler-posted runnable steps the selected smile from 0 to 4 every 200 ms and
 * then reveals the rate layout. Each dismiss path also removes that runnable so it stops touching
 * the dialog's views.
 */
package com.module.utils

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.hsalf.smilerating.SmileRating
import com.module.R

/**
 * Shows a buy/cancel dialog; only the buy button forwards its click to the caller, and both
 * buttons dismiss the dialog.
 */
fun Context.showDialogBuyAdFree(onClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.sm_dialog_buy_adfree)
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Overrides the MATCH_PARENT width set above with nine tenths of the screen, using integer
        // division: a width of 1080 gives 1080 - 108 = 972 px.
        lp.width = SCREEN_WIDTH.minus(SCREEN_WIDTH.div(10))
        window.attributes = lp
    }
    dialog.setCanceledOnTouchOutside(false)
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    // The listener runs before dismiss, so it can still use the dialog's context.
    tvBuy.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        dialog.dismiss()
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * Shows the rating dialog; choosing a smiley or pressing Rate Now both end up calling
 * rateNowClickListener.
 */
fun Context.showRateAppDialog(rateNowClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.sm_dialog_rate_app)
    dialog.setCanceledOnTouchOutside(false)
    val window = dialog.window
    if (window != null) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    val ivCancel = dialog.findViewById<AppCompatImageView>(R.id.ivCancel)
    val tvLater = dialog.findViewById<AppCompatTextView>(R.id.tvLater)
    val tvRateNow = dialog.findViewById<AppCompatTextView>(R.id.tvRateApp)
    val layoutRateApp = dialog.findViewById<LinearLayout>(R.id.llRateApp)
    val mainLayout = dialog.findViewById<RelativeLayout>(R.id.rlMain)
    val layoutTransition = mainLayout.layoutTransition
    // Adds CHANGING to the container's transition types, so other layout changes in rlMain are
    // animated as well as the default appear/disappear ones.
    layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    val animation = AnimationUtils.loadAnimation(this, R.anim.list_item_zoom)
    val simpleRatingBar = dialog.findViewById<SmileRating>(R.id.ratingView)
    simpleRatingBar.clearAnimation()
    simpleRatingBar.startAnimation(animation)

    // The no-argument Handler posts to the looper of the thread that calls this function.
    val handler = Handler()
    // Steps the smiley through each rating, then reveals the rate layout
    val runnable = object : Runnable {
        override fun run() {
            // A value outside 0..4 matches no branch, so the cycle stops without showing the rate
            // layout.
            when (simpleRatingBar.selectedSmile) {
                0 -> {
                    simpleRatingBar.selectedSmile = 1
                    handler.postDelayed(this, 200)
                }
                1 -> {
                    simpleRatingBar.selectedSmile = 2
                    handler.postDelayed(this, 200)
                }
                2 -> {
                    simpleRatingBar.selectedSmile = 3
                    handler.postDelayed(this, 200)
                }
                3 -> {
                    simpleRatingBar.selectedSmile = 4
                    handler.postDelayed(this, 200)
                }
                4 -> {
                    // Trace: onAnimationEnd sets smile 0, then at roughly 200, 400, 600 and 800 ms
                    // it becomes 1, 2, 3 and 4. At about 1000 ms this branch shows llRateApp and
                    // posts nothing further.
                    handler.removeCallbacks(this)
                    layoutRateApp.visibility = View.VISIBLE
                }
            }
        }
    }
    // Each close path removes the runnable, so a pending tick cannot change views of a dismissed
    // dialog.
    tvLater.setOnClickListener {
        dialog.dismiss()
        handler.removeCallbacks(runnable)
    }
    tvRateNow.setOnClickListener {
        rateNowClickListener.onClick(it)
        handler.removeCallbacks(runnable)
        dialog.dismiss()
    }
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        // The step cycle starts only after the zoom animation finishes, first resetting the smile
        // to 0.
        override fun onAnimationEnd(animation: Animation) {
            simpleRatingBar.selectedSmile = 0
            handler.postDelayed(runnable, 200)
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
    })
    ivCancel.setOnClickListener {
        dialog.dismiss()
        handler.removeCallbacks(runnable)
    }

    // Any selection, whichever smiley and whether or not it is reselected, is treated as Rate Now;
    // the rating view is passed as the clicked view.
    simpleRatingBar.setOnSmileySelectionListener { smiley, reselected ->
        rateNowClickListener.onClick(simpleRatingBar)
        handler.removeCallbacks(runnable)
        dialog.dismiss()
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}
