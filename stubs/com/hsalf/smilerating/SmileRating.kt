// Stand-in for the SmileRating view (not served): five faces in a row, 0 (terrible) to 4 (great).
// Setting selectedSmile from code only marks a face; a tap marks it and tells the listener.
package com.hsalf.smilerating

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class SmileRating(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun interface OnSmileySelectionListener {
        fun onSmileySelected(smiley: Int, reselected: Boolean)
    }

    private var listener: OnSmileySelectionListener? = null

    var selectedSmile: Int = NONE
        set(value) {
            field = value
            for (index in 0 until childCount) {
                getChildAt(index).setBackgroundColor(if (index == value) Color.YELLOW else Color.TRANSPARENT)
            }
        }

    init {
        orientation = HORIZONTAL
        FACES.forEachIndexed { index, face ->
            addView(TextView(context).apply {
                text = String(Character.toChars(face))
                textSize = 32f
                gravity = Gravity.CENTER
                setOnClickListener {
                    val reselected = selectedSmile == index
                    selectedSmile = index
                    listener?.onSmileySelected(index, reselected)
                }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun setOnSmileySelectionListener(listener: OnSmileySelectionListener) {
        this.listener = listener
    }

    companion object {
        const val NONE = -1
        private val FACES = intArrayOf(0x1F620, 0x1F641, 0x1F610, 0x1F642, 0x1F604)
    }
}
