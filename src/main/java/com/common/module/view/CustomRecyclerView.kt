/*
 * A RecyclerView that holds a separate empty-state view, and on request fills in that view's
 * message and image and shows or hides it.
 */
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sm.enablespeaker.R

/**
 * A RecyclerView with an empty view that shows an image and a message.
 */
class CustomRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    private var emptyView: View? = null

    fun setEmptyView(view: View) {
        emptyView = view
    }

    fun setEmptyData(message: String, imageResId: Int, isVisible: Boolean) {
        // Nothing happens until setEmptyView has given a view.
        val view = emptyView ?: return
        view.findViewById<TextView>(R.id.tvEmptyTitle).text = message
        view.findViewById<ImageView>(R.id.ivEmptyImage).setImageResource(imageResId)
        // GONE rather than INVISIBLE, so a hidden empty view takes up no space.
        view.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
