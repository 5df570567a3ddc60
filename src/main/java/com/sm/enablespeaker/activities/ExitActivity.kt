/*
 * Shows a full-screen exit confirmation. Its Yes label closes every activity in the task through
 * finishAffinity. Its No label and the back key finish only this screen. onCreate inflates the
 * layout before wiring listeners and setting labels, because the lookups by id need the content
 * view.
 */
package com.sm.enablespeaker.activities

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.sm.enablespeaker.R

class ExitActivity : AppCompatActivity() {

    // Unicode code points of the emoji shown after the "Yes" and "No" labels
    private val yesEmojiCodePoint = 0x1F61E
    private val noEmojiCodePoint = 0x1F60A

    // Function to convert a Unicode code point to a string
    fun codePointToString(codePoint: Int): String {
        // Both code points here are above 0xFFFF, so toChars returns a surrogate pair and the
        // resulting string is two UTF-16 units long.
        val chars = Character.toChars(codePoint)
        return String(chars)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)

        setUpClickListeners()

        // Stretches this activity's window to fill the screen in both directions.
        this.window.setLayout(
             ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // The safe call skips the label when the layout has no view with this id.
        findViewById<AppCompatTextView>(R.id.yes)?.text= " Yes" +" " + codePointToString(yesEmojiCodePoint)
        findViewById<AppCompatTextView>(R.id.No)?.text= " No"+" " + codePointToString(noEmojiCodePoint)

    }

    override fun onBackPressed() {
        finish()
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatTextView>(R.id.No)?.setOnClickListener {
            dismissDialog()
        }

        findViewById<AppCompatTextView>(R.id.yes)?.setOnClickListener {
            exitAppCompletely()
        }
    }

    private fun dismissDialog() {
        finish()
    }

    private fun exitAppCompletely() {
        finishAffinity()
    }
}
