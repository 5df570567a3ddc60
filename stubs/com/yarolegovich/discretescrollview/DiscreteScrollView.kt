// Stand-in for DiscreteScrollView (not served): a horizontal RecyclerView whose item slot is the
// centre of the view. The nearest item snaps into it, and once a scroll has come to rest with an
// item centred, the listeners are told which one. An item transformer scales items by their
// distance from the centre.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

class DiscreteScrollView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    interface OnItemChangedListener<T : ViewHolder> {
        fun onCurrentItemChanged(viewHolder: T?, adapterPosition: Int)
    }

    private val listeners = mutableListOf<OnItemChangedListener<ViewHolder>>()
    private val snapHelper = LinearSnapHelper()
    private val linearLayoutManager = LinearLayoutManager(context, HORIZONTAL, false)
    private var transformer: ScaleTransformer? = null

    init {
        layoutManager = linearLayoutManager
        clipToPadding = false
        snapHelper.attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                applyTransform()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) notifyCentredItem()
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewHolder> addOnItemChangedListener(listener: OnItemChangedListener<T>) {
        listeners.add(listener as OnItemChangedListener<ViewHolder>)
    }

    fun setItemTransformer(transformer: ScaleTransformer) {
        this.transformer = transformer
        applyTransform()
    }

    /**
     * Pads both sides, once the layout is done, so that the padded box is exactly one item wide and
     * centred: scrolling to a position then centres that item, the first and last included.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val first = getChildAt(0) ?: return
        val edge = ((width - first.width) / 2).coerceAtLeast(0)
        if (edge != paddingLeft) {
            val position = getChildAdapterPosition(first)
            post {
                setPadding(edge, paddingTop, edge, paddingBottom)
                linearLayoutManager.scrollToPosition(position)
            }
        }
        applyTransform()
    }

    private fun notifyCentredItem() {
        val view = snapHelper.findSnapView(linearLayoutManager) ?: return
        val distance = snapHelper.calculateDistanceToFinalSnap(linearLayoutManager, view) ?: return
        if (distance[0] != 0) return
        val holder = getChildViewHolder(view)
        listeners.forEach { it.onCurrentItemChanged(holder, holder.bindingAdapterPosition) }
    }

    private fun applyTransform() {
        val transformer = transformer ?: return
        val centre = width / 2f
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.width == 0) continue
            val offset = ((child.left + child.right) / 2f - centre) / child.width
            transformer.transformItem(child, offset.coerceIn(-1f, 1f))
        }
    }
}
