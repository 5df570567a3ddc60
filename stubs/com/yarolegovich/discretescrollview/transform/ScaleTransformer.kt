// Stand-in for DiscreteScrollView's ScaleTransformer (not served): an item at the centre keeps its
// size, one an item width away or more is scaled down to minScale.
package com.yarolegovich.discretescrollview.transform

import android.view.View
import kotlin.math.abs

class ScaleTransformer private constructor(private val minScale: Float) {

    /**
     * position is the item's distance from the centre in item widths, -1 to 1.
     */
    fun transformItem(item: View, position: Float) {
        val scale = 1f - (1f - minScale) * abs(position)
        item.scaleX = scale
        item.scaleY = scale
    }

    class Builder {
        private var minScale = 0.8f

        fun setMinScale(scale: Float): Builder {
            minScale = scale
            return this
        }

        fun build() = ScaleTransformer(minScale)
    }
}
