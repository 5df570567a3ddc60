/*
 * Draws the page-indicator dots for a pager into a LinearLayout, rebuilding them on each call.
 */
package utils

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import com.sm.enablespeaker.R

object PageIndicatorUtils {

    /**
     * Draws count dots into container, the one at position marked.
     */
    fun updateDots(context: Context, position: Int, count: Int, container: LinearLayout) {
        // Removing the old dots first keeps repeated calls from stacking them.
        container.removeAllViews()
        // 4dp in pixels; at a density of 2.0 this is 8px on each side of a dot.
        val margin = (4 * context.resources.displayMetrics.density).toInt()
        for (index in 0 until count) {
            val dot = ImageView(context)
            // A position outside 0 until count leaves every dot unmarked.
            dot.setImageResource(if (index == position) R.drawable.ic_dot_selected else R.drawable.ic_dot_unselected)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(margin, 0, margin, 0)
            container.addView(dot, params)
        }
    }
}
